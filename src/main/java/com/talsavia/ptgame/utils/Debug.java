/*
 * Wraps android.util.Log so that messages print only when a marker file exists at a fixed path.
 * The first call to any of i, d, e, w or v checks for the file once and caches the answer in
 * DEBUG. Later calls reuse that answer, so creating or deleting the file takes effect only in a
 * new process. A null message prints as "null".
 */
package com.talsavia.ptgame.utils;

import android.util.Log;

import java.io.File;

//日志输出，仅当调试文件存在时才输出
public final class Debug {
	private static boolean DEBUG;
	private static final String TAG = "PutaoGame";
	private static String DEBUGPATH = "/data/data/com.talsavia.ptgame/man/debug.txt";
	private static boolean isFirst = true;
	/**
	 * Send a INFO log message
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public static final void i(final Object msg) {
		i(TAG, msg);
	}
	
	/**
	 * Only sets DEBUG from whether the file exists. Calling it directly refreshes the cached
	 * answer.
	 */
	public static void checkDebugFile(){
		File file = new File(DEBUGPATH);
		if(!file.exists()){
			DEBUG = false;
		}else {
			DEBUG = true;
		}
	}
	
	public static final void i(final String tag, final Object msg) {
		if(isFirst){
			checkDebugFile();
			isFirst = false;
		}
		if (DEBUG)
			Log.i(tag, (msg == null ? "null" : msg).toString());
	}

	public static final void d(final Object msg) {
		d(TAG, msg);
	}
	public static final void d(final String tag, final Object msg) {
		if(isFirst){
			checkDebugFile();
			isFirst = false;
		}
		if (DEBUG)
			Log.d(tag, (msg == null ? "null" : msg).toString());
	}

	public static final void e(final Object msg) {
		e(TAG, msg);
	}
	
	public static final void e(final String tag, final Object msg) {
		if(isFirst){
			checkDebugFile();
			isFirst = false;
		}
		if (DEBUG)
			Log.e(tag, (msg == null ? "null" : msg).toString());
	}

	public static final void w(final Object msg) {
		w(TAG, msg);
	}
	
	public static final void w(final String tag, final Object msg) {
		if(isFirst){
			checkDebugFile();
			isFirst = false;
		}
		if (DEBUG)
			Log.w(tag, (msg == null ? "null" : msg).toString());
	}

	public static final void v(final Object msg) {
		v(TAG, msg);
	}
	public static final void v(final String tag, final Object msg) {
		if(isFirst){
			checkDebugFile();
			isFirst = false;
		}
		if (DEBUG)
			Log.v(tag, (msg == null ? "null" : msg).toString());
	}

	/**
	 * This method does not run the first-call check. Before any other logging call, DEBUG still
	 * holds its default false and nothing prints.
	 */
	public static final void printStackTrace(Throwable e) {
		if (DEBUG)
			e.printStackTrace();
	}
}
