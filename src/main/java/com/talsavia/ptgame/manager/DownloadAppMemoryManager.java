/*
 * Caches download items in memory and forwards their progress to listeners through the
 * DownloadService's event dispatcher. updateDownloadAppMemoryList stores the item, calls
 * dispatchEvent, then reports error or success through Report. dispatchEvent throttles sends. It
 * sends when the item differs from the last snapshot, when its status changed, or when more than
 * Constants.SENDMESSAGEINTERVAL has passed. On completion it also broadcasts the APK path.
 * setService must be called first; until then the map is still updated and reports still go out,
 * but nothing is dispatched.
 */
package com.talsavia.ptgame.manager;

import android.content.Intent;

import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.extension.IEventDispatcher;
import com.talsavia.ptgame.impl.DownloadImpl;
import com.talsavia.ptgame.info.DownloadItemInfo;
import com.talsavia.ptgame.service.DownloadService;
import com.talsavia.ptgame.utils.Constants;
import com.talsavia.ptgame.utils.Debug;
import com.talsavia.ptgame.utils.Report;

import java.util.LinkedHashMap;

//下载项的内存缓存
public class DownloadAppMemoryManager {
	private static final String TAG = "DownloadAppMemoryManager";
	
	//数据结构,key:code和version组合    value为DownloadItemInfo
	private static LinkedHashMap<String, DownloadItemInfo> downloadAppMemoryList = new LinkedHashMap<String, DownloadItemInfo>();
	//在内存中缓存DownloadItemInfo实例，用上次转发时的数据与当前数据是否一致来决定是否转发。
	private static DownloadItemInfo mLastDownloadItem = null;
	
	/**
	 * Starts at class load, so the first interval is counted from then.
	 */
	private static long mLastDispatchTime = System.currentTimeMillis();
	private static DownloadService mDownloadService = null;
	
	public static LinkedHashMap<String, DownloadItemInfo> getDownloadAppMemoryList() {
		return downloadAppMemoryList;
	}

	public static void setService(DownloadService service){
		
		mDownloadService = service;
		
	}
	
	//转发下载消息
	private static void dispatchEvent(DownloadItemInfo itemInfo){
		if (mDownloadService == null || itemInfo == null) return;
		IEventDispatcher mDispatcher = mDownloadService.getEventDispatcher();
		if (mDispatcher == null) return;
		Object[] eventData = itemInfo.toHaxeMessage();
		long currentTime = System.currentTimeMillis();
		//当内存中的DownloadItemInfo实例与上次要发送的数据不一样，或者状态不一样，或者超过发送间隔时，立即发送消息
		if(mLastDownloadItem == null 
				|| !mLastDownloadItem.equals(itemInfo) 
				|| mLastDownloadItem.getDownload_status() != itemInfo.getDownload_status() 
				|| ((currentTime - mLastDispatchTime) > Constants.SENDMESSAGEINTERVAL )){

			Debug.d("Dispatch Event in DownloadAppMemoryManager,eventData=" + eventData);
			mDispatcher.dispatchEvent(BaseExtension.EventType.Downloading.getName(), eventData);
			mLastDispatchTime = currentTime;
			
			//下载完成后发送广播
			if (itemInfo.getDownload_status() == Constants.Status.DOWNLOAD_COMPLETE_CHECKING_COMPLETE) {
				// The broadcast carries the APK location in the "path" extra.
				String apkPath = DownloadImpl.getDownloadPath(itemInfo.getPackage_name(), itemInfo.getPackage_version());
				Intent intent = new Intent();
				intent.setAction("com.talsavia.ptgame.receiver.DownloadedReceiver");
				intent.putExtra("path", apkPath);
				mDownloadService.sendBroadcast(intent);
				Debug.d(DownloadAppMemoryManager.class + ":sendBroadcast apkPath="+apkPath);
				mLastDispatchTime = currentTime;
			}
		}
		try {
			// The snapshot is replaced even when nothing was sent, so later comparisons are
			// against the latest item, not the last one sent. If cloning fails, the previous
			// snapshot stays.
			mLastDownloadItem = (DownloadItemInfo) itemInfo.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据包名、版本获取指定DownloadItemInfo实例
	 */
	public static DownloadItemInfo getDownloadAppMemoryInfo(String pkgname,int version){
		
		// Must match the key format used by put in updateDownloadAppMemoryList.
		String key = pkgname + version;
		
		if (downloadAppMemoryList.containsKey(key))
			return downloadAppMemoryList.get(key);
		else 
			return null;
	}

	/**
	 * 从内存缓存中删除指定包名、版本的DownloadItemInfo实例
	 */
	public static void deleteDownloadAppMemoryList(DownloadItemInfo itemInfo){
		
		if (downloadAppMemoryList.containsKey(itemInfo.getPackage_name() + itemInfo.getPackage_version())) {
			downloadAppMemoryList.remove(itemInfo.getPackage_name() + itemInfo.getPackage_version());
		}
	}

	/**
	 * 更新内存缓存中指定包名、版本的DownloadItemInfo实例，
	 * 并发送下载消息
	 */
	public static void updateDownloadAppMemoryList(DownloadItemInfo itemInfo){
		Debug.d("DownloadAppMemoryManager", "updateDownloadAppMemoryList getDownload_status:" + itemInfo.getDownload_status() 	+ " ;getDownloaded_size:" + itemInfo.getDownloaded_size());
		// The item is stored before dispatch, so listeners that read the map see it.
		downloadAppMemoryList.put(itemInfo.getPackage_name() + itemInfo.getPackage_version(), itemInfo);		
		
		int status = itemInfo.getDownload_status();
		
		//转发下载消息
		dispatchEvent(itemInfo);
		
		// Reporting is not throttled: every update with an error or completed status reports
		// again.
		if( Constants.Status.NET_ERROR == status || Constants.Status.FILE_ERROR == status || Constants.Status.SPACE_ERROR == status){// 出错状态，上报错误
			Report.reportDownloadError(itemInfo.getPackage_name(),itemInfo.getPackage_version(), status, itemInfo.getTitle());
		}
		if( Constants.Status.DOWNLOAD_COMPLETE_CHECKING_COMPLETE == status){// 下载完成
			Report.reportDownloadSuccess(itemInfo.getPackage_name(),itemInfo.getPackage_version(),itemInfo.getTitle());
		}
	}
}
