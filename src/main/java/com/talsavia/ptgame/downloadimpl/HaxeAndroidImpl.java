/*
 * Static bridge between a game activity and the app's download, install and analytics services,
 * all reached through static methods that return strings or primitives. setContext must run before
 * init, and init opens the download database, runs four first-start reconciliation steps once per
 * process and builds the default path. Download, install and query calls pass through to
 * GrapeDownloadControl, and the list queries unwrap its JSON to the inner "mapp" array. Each
 * report method adds lowercased model and serial to the event data and records it through Countly,
 * but only when a context is set. Other methods read shared state from GameActivity and
 * ImageService.
 */
package com.talsavia.ptgame.downloadimpl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.talsavia.ptgame.async.ImageService;
import com.talsavia.ptgame.download.FileInfo;
import com.talsavia.ptgame.downloaddb.GrapeDownloadControl;
import com.talsavia.ptgame.downloaddb.GrapeDownloadHandler;
import com.talsavia.ptgame.downloaddb.GrapeDownloadInfo;
import com.talsavia.ptgame.downloaddb.GrapeRtunInfo;
import com.talsavia.ptgame.downloaddb.GrapeSqDBHelper;
import com.talsavia.ptgame.downloaddb.GrapeStorageManager;
import com.talsavia.ptgame.downloadutil.GrapeHelper;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

