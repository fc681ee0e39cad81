package com.talsavia.ptgame.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.utils.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists installed packages and checks whether a package is installed among the apps that are not
 * system apps. getUserAppList filters the full list by the system flag, and isInstalled searches
 * that filtered list. A package that has the system flag set therefore always reports false.
 */
public class PtPackageManager {
  
  private static final String TAG = "PtPackageManager ";
  private static Context mContext;
  
  /**
   * Scans the whole user list without stopping early. The result is true if any entry's package
   * name equals packagename.
   */
  public static boolean isInstalled(String packagename , Context context) {
    boolean bol = false;
    List<PackageInfo> package_list = getUserAppList(context);
    for(int i=0 ; i < package_list.size() ; i++){
        PackageInfo mPkgInfo = package_list.get(i);
        String pkgname = mPkgInfo.packageName;
        if(packagename.equals(pkgname)){
            bol = true;
        }
    }
    return bol;
}
  
  public static List<PackageInfo> getInstalledPackgeInfoList(Context context) {
    Debug.d(TAG + "getInstalledPackgeInfoList() ");
    return context.getPackageManager().getInstalledPackages(0);
  }
  
  /**
   * Falls back to Common.mainContext, keeps it in mContext, and returns every installed package
   * with no filtering.
   */
  public static List<PackageInfo> getInstalledPackgeInfoNoSysList() {
    Debug.d(TAG + "getInstalledPackgeInfoNoSysList() ");
    if(mContext == null){
      mContext = Common.mainContext;
    }
    return mContext.getPackageManager().getInstalledPackages(0);
  }
  
  public static List<PackageInfo> getUserAppList(Context context) {
    List<PackageInfo> user_package_list = new ArrayList<PackageInfo>();
    List<PackageInfo> package_list = getInstalledPackgeInfoList(context);
    for(int j=0;j<package_list.size();j++){
        PackageInfo package_ifo = package_list.get(j);
        ApplicationInfo mAppInfo = package_ifo.applicationInfo;
        // A package is kept only when the FLAG_SYSTEM bit is zero.
        if((mAppInfo.flags&ApplicationInfo.FLAG_SYSTEM)==0){
            user_package_list.add(package_ifo);
        }
    }
    return user_package_list;
  }
}
