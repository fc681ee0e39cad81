/*
 * Decides whether this installed version is running for the first time. check compares a stored
 * versionCode with the package's current one. On a mismatch it stores the new code, reports a
 * "first" event and returns true. The answer is cached in lastResult, which haxeisFirst returns
 * without re-reading, so check has to run before haxeisFirst gives a meaningful answer.
 */
package com.talsavia.ptgame.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talsavia.ptgame.extension.Common;

//是不是首次安装，首页弹窗
public class IsFirst {
	
	private static Boolean lastResult = false;
	public static Boolean check(){
		int storedVersionCode;
		SharedPreferences pSharedPreferences = Common.mainContext.getSharedPreferences(Constants.DownloadPath.PREFERENCE_FIRST,
        		Context.MODE_PRIVATE);
		// The default of 0 means a fresh install counts as first unless the package's versionCode
		// is itself 0.
		storedVersionCode = pSharedPreferences.getInt("versionCode",0);
		if(storedVersionCode != getVersionCode()){
			SharedPreferences.Editor editor = pSharedPreferences.edit();
            editor.putInt("versionCode", getVersionCode());
            // commit writes synchronously, so the new code is saved before the report is sent.
            editor.commit();
            Debug.i("isShow return true> ");
            Report.reportSystem("first", PackageUtil.getVersionCode(Common.mainContext), PackageUtil.getVersionName(Common.mainContext));
            lastResult = true;
            return lastResult;
		}else{
			Debug.i("isShow return false> ");
			lastResult = false;
			return lastResult;
		}
	}
	//获取应用版本号 需要在AndroidManifest.xml中配置
	public static int getVersionCode() {
		// Reads versionCode from the package's own PackageInfo, which requires Common.mainContext
		// to be set already.
		PackageManager manager = Common.mainContext.getPackageManager();
	  	PackageInfo info = null;
	  	try {
	  		info = manager.getPackageInfo(Common.mainContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	  	return info.versionCode;
	}
	
	public static Boolean haxeisFirst(){
		return lastResult;
	}
}
