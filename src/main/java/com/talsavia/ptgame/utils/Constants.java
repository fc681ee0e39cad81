/*
 * Collects shared constants: a default channel name, the action string and path extra for a
 * downloaded broadcast, and two interval values. Nested groups hold the download preference keys
 * (the same values as DownloadSharedPreference), relative directory names, and integer download
 * status codes.
 */
package com.talsavia.ptgame.utils;

//常量类
public class Constants {

	public static final String DEFAULT_CHANNEL = "putaogame";
	public static final String INTENT_DOWNLOADED = "com.talsavia.ptgame.receiver.DownloadedReceiver";
	public static final String INTENT_EXTRA_PATH = "path";
	/**
	 * These two intervals are not final, so any code can change them at run time.
	 */
	public static long DISPATCHINTERVAL = 300;
	public static long SENDMESSAGEINTERVAL = 500;
	
	//下载路径信息
	public class DownloadPath{
		//首次
		public static final String PREFERENCE_FIRST = "first";
		//当前下载路径
	    public static final String CURRENT_DOWNLOAD_PATH = "current_download_path";
	    //下载配置文件名
	    public static final String DOWNLOAD_PREFERENCE_NAME = "download_preference";
		//最近更改下载路径
	    public static final String LAST_MODIFY_DOWNLOAD_PATH = "last_modify_download_path";
	}
	//文件路径信息
	public class Dir{
		/**putao game根目录*/
	    public static final String PUTAO_ROOT_DIR = "ptgame";
	    /**
	     * These are bare directory names with no separators, so callers must join them to a base
	     * path themselves.
	     */
	    public static final String PUTAO_DOWNLOAD_DIR= "download";
	    public static final String PUTAO_APK_DIR= "apk";
	}
	
	//状态信息
	public class Status{
		/**
		 * The unzip errors take 16 and 18. That is outside both the progress states 0 to 5 and the
		 * download errors 11 to 14, so every status value stays distinct when compared as a plain
		 * int.
		 */
		public static final int UNZIP_SPACE_ERROR = 16;			//解压空间不足
		public static final int UNZIP_PTK_ERROR = 18;
		//下载队列中没有
		public static final int NO_IN_DOWNLOAD = 0;
		//在下载队列中
		public static final int IN_DOWNLOAD_QUEUE = 1;
		//正在下载
		public static final int IN_DOWNLOADING = 2;
		//下载暂停
		public static final int DOWNLOAD_PAUSED = 3;
		//在MD5校验中
		public static final int DOWNLOAD_COMPLETE_IN_CHECKING = 4;
		//MD5校验 完毕
		public static final int DOWNLOAD_COMPLETE_CHECKING_COMPLETE = 5;
		//网络错误
		public static final int NET_ERROR = 11;
		//空间不足
		public static final int SPACE_ERROR = 12;
		//文件路径错误
		public static final int FILE_ERROR = 13;
		//文件校验错误	
		public static final int CHECK_ERROR = 14;
	}
	
}
