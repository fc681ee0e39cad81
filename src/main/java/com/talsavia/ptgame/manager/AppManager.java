/*
 * Keeps the "apptb" table in step with the user apps reported by PtPackageManager.
 * updateInstalledDB walks every user package: it updates a row that already exists or inserts a
 * new one, and either way writes app_installed = 1, the APK size, the version code and the current
 * time. updateInstalledDBByCode does the same for one code only. syncUninstallAppItemInDB sets
 * app_installed to 0 on rows whose package is no longer installed. resetInstalledAppItemInDB sets
 * every row to 0 and then runs the full update, so only packages present now end up flagged as
 * installed.
 */
package com.talsavia.ptgame.manager;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.talsavia.ptgame.db.AppSqliteHelper;
import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.service.AppService;
import com.talsavia.ptgame.utils.Debug;

import java.util.ArrayList;
import java.util.List;

public class AppManager {

	private static final String TAG = "AppManager";

	public static String getApps() {
		return null;
	}

	/**
	 * PackageInfo.versionCode is deprecated in the Android API, which is why the warning is
	 * suppressed here.
	 */
	@SuppressWarnings("deprecation")
	public static void updateInstalledDB() {
		Debug.d("AppManager updateInstalledDB");
		List<PackageInfo> package_list = PtPackageManager.getUserAppList(AppService.getContext());

		AppSqliteHelper appSqlHelp = AppSqliteHelper.getInstance(AppService.getContext());
		ContentValues values = new ContentValues();

		if (package_list.size() > 0) {
			for (int i = 0; i < package_list.size(); i++) {
				PackageInfo packageInfo = package_list.get(i);
				ApplicationInfo applicationInfo = packageInfo.applicationInfo;
				String package_name = applicationInfo.packageName;
				String source_dir = applicationInfo.sourceDir;
				int version_code = packageInfo.versionCode;

				Debug.d("AppManager updateInstalledDB package_name:" + package_name);

				// check appitemdb whether package exist or not
				Cursor mCursor = appSqlHelp.query("apptb", null, "code =? ", new String[] { package_name });
				// check appitemdb value whether equal or not
				if (mCursor != null && mCursor.moveToNext()) {
					// One ContentValues object is reused for every package, so it must be cleared
					// first, or values from the last package would be written into this row.
					values.clear();
					String db_package_name = mCursor.getString(mCursor.getColumnIndex("code"));
					int db_package_version = mCursor.getInt(mCursor.getColumnIndex("version"));
					mCursor.getInt(mCursor.getColumnIndex("app_installed"));

					// If the stored code does not match the package name, values stays empty, and
					// the size check below skips the update.
					if (package_name.equals(db_package_name)) {
						values.put("app_size", AppUtil.getFileSize(source_dir));
						values.put("version", version_code);
						values.put("app_installed", 1);
						values.put("time", System.currentTimeMillis());
					}
					// The cursor may be closed on more than one path in this iteration. The
					// isClosed guard makes any later close do nothing.
					if (mCursor != null && !mCursor.isClosed()) {
						mCursor.close();
					}
					Debug.d("Found package name=" + db_package_name + " Values=" + values.toString());
					// update values to db
					if (values.size() > 0) {
						appSqlHelp.update("apptb", values, "code", new String[] { db_package_name });
					}
				}
				else {
					// add not exist package to app db
					if (mCursor != null && !mCursor.isClosed()) {
						mCursor.close();
					}
					values.clear();
					// A package with no row gets a new one, with its code and the same installed
					// fields used in the update branch.
					values.put("code", package_name);
					values.put("version", version_code);
					values.put("app_size", AppUtil.getFileSize(source_dir));
					values.put("app_installed", 1);
					values.put("time", System.currentTimeMillis());
					appSqlHelp.insert("apptb", values);
				}
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
			}
		}
	}

