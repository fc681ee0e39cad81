/*
 * Application subclass that keeps itself as a process-wide static Context and installs the crash
 * handler at startup, before the superclass onCreate runs.
 */
package com.talsavia.ptgame;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.talsavia.ptgame.crash.GrapeCrashHandler;

public class GrapeApplication extends Application {
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	
	@Override
	public void onCreate() {
		Log.i("123", " GrapeApplication onCreate");
		// getAppContext returns null until this line runs, so it is set before the crash handler
		// init.
		appContext = this;
		GrapeCrashHandler ptCrashHandler = GrapeCrashHandler.getCrashInstance();
		if(null!= ptCrashHandler){
			ptCrashHandler.init(this);	
		}
		super.onCreate();		
	}
		
}
