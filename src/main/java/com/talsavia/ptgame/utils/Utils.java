package com.talsavia.ptgame.utils;

import android.content.pm.PackageManager;

import com.talsavia.ptgame.extension.Common;

public class Utils {

	/**
	 * Version code of an installed package, or 0 when it is not installed.
	 */
	public static int getVersionCode(String packageName) {
		try {
			return Common.mainContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
