package com.talsavia.ptgame.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.manager.UnzipManager;

/**
 * Context of the installer, and the dispatcher through which its unzip progress reaches the game.
 */
public class AppService extends Service {
	private static Context mContext = null;

	public static Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		UnzipManager.setmDispatcher(new BaseExtension());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
