/*
 * Defines shared static constants for downloads: base paths and string keys for download settings.
 */
package com.talsavia.ptgame.downloadutil;

import android.os.Environment;

/**
 * Download setting 
 *
 */
public class GrapeDownloadSetting {
	public final static String DATA_PATH = "/data/data";
	/**
	 * Read once when the class is initialized, so this value does not change for the rest of the
	 * process.
	 */
	public final static String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
	
	public static final String DOWNLOAD_PATH = "download_path";
	
	public static final String AUTO_DELETE_INSTALL_PKG = "auto_delete_install_pkg";
	public static final String INSTALL_NOTIFY = "install_notify";
	
	public static final String SETTING_SHAREPREFERENCE_NAME = "ptsetting";
	public static final String LAST_MODIFY_DOWNLOAD_PATH = "last_mofiy_download_path";
}
