/*
 * Chooses and stores the directory that downloads are saved to, in a named SharedPreferences file
 * under the keys "first", "current_download_path" and "last_modify_download_path". The static
 * mContext is set only by initSharedPreference, and every getter and setter reads through it, so
 * init (or initSharedPreference) must run before any other call. On the first run, init writes a
 * default path. It then calls syncSharedPreference with the mounted paths from MountsManager,
 * which checks the stored choice against what is mounted now and falls back step by step to the
 * sdcard and then to the app's own data directory.
 */
package com.talsavia.ptgame.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsavia.ptgame.utils.Debug;

import java.util.ArrayList;

public class DownloadSharePreferanceManager {
   
    private static final String TAG = "SharePreferanceManager";
    /**
     * Shared by all the static methods; it stays null until initSharedPreference runs.
     */
    private static Context mContext;
   
    public static void initSharedPreference(String name , Context con) {
        Debug.d(TAG + " initSharedPreference name:" + name);
        mContext = con;
        // Mode 0 is private mode. A missing "first" key reads as true, so a fresh install or
        // cleared data counts as the first run.
        boolean first = mContext.getSharedPreferences(name, 0).getBoolean("first", true);
        Debug.d("121", " 0000000syncSharedPreference name "+" first:"+first);
        if(first){
            // The flag is cleared first, so the defaults below are written only once per
            // preference file.
            setBooleanSharedPreference(name, "first", false);
            // The sdcard is used only if it is both present and writable; otherwise the parent of
            // getFilesDir(), the app's private data directory, is the default.
            boolean canwrite = FileManager.isFilecanWrite(CommonStorageManager.getSdcardPath());
            if(CommonStorageManager.isSdcardExist() && canwrite){
                setStringSharedPreference(name, "current_download_path" , CommonStorageManager.getSdcardPath());
            }else{
                setStringSharedPreference(name, "current_download_path" , mContext.getFilesDir().getParent());
            }
            // On Android, putString with null removes the key, so a later getString returns the
            // null default and means "no pending user choice".
            setStringSharedPreference(name, "last_modify_download_path" , null);
           
        }
        Debug.d(TAG + " sharepreferece is first:" + first);
        Debug.d(TAG + " initSharedPreference end:");
    }
   
    /**
     * Picks the path by priority: first a pending user choice (last_modify_download_path) if it is
     * still in pList, then the current path if it is still in pList, then the sdcard if it is
     * listed, and finally the app data directory. The sdcard path is accepted only while it is
     * writable. Example: last_modify is "/mnt/usb" (not in pList) and current is the sdcard path
     * (in pList), but canWrite is false, so the app data directory is stored.
     */
    public static void syncSharedPreference(String name , ArrayList<String> pList){
        Debug.d(TAG + " syncSharedPreference name:" + name);
        // Both values may be null if the keys were never written or have been removed.
        String last_modify_path = getStringSharedPreference(name,"last_modify_download_path");
        String current_download_path = getStringSharedPreference(name, "current_download_path");
        String sdcard = CommonStorageManager.getSdcardPath();
	
        boolean canWrite = FileManager.isFilecanWrite(sdcard);//sdcard路径是否可写
        Debug.d(TAG , " syncSharedPreference name "+" last_modify_path:"+last_modify_path + "   current_download_path" + current_download_path + "  canWrite;" + canWrite );
        // With no pending choice, only the current path and the fallbacks are considered.
        if(last_modify_path == null){
            if(pList.contains(current_download_path)){
                // A listed sdcard may still be read-only, so its writability is checked again
                // here.
                if(current_download_path.equals(sdcard)){
                    if(canWrite){
                        //这里也取所用的sdcard路径
                        setStringSharedPreference(name, "current_download_path" , sdcard);
                    }else{
                        //应用数据目录路径
                        setStringSharedPreference(name, "current_download_path" , mContext.getFilesDir().getParent());
                    }
                }else{
                    // A listed path other than the sdcard is written back unchanged.
                    setStringSharedPreference(name, "current_download_path" , current_download_path);
                }
            }else{
                // The current path is no longer mounted, so the sdcard is tried next, then the
                // data directory.
                if(pList.contains(sdcard)){
                    if(canWrite){
                        setStringSharedPreference(name, "current_download_path" , sdcard);
                    }else{
                        setStringSharedPreference(name, "current_download_path" , mContext.getFilesDir().getParent());
                    }
                }else{
                    setStringSharedPreference(name, "current_download_path" , mContext.getFilesDir().getParent());
                }
            }
        }else{
            // A pending user choice wins over the current path if it is still mounted.
            if(pList.contains(last_modify_path)){
                if(last_modify_path.equals(sdcard)){
                    if(canWrite){
                        setStringSharedPreference(name, "current_download_path" , sdcard);
                    }else{
                        setStringSharedPreference(name, "current_download_path" , mContext.getFilesDir().getParent());
                    }
                }else{
                    setStringSharedPreference(name, "current_download_path" , last_modify_path);
                }
            }else{
                // The pending choice is gone, so this branch repeats the same checks as the
                // no-pending branch.
                if(pList.contains(current_download_path)){
                    if(current_download_path.equals(sdcard)){
                        if(canWrite){
                            setStringSharedPreference(name, "current_download_path" , sdcard);
                        }else{
                            setStringSharedPreference(name, "current_download_path" , mContext.getFilesDir().getParent());
                        }
                    }else{
                        setStringSharedPreference(name, "current_download_path" , current_download_path);
                    }
                }else{
                    if(pList.contains(sdcard)){
                        if(canWrite){
                            setStringSharedPreference(name, "current_download_path" , sdcard);
                        }else{
                            setStringSharedPreference(name, "current_download_path" , mContext.getFilesDir().getParent());
                        }
                    }else{
                        setStringSharedPreference(name, "current_download_path" , mContext.getFilesDir().getParent());
                    }
                }
            }
        }
        // The pending choice is consumed here, so the next sync starts from current_download_path
        // alone.
        setStringSharedPreference(name, "last_modify_download_path" , null);
        Debug.d(TAG + " syncSharedPreference name:" + name + " end");
        
    }
   
