/*
 * Supplies device and app identity: the device model and serial, cached in static fields after a
 * lookup through DeviceManager, and the app's version code or name from the PackageManager entry
 * for Common.mainContext. The remaining methods end the process, only log, or return an empty
 * extra string.
 */
package com.talsavia.ptgame.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.manager.DeviceManager;
import com.talsavia.ptgame.utils.Debug;

public class PtCommImpl {
	private static final String TAG = "PtCommImpl";
    private static String mModel = null;
    private static String mSerial = null;
	private static String getmModel() {
		return mModel;
	}

	private static void setmModel(String mModel) {
		PtCommImpl.mModel = mModel;
	}

	private static String getmSerial() {
		return mSerial;
	}

	private static void setmSerial(String mSerial) {
		PtCommImpl.mSerial = mSerial;
	}

	/**
	 * A non-null model is cached; if DeviceManager returns null, the lookup runs again on the next
	 * call.
	 */
	public static String getModel() {
		Debug.d(TAG +" getModel()");
		 String model = PtCommImpl.getmModel();
		if(null==model){
			model = DeviceManager.getDeviceModel();
			setmModel(model);
		}
		Debug.d(TAG +" getModel() model:"+model);
		return model;
	}

	/**
	 * The serial is cached the same way, so a null serial is looked up again on the next call.
	 */
	public static String getSerial() {
		Debug.d(TAG +" getSerial()");
		String serial = PtCommImpl.getmSerial();
		if(null==mSerial){
			serial = DeviceManager.getDeviceSerial();
		    setmSerial(serial);
		}
		Debug.d(TAG +" getSerial() serial:"+serial);
		return serial;
	}

	/**
	 * Returns the version code as a decimal string; for example, versionCode 12 gives "12".
	 * Returns null when Common.mainContext is null or the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getVersion() 
	{
		String version = null;
		Context mContext = Common.mainContext;
		if (null != mContext) {
			try {
				PackageManager pkgManager = mContext.getPackageManager();
				PackageInfo pkgInfo = pkgManager.getPackageInfo(mContext.getPackageName(), 0);
				int versionCode = pkgInfo.versionCode;
				String versionName = pkgInfo.versionName;
				version = String.valueOf(versionCode);
			} 
			catch (NameNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		Debug.d(TAG +" getVersion() version:"+version);
		return version;
	}
	
	/**
	 * Uses the same lookup as getVersion but returns versionName, which Android allows to be null.
	 */
	public static String getVersionName() 
	{
		String version = null;
		Context mContext = Common.mainContext;
		if (null != mContext) {
			try {
				PackageManager pkgManager = mContext.getPackageManager();
				PackageInfo pkgInfo = pkgManager.getPackageInfo(mContext.getPackageName(), 0);
				int versionCode = pkgInfo.versionCode;
				String versionName = pkgInfo.versionName;
				version = versionName;
			} 
			catch (NameNotFoundException e) 
			{
				e.printStackTrace();
			}
		}
		Debug.d(TAG +" getVersion() version:"+version);
		return version;
	}

	public static String getExtra() 
	{ 
		 return "";
	}

	/**
	 * Ends the whole process with status 0 right after logging.
	 */
	public static void exit() 
	{
		Debug.d(TAG +" exit()");
			System.exit(0);
	}

	public static void hide() 
	{
		Debug.d(TAG +" hide()");
	}

	
}