import org.haxe.nme.GameActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HaxeAndroidImpl {
	public final static String TAG = "HaxeAndroidInterface";
	
	/**
	 * Static, so the first-start work in init runs once per process. It is cleared only after all
	 * four first-start steps return, so if one throws, the next init repeats them.
	 */
	public static boolean FIRSTSTART = true;
	
	/**
	 * Null until setContext. init, getUDID (and so the getSerial fallback) and getVersionName use
	 * it without a null check; the report methods do nothing while it is null.
	 */
	public static Context mContext = null;
	
	private static GrapeSqDBHelper helper;
	
	/**
	 * Static but assigned only in the constructor, so an instance must be created before
	 * asyncResource is called.
	 */
	private static Handler mHaxeHandler; 
	
	private static final int ASYNCRESOURCE = 12;
	
	public HaxeAndroidImpl(Handler haxeHandler){
		mHaxeHandler	= haxeHandler;
	}
	
	/**
	 * Every exception is caught and printed, so callers never learn that setup failed.
	 */
	public static void init(){
		GrapeHelper.pritLog(TAG+": init() FIRSTSTART:"+FIRSTSTART);
		try {
			helper = GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
			// Opens the database once, before any GrapeDownloadControl step below touches it.
			helper.getReadableDatabase();

			if (FIRSTSTART) {

				GrapeDownloadControl.firstStartupUpdateDB();
				GrapeDownloadControl.firStartupUpdateApksToDB();
				GrapeDownloadControl.setDownloadToPaused();
				GrapeDownloadControl.removeUninstalledDBRecord();

				GrapeHelper.pritLog(TAG+": init() FIRSTSTART:"+FIRSTSTART);
				FIRSTSTART = false;
			}
			// Runs on every call, not only on the first start.
			GrapeHelper.buildDefaultPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setContext(Context context){
		mContext = context;
	}
	
	public static Context getContext(){
		return mContext;
	}
	
	
	/**
	 * The helper's model and Build.MODEL are joined with "@" and the whole string is lowercased,
	 * e.g. "Abc" and "Nexus 5" give "abc@nexus 5".
	 */
	public static String getModel(){
		GrapeHelper.pritLog(TAG+": getModel");
		String mModel = GrapeHelper.getModel();
		mModel = mModel+"@"+Build.MODEL;
		mModel = mModel.toLowerCase();
		GrapeHelper.pritLog(TAG+": getModel end mModel:"+mModel);
		return  mModel;
	}
	
	public static String getSerial(){
		GrapeHelper.pritLog(TAG+": getSerial");
		String mSerial = GrapeHelper.getSerial();
		GrapeHelper.pritLog(TAG+": getSerial end mSerial:"+mSerial);
		// A null or empty serial falls back to getUDID. When that falls through to its random
		// branch, each call returns a different value.
		if(null == mSerial || mSerial.isEmpty()){
			mSerial = getUDID();
		}
		return mSerial;
	}
	
	// Android ID, or a random 64-bit hex string when it is missing or a known bad value
	public static String getUDID() {
	    String OpenUDID = Settings.Secure.getString(HaxeAndroidImpl.getContext().getContentResolver(),
	                                                Settings.Secure.ANDROID_ID);
	    // The value is replaced when it is null, equals the listed constant, or is shorter than 15
	    // characters.
	    if (OpenUDID == null || OpenUDID.equals("9774d56d682e549c") || OpenUDID.length()<15) {
	    	final SecureRandom random = new SecureRandom();
	        // BigInteger(64, random) lies in [0, 2^64), and toString(16) gives lowercase hex
	        // without leading zeros, so the result can be shorter than 16 digits.
	        OpenUDID = new BigInteger(64, random).toString(16);
	    }
	    return OpenUDID;
	}
	
	/**
	 * Each storage getter turns GrapeStorageManager's number into text with String.valueOf; the
	 * units are whatever that class returns.
	 */
	public static String getSdcardSpace(){
		return String.valueOf(GrapeStorageManager.readSDSize());
	}
	
	public static String getSdcardFreeSpace(){
		return String.valueOf(GrapeStorageManager.readSDFreeSize());
	}
	
	public static String getSystemSpace(){
		return String.valueOf(GrapeStorageManager.readSystemSize());
	}
	
	public static String getSystemFreeSpace(){
		return String.valueOf(GrapeStorageManager.readSystemFreeSize());
	}
	
	
	public static void asyncResource(){
		// Only posts message code 12 and returns at once; the work happens later on the handler's
		// thread.
		mHaxeHandler.sendEmptyMessage(ASYNCRESOURCE);
	}
	
	/**
	 * Can return null when the intent has no "extra" value; "iid=" is returned only when
	 * GameActivity has no intent.
	 */
	public static String getExtra(){
		Intent intent = GameActivity.mIntent;
		if(null!=intent){
			return intent.getStringExtra("extra");
		}else{
			return "iid=";
		}
	}
	
	public static void upgradeApk(String path){
		FileInfo.installApk(path);
	}
	
	public static String querySync(){
		return GameActivity.STATUS;
	}
	
	/**
	 * Returns null when no context is set, the package lookup fails, or no PackageInfo comes back.
	 */
	public static String getVersion() {  
		PackageInfo info;
       	String mVersion = null;
        if(null!=mContext){
           try { 
        	   info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0); 
        	   if(null != info){
        		   mVersion = info.versionName; 
        	   }
           } catch (PackageManager.NameNotFoundException e) { 
        	   e.printStackTrace(); 
           } 
           
       }
       return mVersion;  
    }
	
	public static void launch(String code){
		GrapeHelper.pritLog(TAG+": launch code:"+code);
		
		GrapeDownloadControl.launch(code);
		// A version of -1 means the database has no record. The title then stays null, and the
		// launch event still goes out with version -1.
		int mVersion = GrapeDownloadControl.getVersionFromDB(code);
		String mTitle = null;
		if(-1 != mVersion){
			mTitle = readTitleFromMapping(code,mVersion);
		}
		reportSystem("launch", code, mVersion, mTitle);
		GrapeHelper.pritLog(TAG+": launch end code:"+code);
	}
	
	public static void install(String code,int version){
		GrapeHelper.pritLog(TAG+": install  code:"+code);
		
		GrapeDownloadControl.install(code, version);
		
		GrapeHelper.pritLog(TAG+": install end code:"+code);
	}
	
    public static void uninstall(String code){
		GrapeHelper.pritLog(TAG+": uninstall  code:"+code);
		
		GrapeDownloadControl.uninstall(code);
		
		GrapeHelper.pritLog(TAG+": uninstall end code:"+code);
	}

	public static void remove(String code, int version) {
		GrapeHelper.pritLog(TAG+": remove  code:"+code);
		GrapeHelper.pritLog(TAG+": remove  code:"+code);
		GrapeDownloadControl.remove(code,version);
		GrapeHelper.pritLog(TAG+": remove end  code:"+code);

	}
	
	public static void download(String url,String code,int version,int size,String sign){
		GrapeHelper.pritLog(TAG+": download  code:"+code+"  url:"+url+"  version"+version+" size:"+size+" sign:"+sign);
		// The analytics event is recorded before the download is queued, so it is counted even if
		// the download later fails.
		String mTitle = readTitleFromMapping(code,version);
		reportSystem("download", code, version, mTitle);
		
		GrapeDownloadInfo mInfo = new GrapeDownloadInfo();
		// Only spaces are encoded; no other characters in the URL are escaped.
		String murl = url.replace(" ", "%20");
		// Adds r=1 with the right separator, e.g. "a b.apk" becomes "a%20b.apk?r=1" and
		// "x.apk?t=2" becomes "x.apk?t=2&r=1".
		murl = murl+(murl.contains("?") ? "&" : "?")+"r="+1;
		mInfo.setCode(code);
		mInfo.setVersion(version);
		mInfo.setDownload_url(murl);
		mInfo.setTotal_size(size);
		mInfo.setMd5(sign);
		// The name is code, version, extension and ".tmp", e.g. code "g1", version 3 gives
		// "g13.apk.tmp". The test runs on the whole URL, so ".ptk" wins when both appear, and when
		// neither appears no file name is set.
		if(murl.contains(".apk")){
			mInfo.setFile_name(mInfo.getCode()+mInfo.getVersion()+".apk"+".tmp");	
		}
		if(murl.contains(".ptk")){
			mInfo.setFile_name(mInfo.getCode()+mInfo.getVersion()+".ptk"+".tmp");
		}
		// The target folder sits under external storage at /ptgame/download, whatever file type is
		// downloaded.
		mInfo.setData_path(Environment.getExternalStorageDirectory().getPath()+"/ptgame"+"/download");
		mInfo.setTime(System.currentTimeMillis());
		
		ContentValues values = new ContentValues();
		values.put("code", mInfo.getCode());
		values.put("version", mInfo.getVersion());
		values.put("download_path", mInfo.getDownload_url());
		values.put("total_size", mInfo.getTotal_size());
		values.put("md5", mInfo.getMd5());
		values.put("fname", mInfo.getFile_name());
		values.put("path", mInfo.getData_path());
		values.put("time",mInfo.getTime());
		
		// The same info object goes to dealWithFirstDownoad and then to download, in that order.
		GrapeDownloadControl.dealWithFirstDownoad(mInfo);
		
		GrapeDownloadControl.download(mInfo);
		
		GrapeHelper.pritLog(TAG+": download end code:"+code+"  url:"+url+"  version"+version+" size:"+size+" sign:"+sign);
	}
	
	public static void pauseDownload(String code,int version){
		GrapeHelper.pritThreadLog(TAG+" pauseDownload>>>>>>>>>>>code:"+code+">>>>>>>>version:"+version);

		GrapeHelper.pritLog(TAG+": pauseDownload  code:"+code);
		
		GrapeDownloadControl.pauseDownload(code,version);
		
		GrapeHelper.pritLog(TAG+": pauseDownload end  code:"+code);
	}
	
	public static void continueDownload(String code,int version){
		GrapeHelper.pritThreadLog(TAG+" continueDownload>>>>>>>>>>>code:"+code+">>>>>>>>version:"+version);


		GrapeHelper.pritLog(TAG+": continueDownload  code:"+code);
		
		GrapeDownloadControl.continueDownload(code,version);
		
		GrapeHelper.pritLog(TAG+": continueDownload end  code:"+code);
	}

	public static void stopDownload(String code, int version) {
		GrapeHelper.pritLog(TAG+": stopDownload  code:"+code);
		
		GrapeDownloadControl.stopDownload(code, version);
		
		GrapeHelper.pritLog(TAG+": stopDownload end  code:"+code);
	}
	
	public static void retryDownload(String code,int version){
		GrapeHelper.pritLog(TAG+": retryDownload  code:"+code);
		
		GrapeDownloadControl.retryDownload(code,version);
		
		GrapeHelper.pritLog(TAG+": retryDownload end  code:"+code);
	}

	/**
	 * Returns the control's query text unchanged.
	 */
	public static String queryDownload(String code,int version){
		String queryresult = GrapeDownloadControl.query(code,version);
		GrapeHelper.pritLog(TAG+": queryDownload queryresult:" + queryresult);
		GrapeHelper.pritThreadLog(TAG+" queryDownload :"+queryresult);
		return queryresult;
	}

	/**
	 * getJson is expected to return an object such as {"mapp":[...]}, and only the array text
	 * "[...]" is returned. On a JSONException, such as a missing "mapp" key, the full getJson text
	 * is returned instead.
	 */
	public static String getApps(){
		String apps = null;
		GrapeHelper.pritLog(TAG+": getApps:");
		
		ArrayList<GrapeRtunInfo> mList = GrapeDownloadControl.getApps();
		apps = GrapeDownloadControl.getJson(mList);
		
		GrapeHelper.pritLog(TAG+": getApps end apps:"+apps);
		if(null==apps){
			return null;
		}
		JSONTokener jsonTokener = new JSONTokener(apps);
		try {
			JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();
			JSONArray jsonArray = jsonObj.getJSONArray("mapp");  
			apps = jsonArray.toString();
			GrapeHelper.pritLog(TAG+" *************** "+jsonArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return apps;
	}
	
	public static String getDownloads(){
		String downloads = null;
		GrapeHelper.pritLog(TAG+": getDownloads:");

		ArrayList<GrapeRtunInfo> mList = GrapeDownloadControl.getDownloads();
		// Download rows use getDownloadsJson rather than getJson. The result is unwrapped the same way as
		// in getApps.
		downloads = GrapeDownloadControl.getDownloadsJson(mList);
		
		GrapeHelper.pritLog(TAG+": getDownloads end downloads ********************************************:"+downloads);
		if(null==downloads){
			return null;
		}
		JSONTokener jsonTokener = new JSONTokener(downloads);
		try {
			JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();
			JSONArray jsonArray = jsonObj.getJSONArray("mapp");  
			downloads = jsonArray.toString();
			GrapeHelper.pritLog(TAG+" *************** "+jsonArray.toString());
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		GrapeHelper.pritLog(TAG+" ********getDownloads end ******* "+downloads);

		return downloads;
	}

	/**
	 * Unwraps the "mapp" array in the same way as getApps.
	 */
	public static String getApks() {
		String apks = null;
		GrapeHelper.pritLog(TAG+": getApks:");

		ArrayList<GrapeRtunInfo> mList = GrapeDownloadControl.getApks();
		apks = GrapeDownloadControl.getJson(mList);
		
		GrapeHelper.pritLog(TAG+": getApks:"+apks);
		
		if(null==apks){
			return null;
		}
		JSONTokener jsonTokener = new JSONTokener(apks);
		try {
			JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();
			JSONArray jsonArray = jsonObj.getJSONArray("mapp");  
			apks = jsonArray.toString();
			GrapeHelper.pritLog(TAG+" *************** "+jsonArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GrapeHelper.pritLog(TAG+": getApks end --------:"+apks);
		return apks;
	}
	
	public static String getToken(){
		return ImageService.TOKEN;
	}
	
	/**
	 * The exit event is recorded after GrapeDownloadControl.exit, and then System.exit(0) ends the
	 * process, so nothing runs after this call.
	 */
	public static void exit(){
		GrapeDownloadControl.exit();
		if(null!=mContext){
			Map<String, String> segmentation = new HashMap<String, String>();    
            segmentation.put("model", HaxeAndroidImpl.getModel());   
            segmentation.put("serial", HaxeAndroidImpl.getSerial());   
            try {
            	Countly.sharedInstance().recordEvent("exit", segmentation, 1);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
		System.exit(0);
	}
	
	// data is "code,version,title"
	public static void report(String key, String data){
		
		if(null!=mContext){
			Map<String, String> segmentation = new HashMap<String, String>();    
            Log.i("258",">>>>>>>>report>>>data>>"+data);
            segmentation.put("model", HaxeAndroidImpl.getModel());   
            segmentation.put("serial", HaxeAndroidImpl.getSerial());   
            if(("setup_view").equals(key) || ("mgmt_view").equals(key)){
            	Log.i("258",">>>>>>>>null=data>>>>>");
            }else{
            	Log.i("258",">>>>>>>>null!=data>>>>>");
                String[] dataArray = data.split(",");
            	if(dataArray.length>0){
            		if(null!=dataArray[0] && !dataArray[0].isEmpty()){
                    	segmentation.put("code", dataArray[0]);
            		}
            		if(dataArray.length>1 && null!=dataArray[1] && !dataArray[1].isEmpty()){
            			segmentation.put("version", dataArray[1]);
            		}
            		if(dataArray.length>2 && null!=dataArray[2] && !dataArray[2].isEmpty()){
            			segmentation.put("title", dataArray[2]);
            		}
            	}
            }
            try {
            	Countly.sharedInstance().recordEvent(key, segmentation, 1);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
	}
	
	/**
	 * Version is stored as text, and a null title is stored as a null value, which HashMap allows.
	 */
	public static void reportSystem(String key,String code,int version,String title){
		if(null!=mContext){
			Map<String, String> segmentation = new HashMap<String, String>();    
            segmentation.put("model", HaxeAndroidImpl.getModel());   
            segmentation.put("serial", HaxeAndroidImpl.getSerial());   
            segmentation.put("code", code);
            segmentation.put("version", String.valueOf(version));
            segmentation.put("title", title);
            try {
            	Countly.sharedInstance().recordEvent(key, segmentation, 1);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
	}
	
	/**
	 * The apps string is recorded exactly as given, with no parsing.
	 */
	public static void reportPackage(String key, String data){
		if(null!=mContext){
			Map<String, String> segmentation = new HashMap<String, String>();    
            segmentation.put("model", HaxeAndroidImpl.getModel());   
            segmentation.put("serial", HaxeAndroidImpl.getSerial());   
            segmentation.put("apps", data);   
            try {
            	Countly.sharedInstance().recordEvent(key, segmentation, 1);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
	}
	
	/**
	 * The message and trace are recorded as given, next to the model and serial.
	 */
	public static void reportCrash(String key, String data,String trace){
		if(null!=mContext){
			Map<String, String> segmentation = new HashMap<String, String>();    
            segmentation.put("model", HaxeAndroidImpl.getModel());   
            segmentation.put("serial", HaxeAndroidImpl.getSerial());
            segmentation.put("message", data);
            segmentation.put("trace", trace);
            try {
            	Countly.sharedInstance().recordEvent(key, segmentation, 1);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
	}
	
	/**
	 * Each element of the XMAPPING array is read as text and parsed again as an object. The first
	 * element whose code and version both match gives the title. Any exception, such as an element
	 * with no "code" key before the match, ends the scan and returns null.
	 */
	public static String readTitleFromMapping(String code,int version){
		String mCode = null;
		int mVersion = 0;
		String mTitle = null;
		if (null != ImageService.XMAPPING
				&& !ImageService.XMAPPING.isEmpty()) {
			try {
				JSONArray jsary = new JSONArray(ImageService.XMAPPING);
				int jsarylength = jsary.length();
				if (jsarylength > 0) {
					JSONObject jsonObject;
					JSONTokener jsonTokener;
					for (int i = 0; i < jsarylength; i++) {
						jsonTokener = new JSONTokener(jsary.getString(i));
						jsonObject = (JSONObject) jsonTokener.nextValue();
						mCode = jsonObject.getString("code");
						mVersion = jsonObject.getInt("version");
						// Calls code.equals, so code must be non-null once the mapping is present.
						if (code.equals(mCode) && version == mVersion) {
							return jsonObject.getString("title");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mTitle;
	}

	public static String getVersionName() {
		return ImageService.getVersionName(mContext.getPackageName());
	}

	/**
	 * True while GrapeDownloadHandler reports a non-empty download queue.
	 */
	public static boolean hasTasks() {
		return !(GrapeDownloadHandler.isDownloadQueueEmpty());
	}

	/**
	 * The result string goes under the "sync" key.
	 */
	public static void reportLoaded(String key, String result) {
		if(null!=mContext){
			Map<String, String> segmentation = new HashMap<String, String>();    
            segmentation.put("model", HaxeAndroidImpl.getModel());   
            segmentation.put("serial", HaxeAndroidImpl.getSerial());   
            segmentation.put("sync", result);
            try {
            	Countly.sharedInstance().recordEvent(key, segmentation, 1);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}		
	}

	/**
	 * Always records under the fixed event name "downloaderror", whatever the caller passes. The
	 * title comes from the mapping and may be null.
	 */
	public static void reportDownloadError(String code, int version, int error) {
		if(null!=mContext){
			Map<String, String> segmentation = new HashMap<String, String>();    
            segmentation.put("model", HaxeAndroidImpl.getModel());   
            segmentation.put("serial", HaxeAndroidImpl.getSerial()); 
            segmentation.put("code", code);
			String mTitle = readTitleFromMapping(code,version);
            segmentation.put("title", mTitle);
			segmentation.put("error", String.valueOf(error));
            segmentation.put("version", String.valueOf(version));
            try {
            	Countly.sharedInstance().recordEvent("downloaderror", segmentation, 1);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}	
	}

	public static void reportHaxe(String key, String version) {
		if(null!=mContext){
			Map<String, String> segmentation = new HashMap<String, String>();    
            segmentation.put("model", HaxeAndroidImpl.getModel());   
            segmentation.put("serial", HaxeAndroidImpl.getSerial());   
            // String.valueOf on a String returns it unchanged, except that null becomes the text
            // "null".
            segmentation.put("version", String.valueOf(version));   
            try {
            	Countly.sharedInstance().recordEvent(key, segmentation, 1);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}		
	}
}