	// update appinfo database for the app with the given code
	@SuppressWarnings("deprecation")
	public static void updateInstalledDBByCode(String code) {
		List<PackageInfo> package_list = PtPackageManager.getUserAppList(Common.mainContext);
		AppSqliteHelper appSqlHelp = AppSqliteHelper.getInstance(AppService.getContext());
		ContentValues values = new ContentValues();

		if (package_list.size() > 0) {
			for (int i = 0; i < package_list.size(); i++) {
				PackageInfo packageInfo = package_list.get(i);
				ApplicationInfo applicationInfo = packageInfo.applicationInfo;
				String package_name = applicationInfo.packageName;

				// Every package other than the requested code is skipped. The loop still runs
				// through the whole list rather than stopping at the match.
				if (!code.equals(package_name)) {
					continue;
				}

				String source_dir = applicationInfo.sourceDir;
				int version_code = packageInfo.versionCode;

				// check appitemdb whether package exist or not
				Cursor mCursor = appSqlHelp.query("apptb", null, "code =? ", new String[] { package_name });
				// check appitemdb value whether equal or not
				if (mCursor != null && mCursor.moveToNext()) {
					values.clear();
					String db_package_name = mCursor.getString(mCursor.getColumnIndex("code"));
					int db_package_version = mCursor.getInt(mCursor.getColumnIndex("version"));
					mCursor.getInt(mCursor.getColumnIndex("app_installed"));

					if (package_name.equals(db_package_name)) {
						values.put("app_size", AppUtil.getFileSize(source_dir));
						values.put("version", version_code);
						values.put("app_installed", 1);
						values.put("time", System.currentTimeMillis());
					}
					if (mCursor != null && !mCursor.isClosed()) {
						mCursor.close();
					}
					Debug.d("Found package name=" + db_package_name + " Values=" + values.toString());
					// update values to db
					if (values.size() > 0) {
						appSqlHelp.update("apptb", values, "code", new String[] { db_package_name });
					}
				}
				else {
					// add not exist package to app db
					if (mCursor != null && !mCursor.isClosed()) {
						mCursor.close();
					}

					values.clear();
					values.put("code", package_name);
					values.put("version", version_code);
					values.put("app_size", AppUtil.getFileSize(source_dir));
					values.put("app_installed", 1);
					values.put("time", System.currentTimeMillis());
					appSqlHelp.insert("apptb", values);
				}
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
			}
		}
	}

	// sync installed db with installed app list in system
	public static void syncUninstallAppItemInDB() {
		Debug.d("AppManager syncUninstallAppItemInDB");
		AppSqliteHelper appSqlHelp = AppSqliteHelper.getInstance(AppService.getContext());
		Cursor mCursor = appSqlHelp.query("apptb", null, "app_installed =? ", new String[] { "1" });
		ContentValues values = new ContentValues();
		List<String> pkgList = new ArrayList<String>();
		// Packages that are gone are only collected while the cursor is open. The updates run
		// after it is closed, so the table is not changed during the read.
		while (mCursor.moveToNext()) {
			String db_package_name = mCursor.getString(mCursor.getColumnIndex("code"));
			Debug.d("AppManager syncUninstallAppItemInDB check code:" + db_package_name + " is installed or not installed");
			if (!PtPackageManager.isInstalled(db_package_name, Common.mainContext)) {
				Debug.d("AppManager syncUninstallAppItemInDB code:" + db_package_name + " is not installed");
				pkgList.add(db_package_name);
			}
			else {
				Debug.d("AppManager syncUninstallAppItemInDB code:" + db_package_name + " is installed");
			}
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		// Each package collected above is set to app_installed = 0 on its own, with the shared
		// ContentValues cleared every time.
		for (int i = 0; i < pkgList.size(); i++) {
			values.clear();
			values.put("app_installed", 0);
			appSqlHelp.update("apptb", values, "code",
					new String[] { pkgList.get(i) });
		}
	}

	public static void resetInstalledAppItemInDB() {
		AppSqliteHelper appSqlHelp = AppSqliteHelper.getInstance(AppService.getContext());
		ContentValues values = new ContentValues();
		// Every row is cleared to 0 first. The following updateInstalledDB then sets 1 only for
		// packages still on the device.
		values.put("app_installed", 0);
		appSqlHelp.updateAll("apptb", values);
		updateInstalledDB();
	}
}
