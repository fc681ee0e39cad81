/*
 * Names and SQL for an app table that records code, version, sizes, data file path, installed flag
 * and time. APP_TABLE_SQL is built from the column constants, so renaming a constant changes the
 * schema.
 */
package com.talsavia.ptgame.constants;

import com.talsavia.ptgame.utils.Constants;

public class AppConstants extends Constants {
	/**
	 * Database name, version and SQL fragments for assembling table statements.
	 */
	public class DBConstants {
		static public final String DATABASE_NAME = "putaodb_app";
		static public final int DATABASE_VERSION = 1;
		static public final String LEFT_PATENTHESIS = "(";
		static public final String RIGHT_PATENTHESIS = ");";
		static public final String DROP_TABLE = "drop table if exists ";

		static public final String CREATE_HEAD = " create table ";
		static public final String DELETE_HEAD = " drop table ";

	}

	public class DBTableConstants {
		static public final String TABLE_NAME = "apptb";
		static public final String COLUMN_ID = "_id";
		static public final String COLUMN_APP_SIZE = "app_size";
		static public final String COLUMN_TIME = "time";
		static public final String COLUMN_CODE = "code";
		static public final String COLUMN_VERSION = "version";
		static public final String COLUMN_DATA_PKG_SIZE = "data_pkg_size";
		static public final String COLUMN_DATA_FILE_PATH = "data_file_path";
		static public final String COLUMN_INSTALLED = "app_installed";
		/**
		 * Column order is _id, code, version, app_size, data_pkg_size, data_file_path,
		 * app_installed, time, with _id as INTEGER PRIMARY KEY.
		 */
		static public final String APP_TABLE_SQL = "create table "
				+ TABLE_NAME
				+ " ( "
				+ COLUMN_ID
				+ " INTEGER PRIMARY KEY, "
				+ COLUMN_CODE
				+ " VARCHAR(100), "
				+ COLUMN_VERSION
				+ " INTEGER,"
				+ COLUMN_APP_SIZE
				+ " INTEGER, "
				+ COLUMN_DATA_PKG_SIZE
				+ " INTEGER, "
				+ COLUMN_DATA_FILE_PATH
				+ " TEXT, "
				+ COLUMN_INSTALLED
				+ " INTEGER, "
				+ COLUMN_TIME
				+ " LONG )";
	}
	
}
