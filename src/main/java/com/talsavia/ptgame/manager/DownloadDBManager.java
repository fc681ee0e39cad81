/*
 * Persists download records in the "downloaddb" table through a DownloadSqliteHelper singleton and
 * turns rows into DownloadItemInfo objects. init must run first, since it sets mHelper. It then
 * normalizes the table: rows queued, downloading or in checking become paused, and completed rows
 * whose file is gone are deleted. Rows are selected by the package name in the "code" column.
 * Among the methods shown, only getDownloadPath also compares the version.
 */
package com.talsavia.ptgame.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talsavia.ptgame.db.DownloadSqliteHelper;
import com.talsavia.ptgame.info.DownloadItemInfo;
import com.talsavia.ptgame.utils.Constants;
import com.talsavia.ptgame.utils.Debug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DownloadDBManager {

	private static final String TAG = "DownloadDBManager ";
	private static Context mContext = null;

	private static DownloadSqliteHelper mHelper = null;

	
	/**
	 * Passes whereClause unchanged and binds code as its single selection argument.
	 */
	public static void updateDownloadDBTable(String table,String whereClause,ContentValues value,String code){
		mHelper.update(table, value, whereClause, new String[]{code});
	}
	
	public static void insertDownloadItem(ContentValues values) {
		mHelper.insert("downloaddb", values);
	}

	/**
	 * Writes eleven fields of the item; when init has not run, the write is skipped without error.
	 */
	public static void updateDownloadItem(DownloadItemInfo itemInfo) {
		ContentValues values = new ContentValues();
		values.put("code", itemInfo.getPackage_name());
		values.put("version",
				itemInfo.getPackage_version());
		values.put("url", itemInfo.getDownload_url());
		values.put("downloaded_size",
				itemInfo.getDownloaded_size());
		values.put("total_size", itemInfo.getTotal_size());
		// The md5 value is stored in the "sign" column, which both updateFromDB methods read back
		// into md5.
		values.put("sign", itemInfo.getMd5());
		values.put("save_path", itemInfo.getSaved_path());
		values.put("file_name", itemInfo.getFile_name());
		values.put("status",
				itemInfo.getDownload_status());
		values.put("time", itemInfo.getTime());
		values.put("title", itemInfo.getTitle());
		
		Debug.d(TAG+"updateDownloadItem" + mHelper);
		
		if (mHelper != null) 
		{
			Debug.d(TAG+" updateDownloadItem mhelper is not null"
					+ itemInfo.getPackage_name());
			mHelper.update("downloaddb", values,
					"code", new String[] { itemInfo
							.getPackage_name() });
		}
	}

	/**
	 * pkgversion is only logged; the record is matched by code alone. Returns the helper's delete
	 * result, or 0 before init.
	 */
	public static int deleteDownloadItem(String pkgname, int pkgversion) {
		Debug.d(TAG + " deleteDownloadItem pkgname:" + pkgname
				+ " ; pkgversion:" + pkgversion);

		int deleteResult = 0;
		if (mHelper != null) {
			deleteResult = mHelper.delete("downloaddb",
					"code", new String[] { pkgname });
		}

		return deleteResult;
	}

	/**
	 * Fills only six fields per row (code, version, both sizes, status, save_path); the others
	 * keep DownloadItemInfo's defaults.
	 */
	public static List<DownloadItemInfo> getDownloads() {
		List<DownloadItemInfo> result = new ArrayList<>();
		Cursor cursor = mHelper
				.query("downloaddb", null, null, null);
		while (cursor.moveToNext()) {
			DownloadItemInfo itemInfo = new DownloadItemInfo();
			itemInfo.setPackage_name(cursor
					.getString(cursor
							.getColumnIndex("code")));
			itemInfo.setPackage_version(cursor.getInt(cursor
					.getColumnIndex("version")));
			itemInfo.setTotal_size(cursor.getLong(cursor
					.getColumnIndex("total_size")));
			itemInfo.setDownloaded_size(cursor.getLong(cursor
					.getColumnIndex("downloaded_size")));
			itemInfo.setDownload_status(cursor.getInt(cursor
					.getColumnIndex("status")));
			itemInfo.setSaved_path(cursor.getString(cursor
					.getColumnIndex("save_path")));
			result.add(itemInfo);
		}

		if (null != cursor && !cursor.isClosed()) {
			cursor.close();
		}

		return result;
	}

	public static void close() {

	}

	/**
	 * 这里由于状态的变化而进行了2次遍历
	 */
	public static void init(Context context) {

		Debug.d(TAG + " init context:");
		mContext = context;
		// getDownloads, getDownloadPath, updateFromDB and updateDownloadDBTable use mHelper
		// without a null check, so they need init to have run.
		mHelper = DownloadSqliteHelper.getInstance(mContext);

		resumeUnCompleteToPaused(mHelper);
		removeDeletedRecoder(mHelper);
		Debug.d(TAG + " init context end:");
	}

	/**
	 * 删除已完成但文件已不存在的下载记录
	 */
	public static void removeDeletedRecoder(DownloadSqliteHelper mHelper) {
		Debug.d(TAG + " removeDeletedRecoder :");
		Cursor cursor = mHelper
				.query("downloaddb", null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			int status = cursor.getInt(cursor
					.getColumnIndex("status"));
			String code = cursor.getString(cursor
					.getColumnIndex("code"));

			// Only rows with the completed status are checked; their file path is built from
			// save_path and file_name.
			if (Constants.Status.DOWNLOAD_COMPLETE_CHECKING_COMPLETE == status) {
				String savedPath = cursor.getString(cursor
						.getColumnIndex("save_path"));
				String fileName = cursor.getString(cursor
						.getColumnIndex("file_name"));

				String path = PtStorageManager.getAbsoluteDownloadPath(savedPath, fileName);
				
	            // A completed record whose file is gone is deleted by its code.
	            if (!FileManager.isFileExist(path)) 
	             {
					mHelper.delete("downloaddb",
							"code", new String[] { code });
				}
			}
		}

		if (null != cursor && !cursor.isClosed()) {
			cursor.close();
		}

		Debug.d(TAG + " removeDeletedRecoder end:");

	}

	/**
	 * 将未完成的下载记录状态置为暂停
	 */
	public static void resumeUnCompleteToPaused(DownloadSqliteHelper mHelper) {
		Debug.d(TAG + " resumeUnCompleteToPaused :");
		Cursor cursor = mHelper
				.query("downloaddb", null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			int status = cursor.getInt(cursor
					.getColumnIndex("status"));
			String code = cursor.getString(cursor
					.getColumnIndex("code"));

			// All three active statuses become DOWNLOAD_PAUSED, so no row is left in an active
			// state after startup.
			if (Constants.Status.IN_DOWNLOAD_QUEUE == status
					|| Constants.Status.IN_DOWNLOADING == status
					|| Constants.Status.DOWNLOAD_COMPLETE_IN_CHECKING == status) {
				ContentValues mValues = new ContentValues();
				mValues.put("status", Constants.Status.DOWNLOAD_PAUSED);
				mHelper.update("downloaddb", mValues,
						"code", new String[] { code });
			}
		}

		if (null != cursor && !cursor.isClosed()) {
			cursor.close();
		}

		Debug.d(TAG + " resumeUnCompleteToPaused end:");
	}

	/**
	 * Scans every row with this code and keeps the path of the one whose version matches. If
	 * several match, the last one read wins; if none match, it returns null.
	 */
	public static String getDownloadPath(String code, int version) {
		Debug.d(TAG + "getDownloadPath code:" + code + " ; version:" + version);

		String download_path = null;
		String db_file_name = "";
		String db_save_path = "";
		int db_version = 0;

		Cursor mCursor = mHelper.query("downloaddb", null,
				"code =? ", new String[] { code });

		while (mCursor.moveToNext()) {
			db_version = mCursor.getInt(mCursor
					.getColumnIndex("version"));
			if (version != db_version) {
			} else {
				db_file_name = mCursor.getString(mCursor
						.getColumnIndex("file_name"));
				db_save_path = mCursor.getString(mCursor
						.getColumnIndex("save_path"));
				
				download_path = PtStorageManager.getAbsoluteDownloadPath(db_save_path, db_file_name);
			}
		}

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		Debug.d(TAG + "getDownloadPath end code:" + code + " ; version:" + version
				+ " ; download_path:" + download_path);
		return download_path;
	}
	
	/**
	 * Unlike the memory cache, this map is keyed by package name only, so two rows with the same
	 * code collapse to the last one read.
	 */
	public static LinkedHashMap<String, DownloadItemInfo> updateFromDB(){

		LinkedHashMap<String, DownloadItemInfo> mDownloadsAppList = new LinkedHashMap<String, DownloadItemInfo>();
		
		String r_fileName = "";
		String r_savedPath = "";
		String r_md5 = "";
		String r_url = "";
		String r_pkgname = "";
		String r_title = "";
		long r_time = 0;

		int r_version = 0;
		int r_status = 0;
		long r_totalSize = 0;
		long r_downloadedSize = 0;

		Cursor mCursor = mHelper.queryEqual("downloaddb", null,
				null, null);

		while (mCursor.moveToNext()) {

			DownloadItemInfo itemInfo = new DownloadItemInfo();

			r_pkgname = mCursor.getString(mCursor
					.getColumnIndex("code"));
			r_url = mCursor.getString(mCursor
					.getColumnIndex("url"));
			r_fileName = mCursor.getString(mCursor
					.getColumnIndex("file_name"));
			r_savedPath = mCursor.getString(mCursor
					.getColumnIndex("save_path"));
			r_md5 = mCursor.getString(mCursor
					.getColumnIndex("sign"));
			r_downloadedSize = mCursor.getLong(mCursor
					.getColumnIndex("downloaded_size"));
			r_totalSize = mCursor.getLong(mCursor
					.getColumnIndex("total_size"));
			r_time = mCursor.getLong(mCursor
					.getColumnIndex("time"));
			r_status = mCursor.getInt(mCursor
					.getColumnIndex("status"));
			r_version = mCursor.getInt(mCursor
					.getColumnIndex("version"));
			r_title = mCursor.getString(mCursor
					.getColumnIndex("title"));

			itemInfo.setPackage_name(r_pkgname);
			itemInfo.setPackage_version(r_version);
			itemInfo.setDownload_url(r_url);
			itemInfo.setMd5(r_md5);
			itemInfo.setFile_name(r_fileName);
			itemInfo.setSaved_path(r_savedPath);
			itemInfo.setTotal_size(r_totalSize);
			itemInfo.setDownloaded_size(r_downloadedSize);
			itemInfo.setDownload_status(r_status);
			itemInfo.setTime(r_time);
			itemInfo.setTitle(r_title);
			
			mDownloadsAppList.put(itemInfo.getPackage_name(), itemInfo);
			
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		return mDownloadsAppList;

	}
	
	
	/**
	 * Returns a new DownloadItemInfo even when no row matches, with fields left at their defaults.
	 * When several rows match, the values of the last row read remain.
	 */
	public static DownloadItemInfo  updateFromDB(String code){

		String r_fileName = "";
		String r_savedPath = "";
		String r_md5 = "";
		String r_url = "";
		String r_pkgname = "";
		String r_title = "";
		long r_time = 0;

		int r_version = 0;
		int r_status = 0;
		long r_totalSize = 0;
		long r_downloadedSize = 0;

		DownloadItemInfo itemInfo = new DownloadItemInfo();
		
		Cursor mCursor = mHelper.queryEqual("downloaddb", null,
				"code", new String[] { code });

		while (mCursor.moveToNext()) {

			

			r_pkgname = mCursor.getString(mCursor
					.getColumnIndex("code"));
			r_url = mCursor.getString(mCursor
					.getColumnIndex("url"));
			r_fileName = mCursor.getString(mCursor
					.getColumnIndex("file_name"));
			r_savedPath = mCursor.getString(mCursor
					.getColumnIndex("save_path"));
			r_md5 = mCursor.getString(mCursor
					.getColumnIndex("sign"));
			r_downloadedSize = mCursor.getLong(mCursor
					.getColumnIndex("downloaded_size"));
			r_totalSize = mCursor.getLong(mCursor
					.getColumnIndex("total_size"));
			r_time = mCursor.getLong(mCursor
					.getColumnIndex("time"));
			r_status = mCursor.getInt(mCursor
					.getColumnIndex("status"));
			r_version = mCursor.getInt(mCursor
					.getColumnIndex("version"));
			r_title = mCursor.getString(mCursor
					.getColumnIndex("title"));

			itemInfo.setPackage_name(r_pkgname);
			itemInfo.setPackage_version(r_version);
			itemInfo.setDownload_url(r_url);
			itemInfo.setMd5(r_md5);
			itemInfo.setFile_name(r_fileName);
			itemInfo.setSaved_path(r_savedPath);
			itemInfo.setTotal_size(r_totalSize);
			itemInfo.setDownloaded_size(r_downloadedSize);
			itemInfo.setDownload_status(r_status);
			itemInfo.setTime(r_time);
			itemInfo.setTitle(r_title);
			
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		return itemInfo;

	}
}
