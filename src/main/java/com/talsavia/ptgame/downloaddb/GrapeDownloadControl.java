/*
 * Keeps a SQLite table of game packages, keyed by the code column (a package name), in step with
 * the device and with the download queue, and answers status queries as strings or JSON. The sync
 * methods mark installed packages and unpacked archives, turn interrupted work into the paused
 * status and drop records for packages that are no longer installed. Download requests pass
 * through download, which checks free storage before handing the info to GrapeDownloadHandler's
 * queue. Pause, stop, continue and retry move rows between statuses and either stop the running
 * GrapeDownloadThread or start a GrapeUnzipThread. Progress is a per-mille value (0 to 1000) taken
 * from downloaded_size over total_size, or from GrapeHelper while unzipping.
 */
package com.talsavia.ptgame.downloaddb;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.downloadutil.GrapeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Holds no state of its own: every method fetches the context from HaxeAndroidImpl.getContext and
 * reaches the table through GrapeSqDBHelper.getHelper on each call.
 */
public class GrapeDownloadControl {

	private final static String TAG="GrapeDownloadControl";
	
	
	/**
	 * Registers every non-system installed package in the table and reports their names. A row
	 * counts as matching only when both code and version are equal, so a package installed at a
	 * different version than its row falls into the insert branch.
	 */
	public static void firstStartupUpdateDB(){
		GrapeHelper.pritLog(TAG+":  "+"firstStartupUpdateDB :");
		Context mContxt=HaxeAndroidImpl.getContext();
		if(null != mContxt){
			List<PackageInfo> packages=mContxt.getPackageManager().getInstalledPackages(0);
			GrapeHelper.pritLog(TAG+":  "+"firstStartupUpdateDB the size have installed is:"+packages.size());
			StringBuilder apppackage= new StringBuilder();
			for(int i=0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				// FLAG_SYSTEM filters out preinstalled system apps, so only user-installed
				// packages are recorded and reported.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					String code =packageInfo.packageName;
					int version=packageInfo.versionCode;
					// Each name gets a trailing comma, so two packages give "a,b," rather than
					// "a,b".
					apppackage.append(code).append(",");
					GrapeHelper.pritLog(TAG+":  "+"firstStartupUpdateDB code:"+code+" \uff1b version\uff1a"+version);
					GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(mContxt);
					Cursor cursor=mHelper.queryByCodeVersion(code,version);
					if(null != cursor && cursor.moveToNext())
					{
						GrapeHelper.pritLog(TAG + ":  "+"firstStartupUpdateDB code:"+code+"  exist in db will update db:");
						int totalsize=cursor.getInt(cursor.getColumnIndex("total_size"));
						int currentsize=cursor.getInt(cursor.getColumnIndex("downloaded_size"));
						int status=cursor.getInt(cursor.getColumnIndex("download_status"));
						// Skips the write when the row is already installed with a full download,
						// to avoid redundant updates. Otherwise downloaded_size is set to
						// total_size, so a later query computes 1000 per mille for the row.
						if(  ! (GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION == status && totalsize == currentsize)){
							ContentValues upvalues=new ContentValues();
							upvalues.put("code", code);
							upvalues.put("version", version);
							upvalues.put("downloaded_size", totalsize);
							upvalues.put("download_status", GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION);
							// updateStatus matches on code alone, so every row with this code is
							// rewritten, including one stored under another version.
							updateStatus(code,upvalues);
						}
					}else{
						GrapeHelper.pritLog(TAG + ":  "+"insertInstalledGameToDB code:"+code+" do not exist in db insert into db"+code);
						ContentValues insertvalues=new ContentValues();
						insertvalues.put("code", code);
						insertvalues.put("version", version);
						insertvalues.put("download_status", GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION);
						 // The inserted row has no size columns set here, so those columns take
						 // whatever the table supplies for missing values.
						 mHelper.insert(insertvalues);
					}
					cursor.close();
				}
			}
			HaxeAndroidImpl.reportPackage("package",apppackage.toString());
		}
		else{
			GrapeHelper.pritLog(TAG+":  "+"firstStartupUpdateDB get application context fail:");
		}
	}
	
	/**
	 * Records every archive that GrapeHelper.getApks finds as unpacked. Rows already marked
	 * unpacked or installed are left alone, and entries with a null code are skipped.
	 */
	public static void  firStartupUpdateApksToDB(){
		ArrayList<GrapeRtunInfo> apkList=getApks();
		int listSize=apkList.size();
		if(listSize > 0){
			for(int i=0; i < listSize; i++ ){
				GrapeRtunInfo mInfo=apkList.get(i);
				String code =mInfo.getCode();
				int version=mInfo.getVersion();
				if (null != code){
					Context mContext=HaxeAndroidImpl.getContext();
					if(null != mContext){
						GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(mContext);
						Cursor mCursor=mHelper.queryByCodeVersion(code, version);
						if(null != mContext && mCursor.moveToNext()){
							int mStatus=mCursor.getInt(mCursor.getColumnIndex("download_status"));
							// The unpacked and installed statuses are both treated as final, so
							// neither is downgraded back to the unpacked state.
							if( (GrapeDownloadStatus.DOWNLOAD_COMPLETE_UNZIP_COMPPLETE != mStatus) && (GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION != mStatus) ){
								ContentValues mValues=new ContentValues();
								mValues.put("download_status",GrapeDownloadStatus.DOWNLOAD_COMPLETE_UNZIP_COMPPLETE);
								// Both sizes are stored as 0, which query treats as complete and
								// reports as 1000 per mille.
								mValues.put("downloaded_size",0);
								mValues.put("total_size",0);
								updateStatus(code,mValues);
							}
						}else{
							ContentValues mValues=new ContentValues();
							mValues.put("code",code);
							mValues.put("version",version);
							mValues.put("downloaded_size",0);
							mValues.put("total_size",0);
							mValues.put("download_status",GrapeDownloadStatus.DOWNLOAD_COMPLETE_UNZIP_COMPPLETE);
							// The insert reuses the helper and cursor from the lookup above, and
							// the cursor is closed after either branch.
							mHelper.insert(mValues);
						}
						mCursor.close();
					}
				}
			}
		}
	}
	
	/**
	 * Turns every row caught mid-download, waiting in the queue or mid-unzip into the paused
	 * status, so no row is left in an active state without work behind it. Only the table is
	 * changed; no thread or queue entry is touched.
	 */
	public static void setDownloadToPaused(){
		Context mContext=HaxeAndroidImpl.getContext();
		if(null != mContext){
			GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(mContext);
			Cursor mCursor=mHelper.query();
			while(null != mCursor && mCursor.moveToNext()){
				int mStatus=mCursor.getInt(mCursor.getColumnIndex("download_status"));
				if( GrapeDownloadStatus.DOWNLOAD_DOWNLOADING == mStatus || 
						GrapeDownloadStatus.DOWNLOAD_IN_QUEUE == mStatus || 
						GrapeDownloadStatus.DOWNLOAD_COMPLETE_CHECK_COMPLETE_UNZIPING == mStatus ){
					String mCode=mCursor.getString(mCursor.getColumnIndex("code"));
					ContentValues mValues=new ContentValues();
					mValues.put("download_status",GrapeDownloadStatus.DOWNLOAD_PAUSED);
					updateStatus(mCode,mValues);
				}
				
			}
			if(null != mCursor) mCursor.close();
		}
	}
	
	/**
	 * Deletes rows marked installed whose package is missing from the device's package list.
	 * getInstalledPkg returns an empty list when the package manager or its list is unavailable,
	 * and with an empty list every installed row counts as missing.
	 */
	public static void  removeUninstalledDBRecord(){
		Context mContext=HaxeAndroidImpl.getContext();
		if(null != mContext){
			GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(mContext);
			Cursor mCursor=mHelper.query();
			// The installed list is fetched once before the loop, so each row is checked against
			// the same snapshot.
			List<String > installedList=getInstalledPkg();
			while(null != mCursor && mCursor.moveToNext()){
				int mStatus=mCursor.getInt(mCursor.getColumnIndex("download_status"));
				if(GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION == mStatus){
					String mCode=mCursor.getString(mCursor.getColumnIndex("code"));
					if(null != mCode){
						if( ! isInstalled(installedList,mCode)){
							mHelper.remove("code", new String[]{mCode});
						}
					}
				}
			}
			if(null != mCursor) mCursor.close();
			
		}
	}
	
	/**
	 * Returns true only when the list is non-null and holds a string equal to pkgnm. A null list
	 * counts as "not installed".
	 */
	public static boolean isInstalled(List<String> mList,String pkgnm){
		boolean installed=false;
		if(null != mList && mList.contains(pkgnm)){
			installed=true;
		}
		return installed;
	}
	
	/**
	 * Collects the names of all installed packages, system ones included, unlike
	 * firstStartupUpdateDB. It returns an empty list rather than null whenever the context, the
	 * package manager or its list is null.
	 */
	public static List<String > getInstalledPkg(){
		List<String> mList=new ArrayList<String>();
		Context mContext=HaxeAndroidImpl.getContext();
		if(null == mContext){
			return mList;
		}
		PackageManager pkgmanager=mContext.getPackageManager();
		if(null == pkgmanager){
			return mList;
		}
		List<PackageInfo> pList=pkgmanager.getInstalledPackages(0);
		if(null == pList){
			return mList;
		}
		for(int i=0; i < pList.size() ; i++){
			String pn=pList.get(i).packageName;
			mList.add(pn);
		}
		return mList;
	}
	
	/**
	 * Lists the packages whose activities answer the "ptsdk.action.ORIGINAL_MAIN" intent action. A
	 * package with several such activities appears once for each, and the result is empty when
	 * there is no context.
	 */
	public static ArrayList<String> getPuTaoAppList(){
		ArrayList<String> packageNameList=new ArrayList<String>();
		Intent resolveIntent = new Intent("ptsdk.action.ORIGINAL_MAIN", null);
		Context mContxt=HaxeAndroidImpl.getContext();
		if(null != mContxt){
			List<ResolveInfo> apps=mContxt.getPackageManager().queryIntentActivities(resolveIntent, 0);
			for(ResolveInfo one: apps){
				String code =one.activityInfo.packageName;
				packageNameList.add(code);
			}
		}
		return packageNameList;
	}
	
	/**
	 * Builds the list of installed games: rows whose status is installed, kept only if their code
	 * is in getPuTaoAppList. Rows outside that list are still logged but not returned.
	 */
	public static ArrayList<GrapeRtunInfo> getApps(){
		GrapeHelper.pritLog(TAG+" getApps:");
		ArrayList<String>putaogame=getPuTaoAppList();
		ArrayList<GrapeRtunInfo> mList=new ArrayList<GrapeRtunInfo>();
		GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		Cursor mCusor=mHelper.query("download_status", new String[]{String.valueOf(GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION)});
		while(null != mCusor && mCusor.moveToNext()){
			GrapeRtunInfo rInfo=new GrapeRtunInfo();
			String code=mCusor.getString(mCusor.getColumnIndex("code"));
			int version=mCusor.getInt(mCusor.getColumnIndex("version"));
			rInfo.setCode(code);
			rInfo.setVersion(version);
			if(putaogame.contains(code)){
				mList.add(rInfo);
			}
			GrapeHelper.pritLog(TAG+" getApps code:"+code+"--version---"+version);
		}
		mCusor.close();
		return mList;
	}
	
	/**
	 * Builds one entry for each row that is not installed, carrying code, version, status and a
	 * per-mille percent. While a row is unzipping, the percent comes from GrapeHelper instead of
	 * the sizes.
	 */
	public static ArrayList<GrapeRtunInfo> getDownloads(){
		GrapeHelper.pritLog(TAG+" getDownloads:");
		ArrayList<GrapeRtunInfo> mList=new ArrayList<GrapeRtunInfo>();
		GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		Cursor mCursor=mHelper.queryNotEqual("download_status", new String[]{String.valueOf(GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION)});
		while(null != mCursor && mCursor.moveToNext()){
			GrapeRtunInfo mInfo=new GrapeRtunInfo();
			String code  = mCursor.getString(mCursor.getColumnIndex("code"));
			int version = mCursor.getInt(mCursor.getColumnIndex("version"));
			int currentsize = mCursor.getInt(mCursor.getColumnIndex("downloaded_size"));
			int status  = mCursor.getInt(mCursor.getColumnIndex("download_status"));
			int totalsize = mCursor.getInt(mCursor.getColumnIndex("total_size"));
			int precent;
			if(GrapeDownloadStatus.DOWNLOAD_COMPLETE_CHECK_COMPLETE_UNZIPING == status){
				precent=GrapeHelper.getUnzipPrecent();
			}
			else{
				double dpre=(double)currentsize/(double)totalsize;
				// Per-mille progress, rounded down; for example 250 of 1000 bytes gives 0.25 ×
				// 1000 = 250, and 333 of 1000 bytes gives 333.
				precent=(int)Math.floor(dpre * 1000);
			}
			mInfo.setCode(code);
			mInfo.setVersion(version);
			mInfo.setStatus(status);
			mInfo.setPercent(precent);
			mList.add(mInfo);
		}
		mCursor.close();
		GrapeHelper.pritLog(TAG+" getDownloads end listsize:"+mList.size());
		return mList;
	}
	
	public static ArrayList<GrapeRtunInfo> getApks(){
		GrapeHelper.pritLog(TAG+" getApks:");
		return   GrapeHelper.getApks();
	}
	
	
	/**
	 * Returns "status,percent" for the rows of this code, taken from the last row read, or null
	 * when no row exists. The version argument only matters for the early return below; otherwise
	 * rows of any version are reported.
	 */
	public static String  query(String code, int version){
		GrapeHelper.pritLog(TAG+" queryDownload code:"+code+" ; version :"+version);
		String  mString=null;
		int status;
		int percent;
		int totalsize;
		int currentsize;
		GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		Cursor mCursor=mHelper.query("code", new String[]{code});
		while(null != mCursor && mCursor.moveToNext()){
			int dbversion=mCursor.getInt(mCursor.getColumnIndex("version"));
			status=mCursor.getInt(mCursor.getColumnIndex("download_status"));
			// installed version is older than the requested one
			if(version > dbversion && GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION ==  status){
				ContentValues low_installed_values=new ContentValues();
				low_installed_values.put("download_status",GrapeDownloadStatus.DOWNLOAD_NO_IN_QUEUE_LOW_VERSION);
				updateStatus(code, low_installed_values);
				// This path marks every row of the code as a low installed version and returns a
				// fixed reply at once, without reading the sizes.
				mString="1,1000";
				mCursor.close();
				return mString;
			}
			if(GrapeDownloadStatus.DOWNLOAD_COMPLETE_CHECK_COMPLETE_UNZIPING == status){
				percent=GrapeHelper.getUnzipPrecent();
			}else{
				
				currentsize = mCursor.getInt(mCursor.getColumnIndex("downloaded_size"));
				totalsize = mCursor.getInt(mCursor.getColumnIndex("total_size"));
				// 0/0 is treated as complete (1000) because firStartupUpdateApksToDB stores
				// unpacked archives with both sizes set to 0.
				if( (0 == currentsize) && (0 == totalsize) ){
					percent=1000;
				}
				else{
					double dpre=(double)currentsize/(double)totalsize;
					// For example, 512 of 2048 bytes gives floor(0.25 × 1000) = 250.
					percent=(int)Math.floor(dpre * 1000);
				}
			}
			mString=new StringBuilder().append(status).append(",").append(percent).toString();
		}
		mCursor.close();
		GrapeHelper.pritLog(TAG+" queryDownload end:" +mString);
		return mString;
	}
	
	public static void launch(String code){
		GrapeHelper.pritLog(TAG+" launch code:"+code);
		GrapeHelper.launchGame(code);
		GrapeHelper.pritLog(TAG+" launch end code:"+code);
	}
	
	/**
	 * Creates or replaces the row for a new download. Only the first row for the code is compared:
	 * a stored version lower than info's causes every row for the code to be deleted and replaced
	 * with a fresh row at size 0, while an equal or higher stored version leaves the table
	 * unchanged. download_status is not set in these inserts.
	 */
	public static void dealWithFirstDownoad(GrapeDownloadInfo info){
	
	  	GrapeSqDBHelper mHelper = GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
	  	if(null != mHelper){
	  		Cursor mCursor=mHelper.query("code",new String[]{info.getCode()});
	  		if(null != mCursor && mCursor.moveToNext())
	  		{
	    		int db_vrsion = mCursor.getInt(mCursor.getColumnIndex("version"));
	    		if(db_vrsion < info.getVersion())
	    		{
	    			// Deleting before inserting keeps a single row for the code, so the code-only
	    			// lookups elsewhere see just the new version.
	    			mHelper.remove("code", new String[]{info.getCode()});
	    			ContentValues insert_values= new ContentValues();
	    			insert_values.put("code", info.getCode());
	    			insert_values.put("version", info.getVersion());
	    			insert_values.put("md5", info.getMd5());
	    			insert_values.put("download_path", info.getDownload_url());
	    			insert_values.put("downloaded_size", 0);
	    			insert_values.put("total_size", info.getTotal_size());
	    			insert_values.put("fname", info.getFile_name());
	    			insert_values.put("path",info.getData_path());
	    			insert_values.put("time", System.currentTimeMillis());
	    			mHelper.insert(insert_values);
	    		}
	  		}
	  		else{
	    		ContentValues insert_values= new ContentValues();
	    		insert_values.put("code", info.getCode());
	    		insert_values.put("version", info.getVersion());
	    		insert_values.put("md5", info.getMd5());
	    		insert_values.put("download_path", info.getDownload_url());
	    		insert_values.put("downloaded_size", 0);
	    		insert_values.put("total_size", info.getTotal_size());
	    		insert_values.put("fname", info.getFile_name());
	    		insert_values.put("path",info.getData_path());
	    		insert_values.put("time", System.currentTimeMillis());
	    		mHelper.insert(insert_values);
	  		}
	  		mCursor.close();
	  	}
	}
	
	/**
	 * Queues info for download only if the storage reports more free space than the reserved
	 * amount. Otherwise the row gets the space-error status, the error is reported and the code is
	 * removed from the handler's queue.
	 */
	public static void download(GrapeDownloadInfo info){
		GrapeHelper.pritLog(TAG + " download code:" + info.getCode());
		GrapeHelper.pritLog(TAG + " download download url ---> :" + info.getDownload_url());
		GrapeHelper.buildDefaultPath();
		GrapeDownloadHandler.printQueue();
		// Required space is total_size times GrapeStorageManager.ReserveMultiples, truncated
		// toward zero; for example, 100,000,000 bytes with a multiple of 1.5 needs 150,000,000
		// free.
		long needSpace = (long)((float)info.getTotal_size()*GrapeStorageManager.ReserveMultiples);
		long sdcardFreeSize = GrapeStorageManager.readSDFreeSize();
		// The comparison is strict, so free space exactly equal to the requirement is treated as
		// too little.
		if(needSpace < sdcardFreeSize)
		{
			GrapeDownloadHandler.getDownloadHandler().enqueueDownload(info);
		}else{
			ContentValues  spaceValues = new ContentValues();
			spaceValues.put("download_status", GrapeDownloadStatus.DOWNLOAD_ERROR_SPACEERRER);
			updateStatus(info.getCode(), spaceValues);
			HaxeAndroidImpl.reportDownloadError(info.getCode(), info.getVersion(),GrapeDownloadStatus.DOWNLOAD_ERROR_SPACEERRER);
			GrapeDownloadHandler.getDownloadHandler().dequeueDownload(info.getCode());
		}
	}
	
	/**
	 * When a thread exists for the code, only stopThread is called here and the table is not
	 * touched. Without a thread, the row is set to paused and the code is dequeued. The version
	 * argument is used only by callers, not here.
	 */
	public static void pauseDownload(String code, int version){
		GrapeHelper.pritLog(TAG+" pauseDownload code:"+code);
		GrapeDownloadThread mThread =GrapeDownloadHandler.getDownloadHandler().getDownloadThread(code);
		GrapeHelper.pritLog(TAG+" pauseDownload thread:" + mThread);
		if(null != mThread){
			mThread.stopThread();
		}else{
			ContentValues pausevalues=new ContentValues();
			pausevalues.put("download_status", GrapeDownloadStatus.DOWNLOAD_PAUSED);
			updateStatus(code, pausevalues);
			GrapeDownloadHandler.getDownloadHandler().dequeueDownload(code);
		}
		GrapeHelper.pritLog(TAG+" pauseDownload after stop:" + code);
	} 
	
	/**
	 * Pauses every downloading or queued row through pauseDownload. Any exception ends the loop
	 * and is only logged, and the cursor is closed in finally whether or not the loop finished.
	 */
	public static void exit(){
		GrapeHelper.pritLog(TAG+" exit :");
		Context mContext=HaxeAndroidImpl.getContext();
		Cursor mCursor=null;
		if(null != mContext){
			try{
			GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(mContext);
			if(null != mHelper){
				 mCursor=mHelper.query();
				 while(null != mCursor && mCursor.moveToNext()){
					 String code=mCursor.getString(mCursor.getColumnIndex("code"));
					 int version=mCursor.getInt(mCursor.getColumnIndex("version"));
					 int status=mCursor.getInt(mCursor.getColumnIndex("download_status"));
					 if( GrapeDownloadStatus.DOWNLOAD_DOWNLOADING == status ||
							 GrapeDownloadStatus.DOWNLOAD_IN_QUEUE == status ){
						 pauseDownload(code, version); 
					 }
				 }
			}
			}catch (Exception e) {
				GrapeHelper.pritLog(TAG+" exit face exception e:"+e.getMessage());
			}finally{
				if(null != mCursor){
					mCursor.close();
				}
			}
		}
	}
	
	

	
	/**
	 * Stops the transfer, removes the temporary file for this code and version, then deletes all
	 * rows for the code. The deletion count returned by the helper is only logged.
	 */
	public static void stopDownload(String code,int version){
		GrapeHelper.pritLog(TAG+" stopDownload:"+code);
		pauseDownload(code, version);
		GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		GrapeHelper.removeDownloadTmpFile(code, version);
		int removeid=mHelper.remove("code", new String[]{code});	
		GrapeHelper.pritLog(TAG+" stopDownload end removeid:"+removeid);
	}
	
	/**
	 * Resumes the rows for a code. A row whose sizes already match only needs its archive
	 * unpacked, from the file named by its path column. A row matching the requested version while
	 * the SD card is mounted first has downloaded_size corrected to the real length of path/fname,
	 * then is reread and passed to download.
	 */
	public static void continueDownload(String code,int version)
	{
		
		GrapeHelper.pritLog(TAG + " continueDownload code:"+code);

		GrapeSqDBHelper mHelper = GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		boolean sdcardMounted = GrapeHelper.checkSdCardMounted();
		Cursor cursor1 = mHelper.query("code",new String[]{code});
		GrapeDownloadInfo inforeader = new GrapeDownloadInfo();
		while(null!=cursor1 && cursor1.moveToNext())
		{
			int mVersion = cursor1.getInt(cursor1.getColumnIndex("version"));
			int status = cursor1.getInt(cursor1.getColumnIndex("download_status"));
			int mDownloadedSize = cursor1.getInt(cursor1.getColumnIndex("downloaded_size"));
			int mTotalSize = cursor1.getInt(cursor1.getColumnIndex("total_size"));
			// download already complete: only the unzip step is left
			if(mTotalSize==mDownloadedSize){
				String filename = cursor1.getString(cursor1.getColumnIndex("fname"));
				String datapath = cursor1.getString(cursor1.getColumnIndex("path"));
				File zipFile  = new File(datapath);
				if(zipFile.exists()){
					new GrapeUnzipThread(zipFile,code,mVersion).start();
				}
				continue;
			}
			// Rows with a different version, or any row while the card is unmounted, are skipped
			// without a status change.
			if(version == mVersion && sdcardMounted)
				{
					String filename = cursor1.getString(cursor1.getColumnIndex("fname"));
					String datapath = cursor1.getString(cursor1.getColumnIndex("path"));
					File dfile = new File(datapath + "/" + filename);
					if(dfile.exists())
					{
						long filelength = dfile.length();
						ContentValues mValues = new ContentValues();
						// Using the partial file's real length means a resumed transfer starts
						// from the bytes actually on disk rather than from the last recorded size.
						mValues.put("downloaded_size", filelength);
						GrapeHelper.pritLog(TAG + " real file size is :" + filelength);
						mHelper.update(mValues, "code", new String[]{code});
					}
					mHelper = GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
					Cursor cursor = mHelper.query("code",new String[]{code});
					GrapeHelper.pritLog(TAG + " update real file size ,get cursor is : " + cursor);
					// The row is reread after the update so the GrapeDownloadInfo carries the
					// corrected downloaded_size into download's space check and queue.
					inforeader =new GrapeDownloadInfo.InfoReader(cursor).updateFromDB();
					GrapeHelper.pritLog(TAG + " inforeader.updateFromDB url=:" + inforeader.getDownload_url() + " current_size = " + inforeader.getDownload_size() + " totalsize===" + inforeader.getTotal_size());

					download(inforeader);
					
					cursor.close();
				}
		}
		cursor1.close();
	}

	/**
	 * Retries a failed download or unzip. A row whose unzip failed restarts the unzip thread with
	 * the caller's version. Other rows are resumed through continueDownload when both the network
	 * and the SD card are available. Otherwise the missing resource is recorded and reported, and
	 * the code is dequeued.
	 */
	public static void retryDownload(String code,int version)
	{
		GrapeDownloadHandler.printQueue();
		GrapeHelper.pritLog(TAG+" retryDownload code:"+code+" ; version:"+version);

		GrapeSqDBHelper mHelper = GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		Cursor cursor = mHelper.query("code",new String[]{code});
		while(null!=cursor && cursor.moveToNext())
		{
			int status = cursor.getInt(cursor.getColumnIndex("download_status"));
			if(GrapeDownloadStatus.DOWNLOAD_ERROR_UNZIPEXCEPTION == status){
				String filename = cursor.getString(cursor.getColumnIndex("fname"));
				String datapath = cursor.getString(cursor.getColumnIndex("path"));
				File zipFile  = new File(datapath);
				if(zipFile.exists()){
					new GrapeUnzipThread(zipFile,code,version).start();
				}
				continue;
			}
			if(GrapeHelper.isNetworkAvailable() && GrapeHelper.checkSdCardMounted()){
				// continueDownload runs its own query over all rows of the code, so with several
				// rows this call is made once for each of them.
				continueDownload(code, version);
			}else{
				if(!GrapeHelper.isNetworkAvailable()){
					ContentValues  connectValues = new ContentValues();
					connectValues.put("download_status", GrapeDownloadStatus.DOWNLOAD_ERROR_NETERROR);
					updateStatus(code, connectValues);
					HaxeAndroidImpl.reportDownloadError(code, version,GrapeDownloadStatus.DOWNLOAD_ERROR_NETERROR);
					GrapeDownloadHandler.getDownloadHandler().dequeueDownload(code);
				}
				// Both checks can fire in turn; when the network and the card are both missing,
				// the space-error status is written last and stays on the row.
				if(!GrapeHelper.checkSdCardMounted()){
					ContentValues  spaceValues = new ContentValues();
					spaceValues.put("download_status", GrapeDownloadStatus.DOWNLOAD_ERROR_SPACEERRER);
					updateStatus(code, spaceValues);
					HaxeAndroidImpl.reportDownloadError(code, version,GrapeDownloadStatus.DOWNLOAD_ERROR_SPACEERRER);
					GrapeDownloadHandler.getDownloadHandler().dequeueDownload(code);
				}
			}
		}
		cursor.close();
		
	}
	
	/**
	 * Passes straight through to GrapeHelper.installGame, with log lines around the call.
	 */
	public static void  install(String code, int version){
		GrapeHelper.pritLog(TAG+" install code:"+code);
		GrapeHelper.installGame(code,version);
		GrapeHelper.pritLog(TAG+" install code:"+code +" end");
	}
	
	/**
	 * Passes straight through to GrapeHelper.uninstallGame, with log lines around the call.
	 */
	public static void  uninstall(String code){
		GrapeHelper.pritLog(TAG+" uninstall code:"+code);
		GrapeHelper.uninstallGame(code);
		GrapeHelper.pritLog(TAG+" uninstall code:"+code +" end");
	}
	
	/**
	 * Stops any row still downloading, deletes every row for the code, then calls
	 * GrapeHelper.remove for the code and version. Only the downloading status triggers
	 * stopDownload; queued or paused rows are just deleted.
	 */
	public static void remove(String code, int version){
		GrapeHelper.pritLog(TAG+" remove code "+code+" version "+version);
		GrapeHelper.pritLog(TAG+" remove code:"+code);
		GrapeSqDBHelper mHelper = GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		Cursor cursor = mHelper.query("code",new String[]{code});
		while(null != cursor && cursor.moveToNext())
		{
			int status = cursor.getInt(cursor.getColumnIndex("download_status"));
			GrapeHelper.pritLog(TAG+" remove code:"+code  + " version " + version+ "   ; status" +status );
			if(GrapeDownloadStatus.DOWNLOAD_DOWNLOADING == status){
				GrapeHelper.pritLog(TAG+" remove code:"+code  + " version " + version+ "   ; status" +status );
				stopDownload(code,version);
			}
			mHelper.remove("code", new String[]{code});
		}
		cursor.close();
		GrapeHelper.remove(code,version);
	}

	/**
	 * Shared writer for status changes: applies values to every row whose code matches, whatever
	 * its version.
	 */
	public static  void  updateStatus(String code,ContentValues values){
		GrapeSqDBHelper mHelp=GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		mHelp.update(values,"code",new String[]{code});
	}
	
	/**
	 * Serialises the list as {"mapp":[{"version":v,"code":c},...]}. For an empty list nothing is
	 * written, so no mapp object appears in the result. A JSONException is printed and whatever
	 * was written so far is returned.
	 */
	public static String getJson(ArrayList<GrapeRtunInfo> mList){
		GrapeHelper.pritLog(TAG+" getJson listsize:"+mList.size());
		JSONStringer mjstringer = new JSONStringer();
        try {
        	if(mList.size() > 0){
        		mjstringer.object();
        		mjstringer.key("mapp");
        		mjstringer.array();
        		for(int i=0; i < mList.size(); i++ ){
        			mjstringer.object();
        			mjstringer.key("version").value(mList.get(i).getVersion());
	        		mjstringer.key("code").value(mList.get(i).getCode());
	        		mjstringer.endObject();
        		}
        		mjstringer.endArray();
        		mjstringer.endObject();
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String jstring=mjstringer.toString();
		GrapeHelper.pritLog(TAG+" getJson end:"+jstring);
        return jstring;
	}
	
	/**
	 * Same shape as getJson, with each element also carrying "precent" (per mille) and "status".
	 * An empty list likewise produces no mapp object.
	 */
	public static String getDownloadsJson(ArrayList<GrapeRtunInfo> mList){
		GrapeHelper.pritLog(TAG+" getJson listsize:"+mList.size());
		JSONStringer mjstringer = new JSONStringer();
        try {
        	if(mList.size() > 0){
        		mjstringer.object();
        		mjstringer.key("mapp");
        		mjstringer.array();		
        		for(int i=0; i < mList.size(); i++ ){
        			mjstringer.object();
        			mjstringer.key("precent").value(mList.get(i).getPrecent());
        			mjstringer.key("status").value(mList.get(i).getStatus());
        			mjstringer.key("version").value(mList.get(i).getVersion());
	        		mjstringer.key("code").value(mList.get(i).getCode());
	        		mjstringer.endObject();
        		}
        		mjstringer.endArray();
        		mjstringer.endObject();
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String jstring=mjstringer.toString();
		GrapeHelper.pritLog(TAG+" getJson end:"+jstring);
        return jstring;
	}
	
	/**
	 * Returns the version of the last row read for the code. It returns -1 when there is no row or
	 * no context.
	 */
	public static int getVersionFromDB(String code){
		int mVersion=-1;
		Context mContext=HaxeAndroidImpl.getContext();
		if(null != mContext){
			GrapeSqDBHelper mHelper=GrapeSqDBHelper.getHelper(mContext);
			if(null != mHelper){
				Cursor mCursor=mHelper.query("code",new String[]{code});
				while(null != mCursor && mCursor.moveToNext() ){
					mVersion=mCursor.getInt(mCursor.getColumnIndex("version"));
				}
				mCursor.close();
			}
		}
		return mVersion;
	}
	
}
