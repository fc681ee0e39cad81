/*
 * Answers storage-space and mounted-path queries and drives the download lifecycle: start, pause,
 * continue, retry, stop and remove. A task's state lives in three places that these methods keep
 * in step: rows in the downloaddb table matched by code, the in-memory list held by
 * DownloadAppMemoryManager, and the queue in DownloadTaskManager. Most action methods return 1
 * when they act and 0 otherwise, while download passes through the value from canEnqueueDownload.
 * New tasks take their save directory from the download_preference key current_download_path.
 */
package com.talsavia.ptgame.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.talsavia.ptgame.db.DownloadSqliteHelper;
import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.info.DownloadItemInfo;
import com.talsavia.ptgame.manager.CommonStorageManager;
import com.talsavia.ptgame.manager.DownloadAppMemoryManager;
import com.talsavia.ptgame.manager.DownloadDBManager;
import com.talsavia.ptgame.manager.DownloadSharePreferanceManager;
import com.talsavia.ptgame.manager.DownloadTaskManager;
import com.talsavia.ptgame.manager.FileManager;
import com.talsavia.ptgame.manager.MountsManager;
import com.talsavia.ptgame.manager.PtStorageManager;
import com.talsavia.ptgame.utils.Constants;
import com.talsavia.ptgame.utils.Debug;
import com.talsavia.ptgame.utils.Report;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class DownloadImpl 
{
	private static final String TAG="DownloadImpl ";
	/**
	 * Free space under /data/data in megabytes, converted by CommonStorageManager.getSizeInMb.
	 */
	public static int getDeviceAvailable() 
	{
	  	long space=CommonStorageManager.readBlockSpaceSize("/data/data");
		int spacemb = CommonStorageManager.getSizeInMb(space);
		Debug.d("getDeviceAvailable() space:" +spacemb + " M");
		return spacemb;
	}
	
	/**
	 * Free space on the sdcard path in megabytes, or 0 when no sdcard is present, so a missing
	 * card and a full card give the same result.
	 */
	public static int getStorageAvailable()
	{
		int spacemb=0;
		if(!CommonStorageManager.isSdcardExist()){
			spacemb=0;
		}else{
		  	long space=CommonStorageManager.readBlockSpaceSize(CommonStorageManager.getSdcardPath());
			spacemb = CommonStorageManager.getSizeInMb(space);
			Debug.d("DownloadImpl getStorageTotal() space:"+spacemb); 
		}
		return spacemb;
	}
	
	/**
	 * Passes CommonStorageManager.getDeviceTotal through unchanged, so the unit is whatever that
	 * method returns.
	 */
	public static int getDeviceTotal() 
	{
		int deviceTotal = CommonStorageManager.getDeviceTotal();
		Debug.d(TAG, " getDeviceTotal() deviceTotal:" + deviceTotal);
		return deviceTotal;
	}

	/**
	 * Total size, not free space, of the sdcard path in megabytes, or 0 without a card; it calls
	 * readBlockSize where getStorageAvailable calls readBlockSpaceSize.
	 */
	public static int getStorageTotal() 
	{
		int spacemb=0;
		if(!CommonStorageManager.isSdcardExist()){
			spacemb=0;
		}else{
		  	long space=CommonStorageManager.readBlockSize(CommonStorageManager.getSdcardPath());
			spacemb = CommonStorageManager.getSizeInMb(space);
			Debug.d("DownloadImpl getStorageTotal() space:"+spacemb);
		}
		return spacemb;
	}
	
	/**
	 * Returns the stored preference as is, with no check that the path is still mounted.
	 */
	public static String getStoragePath() 
	{
		 String  current_path = DownloadSharePreferanceManager.getCurrentDownloadPath();
		Debug.d("DownloadImpl getStoragePath() current_path:" +current_path);
		return current_path;
	}

	/**
	 * Accepts a path only if it is among the currently mounted paths, and rejects the sdcard path
	 * when the card is not present. On success it writes last_modify_download_path, not
	 * current_download_path, which is the key download() reads, so new tasks do not pick up this
	 * path through this call. Returns 1 on success, 0 otherwise.
	 */
	public static int setStoragePath(String path, Context context )
	{
		Debug.d("DownloadImpl  setStoragePath(String path) path :"+path );
		int result = 0;
		ArrayList<String> usbList =MountsManager.getMountedPath(context);
		Debug.d("DownloadImpl  setStoragePath path :"+path +" ; usbList.contains result:"+usbList.contains(path));
		// contains compares with String.equals, so the path must match exactly; for example
		// "/mnt/usb/" does not match "/mnt/usb".
		if(usbList.contains(path)){
			if(CommonStorageManager.getSdcardPath().equals(path)&& !CommonStorageManager.isSdcardExist()){
				result = 0;
			}else{
			DownloadSharePreferanceManager.setStringSharedPreference("download_preference", "last_modify_download_path", path);
			result= 1;
			}
			
		}
		Debug.d("DownloadImpl  setStoragePath(String path) path :"+path +" ;result :"+result);
		return result;
	}

	/**
	 * Builds one row per mounted path, in the order MountsManager returns them. Column 1 holds
	 * free megabytes as text. The current-path test runs first, so a path that is both current and
	 * last modified is flagged 1.
	 */
	public static String[][] getStorages(Context context)
	{
		ArrayList<String> usbList =MountsManager.getMountedPath(context);
		String current_path = DownloadSharePreferanceManager.getStringSharedPreference("download_preference", "current_download_path");
		String lastmodify_downloadpath = DownloadSharePreferanceManager.getStringSharedPreference("download_preference", "last_modify_download_path");
		String[][] rows = new String[usbList.size()][3];//[[path,space,isCurrentPath]] 0 no change   1 current 2 last modify
		for (int i = 0; i < usbList.size(); i++) {
			String path = usbList.get(i);
			rows[i][0] = path;
			// Only the external storage directory is checked for presence; every other mounted
			// path is measured directly.
			if (path.equals(Environment.getExternalStorageDirectory().getPath())){
				if(!CommonStorageManager.isSdcardExist()){
					rows[i][1] = "-1";//-1 not mounted
				}else{//sdcard存在
					rows[i][1] =String.valueOf(CommonStorageManager.getSizeInMb(CommonStorageManager.readBlockSpaceSize(path)));
				}
			}else{
			rows[i][1] = String.valueOf(CommonStorageManager.getSizeInMb(CommonStorageManager.readBlockSpaceSize(path)));
			}
			if(current_path.equals(path)){
				rows[i][2] = String.valueOf(1);//current default
			}else if(lastmodify_downloadpath!=null && lastmodify_downloadpath.equals(path)){//last modify
				rows[i][2] = String.valueOf(2);
			}else{
			  rows[i][2] = String.valueOf(0);//not current default
			}
			
		}
     	Debug.d("DownloadImpl getStorages jstringer:"+rows);
     	return rows;
	}
	
	/**
	 * Keeps the database order, and an empty list gives a zero-length array. Each preallocated
	 * 6-wide row is replaced by the array toHaxeMessage returns, so that method sets the real row
	 * width.
	 */
	public static String[][] getDownloads() 
	{
		List<DownloadItemInfo> appList = DownloadDBManager.getDownloads();
		String[][] rows = new String[appList.size()][6];
		int i=0;
		for (DownloadItemInfo appinfo:appList) {
			rows[i]=appinfo.toHaxeMessage();
			i++;
		}
		Debug.d("DownloadImpl  getDownloads from DB:"+rows);
		return rows;
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}

	/**
	 * Returns null, not an empty array, when nothing is in memory. Rows hold package name, version
	 * and downloaded size in the LinkedHashMap's insertion order. The size is reported only for
	 * status 5 and is 0 for every other status.
	 */
	public static String[][] getDownloadsInMemory() 
	{
		LinkedHashMap<String,DownloadItemInfo> appMemoryList = DownloadAppMemoryManager.getDownloadAppMemoryList();
		String[][] rows =null;
	    if(appMemoryList.size()>0){
	    	rows = new String[appMemoryList.size()][3];
	        int i=0;
	        for (Iterator<String> app_pkg_name_iter = appMemoryList.keySet().iterator(); app_pkg_name_iter.hasNext();) 
	        {
	        	String app_pkg_name = app_pkg_name_iter.next();
	        	DownloadItemInfo downloaditeminfo = appMemoryList.get(app_pkg_name);
	        	int pkg_version = downloaditeminfo.getPackage_version();
	        	rows[i][0] = downloaditeminfo.getPackage_name();
	        	rows[i][1] = String.valueOf(pkg_version);
	        	if(5==downloaditeminfo.getDownload_status()){//downloading
	        		rows[i][2] = String.valueOf(downloaditeminfo.getDownloaded_size());
	        	}else{
	        		rows[i][2] = String.valueOf(0);//current download size;
	        	}
	        	
	        	i++;
	        }
	    }
	   
		Debug.d("DownloadImpl  getDownloads :"+rows);
		return rows;
	}

	/**
	 * Acts only when canEnqueueDownload returns 1; any other value is returned unchanged and
	 * nothing else happens. Otherwise a new item is built, inserted into the database, added to
	 * the memory list, queued and reported, in that order.
	 */
	public static int download(String url, String code, int version,long size,String md5,String title)
	{
		Debug.d("DownloadImpl download url:"+url +" ;code:"+code +" ;version:"+version + " ;size:"+size+" ;md5:"+md5);
		int result = 0;
		result = DownloadTaskManager.getInstance().canEnqueueDownload(code, version);
		if(1==result)//没有下载或者下载队列中没有相同的任务
		{
			DownloadSqliteHelper helper =DownloadSqliteHelper.getInstance(Common.mainContext);
			// The lookup matches code alone, so an existing row for any version of this code sends
			// the call to continueDownload, and the url, size, md5 and title passed in are not
			// used.
			Cursor mCursor = helper.queryEqual("downloaddb", null,"code",new String[]{ code });
		    if(mCursor!=null && mCursor.moveToNext()){
		    	mCursor.close();
		    	continueDownload(code, version);
		    }else{
		    	String mUrl = null;
				String mFileName = null;
				String mSavedPath = null;
				// retryDownload strips this suffix before it calls back in, so a retried url
				// carries one suffix, not several.
				mUrl = url+"?r=1";
				// The temporary name is code, "!!", version, then the extension plus ".tmp". For
				// example, code abc, version 3 and an .apk url give abc!!3.apk.tmp. For a url that
				// ends in neither extension, mFileName stays null.
				if(url.endsWith(".apk")){
					mFileName = code+"!!"+version+".apk"+".tmp";
				}else if(url.endsWith(".ptk")){
					mFileName = code+"!!"+version+".ptk"+".tmp";
				}
				// The directory is fixed into the item and the row here, so later preference
				// changes do not move this task.
				mSavedPath = DownloadSharePreferanceManager.getStringSharedPreference("download_preference", "current_download_path");
			    DownloadItemInfo itemInfo  = new DownloadItemInfo();
				itemInfo.setDownload_url(mUrl);
				itemInfo.setPackage_name(code);
				itemInfo.setPackage_version(version);
				itemInfo.setFile_name(mFileName);
				itemInfo.setTotal_size(size);
				itemInfo.setDownloaded_size(0L);
				itemInfo.setSaved_path(mSavedPath);
				itemInfo.setTime(System.currentTimeMillis());
				itemInfo.setMd5(md5);
				itemInfo.setDownload_status(0);//waiting
				itemInfo.setTitle(title);
				//insert into database
                ContentValues values = new ContentValues();
				// These column names must match the ones continueDownload and retryDownload read
				// back through getColumnIndex.
				values.put("code", itemInfo.getPackage_name());
				values.put("version",itemInfo.getPackage_version());
				values.put("url", itemInfo.getDownload_url());
				values.put("downloaded_size", itemInfo.getDownloaded_size());
				values.put("total_size", itemInfo.getTotal_size());
				values.put("sign",itemInfo.getMd5());
				values.put("save_path",itemInfo.getSaved_path());
				values.put("file_name",itemInfo.getFile_name());
				values.put("status", itemInfo.getDownload_status());
				values.put("time", itemInfo.getTime());
				values.put("title", itemInfo.getTitle());
				DownloadDBManager.insertDownloadItem(values);
				DownloadAppMemoryManager.updateDownloadAppMemoryList(itemInfo);
				DownloadTaskManager.getInstance().enqueueDownload(itemInfo);
				Report.reportSystem("download",itemInfo.getPackage_name(), itemInfo.getPackage_version(), itemInfo.getTitle());

			}
		    // On the resume branch the cursor was closed before continueDownload ran; this check
		    // covers an empty or null result.
		    if(mCursor!=null && !mCursor.isClosed()){
		    	mCursor.close();
		    }
		}
		return result;
	}

	/**
	 * For a queued task it marks the memory entry paused, writes the paused status to the
	 * database, dequeues the task and returns 1. It returns 0 early, changing nothing, when the
	 * memory item cannot be interrupted. For a task not in the queue it marks any row paused,
	 * mirrors that row into memory, still calls dequeueDownload, and returns 0.
	 */
	public static int pauseDownload(String code, int version)
	{
		Debug.d("DownloadImpl  pauseDownload code:"+code +" ; version:"+ version);
		int result = 0;
		DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstance();
		boolean hasDownloadInQueue = downloadTaskManager.hasDownloadInQueue(code, version);
		Debug.d("DownloadImpl  pauseDownload code:"+code +" ; version:"+ version +" ;hasDownloadInQueue :"+hasDownloadInQueue);
		if(downloadTaskManager != null && hasDownloadInQueue){
			Debug.d("DownloadImpl  pauseDownload code:"+code +" ; version:"+ version+" ;hasDownloadInQueue :"+hasDownloadInQueue);
			DownloadItemInfo itemInfo = DownloadAppMemoryManager.getDownloadAppMemoryInfo(code, version);
			// A queued task with no memory entry is left untouched, yet 1 is still returned.
			if(itemInfo!=null){
				if(!itemInfo.canInterrupt()){
				   return result;
				}
				   Debug.d("DownloadImpl  pauseDownload code:"+code +" ; version:"+ version);
				   itemInfo.setDownload_status(Constants.Status.DOWNLOAD_PAUSED);//interrupted
				   DownloadAppMemoryManager.updateDownloadAppMemoryList(itemInfo);
				   // The row is re-read by code alone, so the paused status lands on whichever row
				   // matches that code.
				   DownloadItemInfo DBItemInfo = DownloadItemInfo.updateFromDB(code);
				   if(DBItemInfo!=null){
					   Debug.d("DownloadImpl  pauseDownload code:"+code +" ; version:"+ version+" read iteminfo from db is not null");
					   DBItemInfo.setDownload_status(Constants.Status.DOWNLOAD_PAUSED);
					   DownloadDBManager.updateDownloadItem(DBItemInfo);
				   }else{
					   Debug.d("DownloadImpl  pauseDownload code:"+code +" ; version:"+ version+" read iteminfo from db is null");
					   DownloadDBManager.updateDownloadItem(itemInfo);
				   }
				   downloadTaskManager.dequeueDownload(code, version);//remove from downloadqueue
			}
			result = 1;
		}else{
			Debug.d("DownloadImpl  pauseDownload code:"+code +" ; version:"+ version +" ;hasDownloadInQueue :"+hasDownloadInQueue+ " not in download queue");
			   DownloadItemInfo itemInfo = DownloadItemInfo.updateFromDB(code);
			   if(itemInfo!=null){
				   itemInfo.setDownload_status(Constants.Status.DOWNLOAD_PAUSED);
				   DownloadAppMemoryManager.updateDownloadAppMemoryList(itemInfo);
				   DownloadDBManager.updateDownloadItem(itemInfo);
			   }
			   downloadTaskManager.dequeueDownload(code, version);//remove from downloadqueue
		}
		
		return result;
	}

	/**
	 * Rebuilds the task from the downloaddb row matched by code and queues it again with that
	 * row's url, path, file name, sizes, status and time. Returns 1 when a row exists, 0
	 * otherwise. The version comes from the argument, not the row; title is not read, and the
	 * rebuilt item is not put into the memory list here.
	 */
	public static int continueDownload(String code, int version)
	{
		Debug.d("DownloadImpl  continueDownload code:"+code +" ; version:"+ version);
		int  result = 0;
		DownloadItemInfo itemInfo = DownloadAppMemoryManager.getDownloadAppMemoryInfo(code, version);
		String mSavedPath = DownloadSharePreferanceManager.getStringSharedPreference("download_preference", "current_download_path");
		boolean isFilecanWrite = FileManager.isFilecanWrite(mSavedPath);
		Debug.d("DownloadImpl  continueDownload itemInfo="+itemInfo);
		
		Debug.d("DownloadImpl  continueDownload itemInfo=null ? "+itemInfo);
		DownloadSqliteHelper helper =DownloadSqliteHelper.getInstance(Common.mainContext);
		Cursor mCursor = helper.queryEqual("downloaddb", null,"code",new String[]{ code });
		 if(mCursor!=null && mCursor.moveToNext()){
			   DownloadItemInfo itemInfo1 = new DownloadItemInfo();
			   itemInfo1.setPackage_name(code);
			   itemInfo1.setPackage_version(version);
			   String downloadurl = mCursor.getString(mCursor.getColumnIndex("url"));
			   String savedPath = mCursor.getString(mCursor.getColumnIndex("save_path"));
			   String fileName = mCursor.getString(mCursor.getColumnIndex("file_name"));
			   String sign = mCursor.getString(mCursor.getColumnIndex("sign"));
			   int status = mCursor.getInt(mCursor.getColumnIndex("status"));
			   long time = mCursor.getLong(mCursor.getColumnIndex("time"));
			   long totalSize = mCursor.getLong(mCursor.getColumnIndex("total_size"));
			   long downloadedSizeInDB= mCursor.getLong(mCursor.getColumnIndex("downloaded_size"));
			   long currentSize  = FileManager.getFileSize(savedPath+File.separator+fileName);
			   Debug.d("DownloadImpl  continueDownload ;downloadurl:"+downloadurl +" ;savedPath:"+savedPath +" ;fileName:"+fileName +" ;status:"+ status +" ;time:"+ time +" ;totalSize: "+totalSize +" ;downloadedSizeInDB:"+downloadedSizeInDB);
			   // The cursor is closed once the columns are read, so the check after the branch
			   // finds it closed and does nothing.
			   if(mCursor!=null && !mCursor.isClosed()){
		    	   mCursor.close();
			   }
			   itemInfo1.setFile_name(fileName);
			   itemInfo1.setSaved_path(savedPath);
			   itemInfo1.setMd5(sign);
			   itemInfo1.setDownload_url(downloadurl);
			   // Progress resumes from the size recorded in the database, not from the file length
			   // on disk.
			   itemInfo1.setDownloaded_size(downloadedSizeInDB);
			   itemInfo1.setTotal_size(totalSize);
			   itemInfo1.setDownload_status(status);
			   itemInfo1.setTime(time);
				ContentValues values = new ContentValues();
				values.put("code", itemInfo1.getPackage_name());
				values.put("version",itemInfo1.getPackage_version());
				values.put("url", itemInfo1.getDownload_url());
				values.put("downloaded_size", itemInfo1.getDownloaded_size());
				values.put("total_size", itemInfo1.getTotal_size());
				values.put("sign",itemInfo1.getMd5());
			    values.put("save_path",itemInfo1.getSaved_path());
			    values.put("file_name",itemInfo1.getFile_name());
			    values.put("status", itemInfo1.getDownload_status());
			    values.put("time", itemInfo1.getTime());
				DownloadTaskManager.getInstance().enqueueDownload(itemInfo1);
				result =1 ;
		 }
		 if(mCursor!=null && !mCursor.isClosed()){
			 mCursor.close();
		 }
		 
		return result;
	}

	/**
	 * Finds the downloaddb row by code and picks a path by its status. CHECK_ERROR is treated as a
	 * bad file: the file and the row are deleted and download() starts again from zero with the
	 * row's url, size, md5 and title. Any other status resumes through continueDownload. Returns 0
	 * when no row exists.
	 */
	public static int retryDownload(String code, int version) 
	{
		Debug.d(TAG +" retryDownload code:"+code +" ; version:"+ version); 
		int result = 0;
		String mSavedPath = DownloadSharePreferanceManager.getStringSharedPreference("download_preference", "current_download_path");
		boolean isFilecanWrite = FileManager.isFilecanWrite(mSavedPath);
		DownloadSqliteHelper helper =DownloadSqliteHelper.getInstance(Common.mainContext);
		Cursor mCursor = helper.queryEqual("downloaddb", null,"code",new String[]{ code });
		Debug.d(TAG +" retryDownload code:"+code +" ; version:"+ version+"  cursor >>>>>>>>>>>>>>" +mCursor);
		if(mCursor!=null && mCursor.moveToNext()){
			int status = mCursor.getInt(mCursor.getColumnIndex("status"));
			String downloadurl = mCursor.getString(mCursor.getColumnIndex("url"));
			long totalsize = mCursor.getLong(mCursor.getColumnIndex("total_size"));
			String md5 = mCursor.getString(mCursor.getColumnIndex("sign"));
			String title = mCursor.getString(mCursor.getColumnIndex("title"));
			String downloadsave_path = mCursor.getString(mCursor.getColumnIndex("save_path"));
		    String file_name = mCursor.getString(mCursor.getColumnIndex("file_name"));
		    if(mCursor!=null && !mCursor.isClosed()){
		    	mCursor.close();
		    }
			if(Constants.Status.CHECK_ERROR == status){//md5 check failed
				Debug.d(TAG +" retryDownload code:"+code +" ; version:"+ version+" retry reason is check md5 error");
				PtStorageManager.deleteDownloadFileByPath(downloadsave_path,file_name);
				// The row has to be gone before download() runs; otherwise download() would find
				// it by code and resume instead of starting fresh.
				helper.delete("downloaddb", "code", new String[]{code});
				// Only one of the three suffixes is stripped, and download() appends ?r=1 again.
				// For example, a.apk?r=2 becomes a.apk and is stored as a.apk?r=1.
				if(downloadurl.contains("?r=1")){
					downloadurl = downloadurl.replace("?r=1", "");
				}else if(downloadurl.contains("?r=2")){
				    downloadurl = downloadurl.replace("?r=2", "");
				}else if(downloadurl.contains("?r=3")){
					downloadurl = downloadurl.replace("?r=3", "");
				}
				result = download(downloadurl, code, version, totalsize, md5,title);
			}else{
				Debug.d(TAG +" retryDownload code:"+code +" ; version:"+ version+" retry reason is download error(no complete)");
				result = continueDownload(code, version);
			}
		}else{
			Debug.d(TAG +" retryDownload code:"+code +" ; version:"+ version+"  cursor "+mCursor);
			if(mCursor!=null && !mCursor.isClosed()){
			    mCursor.close();
		    }
		}
		return result;
	}

	/**
	 * Cancels a task and drops its memory entry and database row, but leaves the file on disk,
	 * unlike removeDownload. Returns 1 whenever the task manager instance is non-null, whether or
	 * not the task existed. pauseDownload writes a paused row first, so the row delete has to stay
	 * last.
	 */
	public static int stopDownload(String code, int version) 
	{
		Debug.d(TAG +" stopDownload code:"+code +" ; version:"+ version); 
		int result = 0;
		DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstance();
		LinkedHashMap<String, DownloadItemInfo> taskLIst = downloadTaskManager.getDownloadQueue();
		// Queue keys join code and version, e.g. "abc" and 3 give "abc3". A task outside the
		// queue, a paused one for example, is found in memory.
		DownloadItemInfo itemInfo = taskLIst.get(code + version);
		if(itemInfo==null){
			itemInfo = DownloadAppMemoryManager.getDownloadAppMemoryInfo(code, version);
		}
		// A running task is paused, and any other is dequeued, before its memory entry is removed.
		// The DB row is deleted in every case.
		if(downloadTaskManager != null){
			  if(downloadTaskManager.isCurrentThreadIsRunning(code, version)){
				   pauseDownload(code, version);
			  }else{
				   downloadTaskManager.dequeueDownload(code, version);
			  }
			  if(itemInfo!=null){
			     DownloadAppMemoryManager.deleteDownloadAppMemoryList(itemInfo);
			  }
			  result = 1;
		}
		DownloadDBManager.deleteDownloadItem(code, version);
		return result;
	}

	/**
	 * Dequeues the task if it is queued, finds the file location from the memory item or else from
	 * downloaddb, then deletes the file and the row. Returns 1 only when the database delete gives
	 * a nonzero result, so a task that exists only in memory returns 0 even though its file was
	 * deleted.
	 */
	public static int removeDownload(String code, int version) 
	{
		Debug.d(TAG +" removeDownload code:"+code +" ; version:"+ version);
		int result = 0;
		String savedPath = null;
		String fileName = null;
		DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstance();
		if(downloadTaskManager != null){
			boolean hasDownloadInQueue = downloadTaskManager.hasDownloadInQueue(code, version);
			if(hasDownloadInQueue){
				   downloadTaskManager.dequeueDownload(code, version);
			}
		}
		
		DownloadItemInfo itemInfo = DownloadAppMemoryManager.getDownloadAppMemoryInfo(code, version);
		
		if(itemInfo!=null){
		    savedPath = itemInfo.getSaved_path();
		    fileName = itemInfo.getFile_name();
			DownloadAppMemoryManager.deleteDownloadAppMemoryList(itemInfo);
		}else{//不在内存中时从数据库读取
			DownloadSqliteHelper mhelp = DownloadSqliteHelper.getInstance(Common.mainContext);
			if(mhelp != null ){
			 Cursor mCursor = mhelp.queryEqual("downloaddb", null,"code",new String[]{ code });
			 // If several rows share this code, the path and file name come from the last one
			 // read.
			 while(mCursor!=null&&mCursor.moveToNext()){
				 savedPath = mCursor.getString(mCursor.getColumnIndex("save_path"));
			     fileName = mCursor.getString(mCursor.getColumnIndex("file_name"));
			 }
			 if(mCursor!=null && !mCursor.isClosed()){
			    	mCursor.close();
			 }
			}
		}
		// This also runs when neither source gave a location, and then both arguments are null.
		PtStorageManager.deleteDownloadFileByPath(savedPath,fileName);
		int removeResult=DownloadDBManager.deleteDownloadItem(code, version);
		Debug.d(TAG +" removeDownload code:"+code +" ; version:"+ version + " ; removeResult:"+removeResult);
		if(removeResult!=0){
		  result = 1;
		}
		return result;
	}

	/**
	 * Looks up the stored path for this code and version through DownloadDBManager.
	 */
	public static String getDownloadPath(String code, int ver) 
	{
		return DownloadDBManager.getDownloadPath(code,ver);
	}

}
