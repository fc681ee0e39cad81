/*
 * Stores the chosen download directory in the "download_preference" SharedPreferences file. init
 * must be called first, because initSharedPreference saves the Context that every getter and
 * setter below depends on. On the first run it sets current_download_path to the SD card path when
 * a card exists, or else to the parent of the app's files directory. syncSharedPreference then
 * checks the stored paths against the mounted paths: it picks a pending last_modify_download_path
 * if that path is still mounted, otherwise keeps the current path, otherwise falls back to the
 * same default.
 */
package com.talsavia.ptgame.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsavia.ptgame.utils.Debug;

import java.util.ArrayList;

public class AppSharePreferanceManager {

	private static final String TAG = "AppSharePreferanceManager";
	private static Context mContext;

	public static void initSharedPreference(String name, Context context) {
		Debug.d("AppSharePreferanceManager initSharedPreference name:" + name);

		mContext = context;
		SharedPreferences sharedPreference = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		// get sharedpreference is first or not
		boolean first = sharedPreference.getBoolean("first", true);
		if (first) {
			setBooleanSharedPreference(name, "first", false);
			if (CommonStorageManager.isSdcardExist()) {
				setStringSharedPreference(name, "current_download_path", CommonStorageManager.getSdcardPath());
			}
			else {
				setStringSharedPreference(name, "current_download_path",
						mContext.getFilesDir().getParent());
			}
			// A null value means no path change is pending. syncSharedPreference treats null as
			// "nothing to apply".
			setStringSharedPreference(name, "last_modify_download_path", null);
		}
		Debug.d("AppSharePreferanceManager sharepreferece is first:" + first);
	}

	public static void syncSharedPreference(String name, ArrayList<String> pList) {
		Debug.d("AppSharePreferanceManager syncSharedPreference name:" + name);

		String last_modify_path = getStringSharedPreference(name, "last_modify_download_path");
		String current_download_path = getStringSharedPreference(name, "current_download_path");

		if (last_modify_path == null) {
			if (isPathExist(current_download_path, pList)) {
				setStringSharedPreference(name, "current_download_path", current_download_path);
			}
			else {
				if (CommonStorageManager.isSdcardExist()) {
					setStringSharedPreference(name, "current_download_path", CommonStorageManager.getSdcardPath());
				}
				else {
					setStringSharedPreference(name, "current_download_path",
							mContext.getFilesDir().getParent());
				}
			}
		}
		else {
			// A pending change wins only if its path is still mounted. In every branch under this
			// else, the pending value is cleared afterwards so it is applied or dropped just once.
			if (isPathExist(last_modify_path, pList)) {
				setStringSharedPreference(name, "current_download_path", last_modify_path);
				setStringSharedPreference(name, "last_modify_download_path", null);
			}
			else {
				if (isPathExist(current_download_path, pList)) {
					setStringSharedPreference(name, "current_download_path", current_download_path);
				}
				else {
					if (CommonStorageManager.isSdcardExist()) {
						setStringSharedPreference(name, "current_download_path", CommonStorageManager.getSdcardPath());
					}
					else {
						setStringSharedPreference(name, "current_download_path",
								mContext.getFilesDir().getParent());
					}
				}
				setStringSharedPreference(name, "last_modify_download_path", null);
			}
		}
	}

	/**
	 * A path counts only if it is in the mounted list. If it equals the SD card path, the card
	 * must also be present right now. Example: with the list ["/a", "/b"] and "/b" not being the
	 * SD card path, the result is true. "/c" gives false.
	 */
	private static boolean isPathExist(String path, ArrayList<String> mList) {
		boolean exist;
		if (mList.contains(path)) {
			if (CommonStorageManager.getSdcardPath().equals(path)) {
				if (CommonStorageManager.isSdcardExist()) {
					exist = true;
				}
				else {
					exist = false;
				}
			}
			else {
				exist = true;
			}
		}
		else {
			exist = false;
		}

		return exist;
	}

	public static void setStringSharedPreference(String name, String key, String value) {
		SharedPreferences sharedPreference = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreference.edit();
		edit.putString(key, value);
		// commit writes to storage before returning, so a read made right after sees the new
		// value.
		edit.commit();
	}

	public static void setBooleanSharedPreference(String name, String key, Boolean value) {
		SharedPreferences sharedPreference = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreference.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public static String getCurrentDownloadPath() {
		return getStringSharedPreference("download_preference", "current_download_path");
	}

	public static String getStringSharedPreference(String name, String key) {
		SharedPreferences sharedPreference = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		// A missing key gives null, which the sync logic reads as "no path stored".
		return sharedPreference.getString(key, null);
	}

	public static boolean getBooleanSharedPreference(String name, String key) {
		SharedPreferences sharedPreference = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		return sharedPreference.getBoolean(key, false);
	}

	public static void init(Context context) {
		Debug.d(" initSharedPreference()");
		initSharedPreference("download_preference", context);
		syncSharedPreference("download_preference", MountsManager.getMountedPath(context));
	}
}
