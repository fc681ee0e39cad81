/*
 * Names the SQLite database, its version and the download table's columns, and builds the SQL that
 * GrapeSqDBHelper runs to create and drop that table.
 */
package com.talsavia.ptgame.downloaddb;

public class GrapeDBMetadata {	
	public static final String DATABASE_TABLE_NAME = "ptgame";
	public static final String DATABASE_DB_NAME = "ptdb";
	/**
	 * Raising this makes GrapeSqDBHelper.onUpgrade drop and recreate the table, which discards
	 * every stored download row.
	 */
	public static final int DATABASE_DB_VERSION = 1;
	
	/**
	 * An INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out.
	 */
	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_DOWNLOAD_URL = "download_path";
	public static final String COLUMN_MD5 = "md5";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_TOTAL_SIZE = "total_size";
	public static final String COLUMN_DOWNLOAD_SIZE = "downloaded_size";
	public static final String COLUMN_DOWNLOAD_STATUS = "download_status";
	public static final String COLUMN_FILENAME = "fname";
	public static final String COLUMN_DATA_PATH = "path";
	public static final String COLUMN_TIME = "time";

	/**
	 * Only _id is constrained, so several rows may share a code. The columns match the fields
	 * InfoReader reads back into a GrapeDownloadInfo.
	 */
	public static final String CREATE_TABLE = "create table " 
			+ DATABASE_TABLE_NAME + " ( " 
			+ COLUMN_ID + " INTEGER PRIMARY KEY" + ", "
			+ COLUMN_CODE + " VARCHAR(100)" + ", "
			+ COLUMN_VERSION + " INTEGER" + ", "
			+ COLUMN_DOWNLOAD_URL + " VARCHAR(100)" + ", "
			+ COLUMN_MD5 + " VARCHAR(100)" + ", "
			+ COLUMN_TOTAL_SIZE + " INTEGER" + ", "
			+ COLUMN_DOWNLOAD_STATUS + " INTEGER" + ", "
			+ COLUMN_DOWNLOAD_SIZE + " INTEGER" + ", "
			+ COLUMN_FILENAME + " VARCHAR(100)" + ", "
			+ COLUMN_DATA_PATH + " VARCHAR(100)" + ", "
			+ COLUMN_TIME + " long" + ")";
	// Prefix only; the table name is appended by the caller.
	public static final String DROP_TABLE = "drop table "
			+ "if exists ";
}
