/*
 * Puts crash reporting in front of the uncaught-exception handler that was installed before. init
 * saves the current default handler and installs the single shared instance in its place; on a
 * crash the message and full stack trace are reported, then the same thread and exception go on to
 * the saved handler.
 */
package com.talsavia.ptgame.crash;

import android.content.Context;

import com.talsavia.ptgame.constants.PtReportContants;
import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports an uncaught exception as a crash event, then hands it to the handler that was there
 * before.
 */
public class GrapeCrashHandler implements Thread.UncaughtExceptionHandler {
	private static final GrapeCrashHandler instance = new GrapeCrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static GrapeCrashHandler getCrashInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Falls back to the context given to init when none has been set on HaxeAndroidImpl
			// yet.
			if (HaxeAndroidImpl.getContext() == null) {
				HaxeAndroidImpl.setContext(mContext);
			}
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			HaxeAndroidImpl.reportCrash(PtReportContants.CRASH, String.valueOf(ex.getMessage()),
					trace.toString());
		} finally {
			// In finally, so the earlier handler still gets the crash even if reporting throws.
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}
}
