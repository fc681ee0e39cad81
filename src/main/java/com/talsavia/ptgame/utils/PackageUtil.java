/*
 * Reads this app's own package info from the PackageManager; when the lookup fails the trace is
 * printed and getVersionCode gives 0 while getVersionName gives null, so callers must allow for
 * both.
 */
package com.talsavia.ptgame.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version of the app itself, from its manifest.
 */
public class PackageUtil {

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