    /**
     * Returns true only when path is in mList, and when path is the sdcard path it also requires
     * the card to exist.
     */
    private static boolean isPathExist(String path , ArrayList<String> mList){
        boolean bol = false;
        if(mList.contains(path)){
            if(CommonStorageManager.getSdcardPath().equals(path)){
                if(CommonStorageManager.isSdcardExist()){
                    bol = true;
                }else{
                    bol = false;
                }
            }else{
                bol = true;
            }
        }else{
            bol = false;
        }
       return bol;
    }
   
   
    /**
     * commit writes synchronously, and its boolean result is ignored; a null value removes the
     * key.
     */
    public static void setStringSharedPreference(String name , String key , String value){
        SharedPreferences sharedPreference;
        sharedPreference = mContext.getSharedPreferences(name, 0);
        SharedPreferences.Editor edit = sharedPreference.edit() ;
        edit.putString(key, value);
        edit.commit();
    }
   
    public static void setBooleanSharedPreference(String name , String key , Boolean value){
        SharedPreferences sharedPreference;
        sharedPreference = mContext.getSharedPreferences(name, 0);
        SharedPreferences.Editor edit = sharedPreference.edit() ;
        edit.putBoolean(key, value);
        edit.commit();
    }
   
    /**
     * Reads from the same "download_preference" file that init sets up.
     */
    public static String getCurrentDownloadPath(){
        return getStringSharedPreference("download_preference", "current_download_path");
    }
   
    /**
     * Returns null when the key is absent.
     */
    public static String getStringSharedPreference(String name , String key){
        SharedPreferences sharedPreference;
        sharedPreference = mContext.getSharedPreferences(name,0);
        return sharedPreference.getString(key, null);
       
    }
   
    /**
     * Returns false when the key is absent.
     */
    public static boolean getBooleanSharedPreference(String name , String key){
        SharedPreferences sharedPreference;
        sharedPreference = mContext.getSharedPreferences(name,0);
        return sharedPreference.getBoolean(key, false);
       
    }
   
    /**
     * Order matters: the defaults are seeded before the sync compares them against the mounted
     * paths.
     */
    public static void init(Context context){
        Debug.d(TAG + " initSharedPreference()");
        initSharedPreference("download_preference" , context);
        syncSharedPreference("download_preference" , MountsManager.getMountedPath(context));
    }

}
