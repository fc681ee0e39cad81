/*
 * Constants for game downloads: storage state strings, extra keys, download command codes, and the
 * download table schema. Storage states are the strings "-1" to "2". Commands are the ints 1 to 4
 * under a single action name. CREATE_TABLE_SQL is built from the column constants, while
 * QUERY_COLUMNS lists the subset that is read back, in a fixed order.
 */
package com.talsavia.ptgame.constants;

import com.talsavia.ptgame.utils.Constants;

public class DownloadConstants extends Constants{
	public static final String STORAGE_DISABLED = "-1";
	public static final String STORAGE_NORMAL = "0";
	public static final String STORAGE_CURRENT = "1";
	public static final String STORAGE_SELECTED = "2";
	public static final String TYPE = "type";
	public static final String DOWNLOAD_GAME = "download";
	public static final String DOWNLOAD_PACKAGE_NAME = "packagename";
	/**
	 * Action name plus int command codes. The codes run from 1 to 4, so 0 is not a command.
	 */
	public class Type {
		public static final String DOWNLOAD_ACTION = "com.talsavia.ptgame.downloadgame";
		public static final int START = 1;//普通下载游戏
		public static final int PAUSE = 2;//下载暂停游戏
		public static final int CONTINUE = 3;//下载继续下载游戏
		public static final int CANCLE = 4;//下载取消游戏
	}
	public class DBConstants {
		static public final String DATABASE_NAME = "putaodb_download";
		static public final int DATABASE_VERSION = 1;
		static public final String LEFT_PATENTHESIS = "(";
		static public final String RIGHT_PATENTHESIS = ");";
		static public final String DROP_TABLE = "drop table if exists ";

		static public final String CREATE_HEAD = " create table ";
		static public final String DELETE_HEAD = " drop table ";
	}

	public static class DBTableConstants {
		static public final String TABLE_NAME = "downloaddb";
		static public final String COLUMN_CODE = "code";
		static public final String COLUMN_VERSION = "version";
		static public final String COLUMN_ID = "_id";
		static public final String COLUMN_TIME = "time";
		static public final String COLUMN_DOWNLOAD_URL = "url";
		static public final String COLUMN_TOTAL_SIZE = "total_size";
		static public final String COLUMN_SIGN = "sign";
		static public final String COLUMN_STATUS = "status";
		static public final String COLUMN_DOWNLOADED_SIZE = "downloaded_size";
		static public final String COLUMN_TITLE = "title";
		static public final String COLUMN_FILE_NAME = "file_name";
		static public final String COLUMN_SAVE_PATH = "save_path";
		
		/**
		 * Eight columns read back in this order: code, version, total_size, downloaded_size,
		 * status, save_path, file_name, title. The _id, url, sign and time columns are left out,
		 * so reading any of them needs its own projection.
		 */
		static public final String[] QUERY_COLUMNS = {
		    	COLUMN_CODE,
			    COLUMN_VERSION,
			    COLUMN_TOTAL_SIZE,
			    COLUMN_DOWNLOADED_SIZE,
			    COLUMN_STATUS,
			    COLUMN_SAVE_PATH,
			    COLUMN_FILE_NAME,
			    COLUMN_TITLE
		};
		/**
		 * Creates the table with _id as INTEGER PRIMARY KEY followed by all eleven other column
		 * constants, ending with time. Changing a column constant here also changes any stored
		 * schema built from it.
		 */
		static public final String CREATE_TABLE_SQL = "create table "
				+ TABLE_NAME
				+ " ( "
				+ COLUMN_ID
				+ " INTEGER PRIMARY KEY, "
				+ COLUMN_CODE
				+ " VARCHAR(100), "
				+ COLUMN_VERSION
				+ " INTEGER,"
				+ COLUMN_DOWNLOAD_URL
				+ " VARCHAR(200), "
				+ COLUMN_TOTAL_SIZE
				+ " LONG, "
				+ COLUMN_SIGN
				+ " VARCHAR(100), "
				+ COLUMN_STATUS
				+ " INTEGER, "
				+ COLUMN_DOWNLOADED_SIZE
				+ " LONG, " 
				+ COLUMN_TITLE
				+ " VARCHAR(200), " 
				+ COLUMN_FILE_NAME
				+ " VARCHAR(200), " 
				+ COLUMN_SAVE_PATH
				+ " TEXT,"
				+ COLUMN_TIME
				+ " LONG )";
	}
	
}
