/*
 * Holds the string keys for the download preferences: the preference file name plus keys for the
 * first-run flag, the current path and the last changed path.
 */
package com.talsavia.ptgame.sharepreference;

public class DownloadSharedPreference {
	//下载配置文件名
	public static final String DOWNLOAD_PREFERENCE_NAME = "download_preference";
	//最近更改下载路径
    public static final String LAST_MODIFY_DOWNLOAD_PATH = "last_modify_download_path";
    //首次
    public static final String PREFERENCE_FIRST = "first";
    //当前下载路径
    public static final String CURRENT_DOWNLOAD_PATH = "current_download_path";
}
