/*
 * Wraps Android SharedPreferences for named stores and keeps the download store's
 * current_download_path pointing at a usable location. The context is held statically; init sets
 * it, and otherwise it is taken from Common.mainContext on first access. Every getter and setter
 * opens the named store in private mode. initSharedPreference seeds defaults once.
 * syncSharedPreference later checks the stored paths against a list of available paths, preferring
 * a pending last_modify_download_path, then the current path, then the SD card or the app data
 * directory.
 */
package com.talsavia.ptgame.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.utils.Debug;

import java.util.ArrayList;

public class SharePreferanceManager {
	private static Context mContext;
	
	private static final String TAG= "SharePreferanceManager";

	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * 初始化download sharepreference
	 * sharepreference最重要的key是current_download_path
	 */
	public static void initSharedPreference(String SPname) {
		Debug.d(TAG+" initSharedPreference name:"+SPname);
		if(mContext == null){
			mContext = Common.mainContext;
		}
		SharedPreferences sp = mContext.getSharedPreferences(SPname, mContext.MODE_PRIVATE);
		boolean isFirst = sp.getBoolean("first", true);
		// On first run the flag is written false before the default path is chosen. The default is
		// the SD card root if a card is present, else the parent of the app's files directory.
		if (isFirst) {
			setBooleanSharedPreference(SPname, "first", false);
			if(CommonStorageManager.isSdcardExist()){//有sd卡，优先默认采取sd卡地址
				setStringSharedPreference(SPname, "current_download_path",
						CommonStorageManager.getSdcardPath());
			}else{
				setStringSharedPreference(SPname, "current_download_path", mContext.getFilesDir().getParent());
			}
			// Writing null removes the key, so later reads return null, which syncSharedPreference
			// treats as no pending change.
			setStringSharedPreference(SPname, "last_modify_download_path",
					null);
		}
		
		Debug.d(TAG+" sharepreferece is first:"+isFirst);
	}

	/**
	 * 根据可用路径列表同步下载的SharedPreference
	 *
	 * @param SPname
	 * @param mList
	 */
	public static void syncSharedPreference(String SPname,
			ArrayList<String> mList) {
		Debug.d(TAG+" syncSharedPreference name:"+SPname);
		String last_modify_path = getStringSharedPreference(SPname,
				"last_modify_download_path");
		String current_download_path = getStringSharedPreference(SPname,
				"current_download_path");
		// With no pending change, the current path is kept if it is still available. Otherwise it
		// is replaced by the SD card path or, without a card, the app data directory.
		if (last_modify_path == null) {
			if (isPathExist(current_download_path, mList)) {
				setStringSharedPreference(SPname,
						"current_download_path",
						current_download_path);
			} else {
				if(CommonStorageManager.isSdcardExist()){
					setStringSharedPreference(SPname, "current_download_path",
							CommonStorageManager.getSdcardPath());
				}else{
					setStringSharedPreference(SPname, "current_download_path",
							Common.mainContext.getFilesDir().getParent());
				}
			}
		} else {
			// An available pending path becomes current. Otherwise the current path is checked as
			// in the branch above. The pending key is cleared in both cases, so a pending path is
			// tried only once.
			if (isPathExist(last_modify_path, mList)) {
				setStringSharedPreference(SPname,
						"current_download_path",
						last_modify_path);
				setStringSharedPreference(SPname,
						"last_modify_download_path",
						null);
			} else {// 最后修改的路径不存在
				if (isPathExist(current_download_path, mList)) {
					setStringSharedPreference(SPname,
							"current_download_path",
							current_download_path);
				} else {
					if(CommonStorageManager.isSdcardExist()){
						setStringSharedPreference(SPname, "current_download_path",
								CommonStorageManager.getSdcardPath());
					}else{
						setStringSharedPreference(SPname, "current_download_path",
								Common.mainContext.getFilesDir().getParent());
					}
					
				}
				setStringSharedPreference(SPname,
						"last_modify_download_path",
						null);
			}
		}
	}

	/**
	 * A path counts only if it appears in mList, and the SD card path also needs a card present
	 * right now. For example, if mList holds the SD card path but no card is mounted, the result
	 * is false.
	 */
	private static boolean isPathExist(String path, ArrayList<String> mList) {
		boolean isExist = false;
		if (mList.contains(path)) {
			if(CommonStorageManager.getSdcardPath().equals(path)){
				if(CommonStorageManager.isSdcardExist()){
					isExist = true;
				}else{
					isExist = false;
				}
			}else{				
				isExist = true;
			}
		} else {
			isExist = false;
		}
		return isExist;
	}

	/**
	 * 默认mPrivate状态
	 */
	public static void setStringSharedPreference(String SPname, String key,
			String value) {
		if(mContext == null){
			mContext = Common.mainContext;
		}
		SharedPreferences sp = mContext.getSharedPreferences(SPname, mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored by the time this returns.
		editor.commit();
	}

	/**
	 * 默认mPrivate状态
	 */
	public static void setBooleanSharedPreference(String SPname, String key,
			Boolean value) {
		if(mContext == null){
			mContext = Common.mainContext;
		}
		SharedPreferences sp = mContext.getSharedPreferences(SPname, mContext.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	
	/**
	 * 获取当前下载路径
	 */
	public static String getCurrentDownloadPath(){
		return getStringSharedPreference("download_preference", "current_download_path");
	}
	
	/**
	 * 默认mPrivate状态
	 */
	public static String getStringSharedPreference(String SPname, String key) {
		if(mContext == null){
			mContext = Common.mainContext;
		}
		SharedPreferences sp = mContext.getSharedPreferences(SPname, mContext.MODE_PRIVATE);
		// A missing key reads as null, which callers use to detect an unset path.
		return sp.getString(key, null);
	}

	public static boolean getBooleanSharedPreference(String SPname, String key) {
		if(mContext == null){
			mContext = Common.mainContext;
		}
		SharedPreferences sp = mContext.getSharedPreferences(SPname, mContext.MODE_PRIVATE);
		// A missing boolean key reads as false.
		return sp.getBoolean(key, false);
	}
}
