/*
 * Small static helpers for file listing, sizes, and reading the package code and version from file
 * names shaped like "<code>!<version>.apk" or ".ptk".
 */
package com.talsavia.ptgame.manager;

import com.talsavia.ptgame.utils.Debug;

import java.io.File;

public class AppUtil {

	private static final String TAG = "AppUtil";

	// list all file name in folder
	public static String[] listFileByPath(String path) {
		Debug.d("AppUtil getDownlaodedUninstalledPath() path:" + path);
		String[] arrayPath = null;

		File rootFile = new File(path);
		if (rootFile.exists()) {
			// Gives null when the path does not exist, and File.list also gives null when the path
			// is not a directory.
			arrayPath = rootFile.list();
		}
		Debug.d("AppUtil getDownlaodedUninstalledPath() path:" + path + " ;arrayPath size:"
				+ (arrayPath == null ? 0 : arrayPath.length));

		return arrayPath;
	}

	// convert byte to Mb and not less than 1
	public static int getSizeInMb(long size) {
		Debug.d("AppUtilgetSizeInMb input size:" + size);

		int tmpSize;

		// Any size up to and including 1 MiB (1,048,576 bytes) reports as 1. Larger sizes are
		// rounded down: 5,500,000 bytes is about 5.25 MiB, which gives 5.
		if (size > (1024 * 1024)) {
			tmpSize = (int) Math.floor(size / (1024.0f * 1024.0f));
		}
		else {
			tmpSize = 1;
		}

		Debug.d("AppUtilgetSizeInMb tmpSize:" + tmpSize);

		return tmpSize;
	}

	// get file size from file path
	public static long getFileSize(String path) {
		File file = new File(path);
		if (file.exists()) {
			return file.length();
		}
		return 0;
	}

	// get file code from it's path
	public static String getCodeFromPath(String path) {
		// The code is the text between the last "/" and the first "!". For
		// "/sd/games/com.x.y!12.ptk" that gives "com.x.y".
		String code = path.substring(path.lastIndexOf("/") + 1, path.indexOf("!"));
		Debug.d("AppUtil getCodeFromPath() code:" + code);
		return code;
	}

	// get file version from it's path
	public static int getVersionFromPath(String path) {
		int version = 0;
		// ".apk" is checked before ".ptk". A path with neither extension gives version 0. For
		// "/sd/games/com.x.y!12.ptk" the result is 12.
		if (path.contains(".apk")) {
			version = Integer.parseInt(path.substring(path.lastIndexOf("!") + 1, path.indexOf(".apk")));
		}
		else if (path.contains(".ptk")) {
			version = Integer.parseInt(path.substring(path.lastIndexOf("!") + 1, path.indexOf(".ptk")));
		}
		Debug.d("AppUtil getVersionFromPath() version:" + version);
		return version;
	}
}
