/*
 * Static bridge from the installer to the game: install passes the apk path to
 * FileInfo.installApk, and dispatchEvent sends an install state as an UnzipingPtk event.
 */
package com.talsavia.ptgame.impl;

import com.talsavia.ptgame.download.FileInfo;
import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.info.UnzipInfo;

/**
 * Static entry points for installing apps.
 */
public class AppImpl {

	public static void dispatchEvent(UnzipInfo unzipInfo) {
		new BaseExtension().dispatchEvent(BaseExtension.EventType.UnzipingPtk.getName(),
				unzipInfo.toHaxeMessage());
	}

	public static void install(String apkPath) {
		FileInfo.installApk(apkPath);
	}
}
