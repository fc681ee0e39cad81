/*
 * Runs a download queue with one slot. enqueueDownload adds an entry keyed by code, marks its row
 * as queued and calls startDownload, which starts a thread for the first queued code not already
 * running while fewer than one download is in progress. dequeueDownload removes the code from both
 * maps, interrupts its thread and calls startDownload again so the next code can begin. Both maps
 * are static and are changed only inside synchronized methods of the single instance returned by
 * getDownloadHandler.
 */
package com.talsavia.ptgame.downloaddb;

import android.content.ContentValues;

import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.downloadutil.GrapeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class GrapeDownloadHandler {
	private static final String TAG = "GrapeDownloadHandler";
	/**
	 * The insertion order of this map decides which code startDownload picks next. A code appears
	 * once, however often it is enqueued.
	 */
	private static LinkedHashMap<String, GrapeDownloadInfo> mDownloadQueue = new LinkedHashMap<String, GrapeDownloadInfo>();
	/**
	 * Holds the codes whose thread has started. Its size is what the concurrency limit is checked
	 * against.
	 */
	private static HashMap<String, GrapeDownloadThread> mDownloadsInProgress = new HashMap<String, GrapeDownloadThread>();
	
	private static final int mMaxConcurrentDownloadsAllowed = 1;
	
	private static final GrapeDownloadHandler mDownloadHandler = new GrapeDownloadHandler();
   

    public static void printQueue(){
    	GrapeHelper.pritLog(TAG + ":  printQueue :");	
     	Iterator<String> keys = mDownloadQueue.keySet().iterator();
    	while(keys.hasNext()){
    		String code = keys.next();
    		GrapeHelper.pritLog(TAG + ":  printQueue mDownloadQueue code:" + code);	
    	}
    	
    	int size = mDownloadsInProgress.size();
    	Set<String> mprogress = mDownloadsInProgress.keySet();
    	 Iterator<String> processkeys = mprogress.iterator();    	
    	while(processkeys.hasNext()){
    		String processcode = processkeys.next();
    		GrapeHelper.pritLog(TAG + ":  mDownloadsInProgress code:" + processcode);	
    	}
		GrapeHelper.pritLog(TAG + ":  printQueue mDownloadsInProgress size:" + size);		
    }
    
    /**
     * A running download stays in mDownloadQueue until dequeueDownload, so this returns false both
     * while a download runs and while one waits.
     */
    public static boolean isDownloadQueueEmpty(){
    	GrapeHelper.pritLog(TAG+ ":isDownloadQueueEmpty :");			
    	return mDownloadQueue.isEmpty();
    }

	public static GrapeDownloadHandler getDownloadHandler() {
       	GrapeHelper.pritLog(TAG+ ":  getDownloadHandler :");			
		return mDownloadHandler;		
	}
	
	public synchronized void enqueueDownload( GrapeDownloadInfo mInfo ){
		
		GrapeHelper.pritLog(TAG+ ":  enqueueDownload code :" + mInfo.getCode());			
		// A duplicate code keeps its first entry and status. startDownload is still called, so a
		// stalled queue gets another chance to start.
		if ( !mDownloadQueue.containsKey(mInfo.getCode())){
			GrapeHelper.pritLog(TAG+ ":  enqueueDownload code :" + mInfo.getCode() + " do not in download queue");		
			mDownloadQueue.put(mInfo.getCode(), mInfo );	
			
			ContentValues statusval = new ContentValues();
			statusval.put(GrapeDBMetadata.COLUMN_DOWNLOAD_STATUS, GrapeDownloadStatus.DOWNLOAD_IN_QUEUE);
			GrapeDownloadControl.updateStatus(mInfo.getCode(), statusval);			
		}	
		
		startDownload();
	}
	
	public synchronized void dequeueDownload( String code  ){
		GrapeHelper.pritLog(TAG+ ":  dequeueDownload code :" + code);	
		if ( mDownloadQueue.containsKey(code)){
			mDownloadQueue.remove(code);
			
		}
		
		// The thread is fetched before its map entry is removed, so it can still be interrupted
		// afterwards.
		GrapeDownloadThread thread = getDownloadThread(code);
		if ( mDownloadsInProgress.containsKey(code)){
			mDownloadsInProgress.remove(code);
			
		}

		if ( null != thread ){
		    thread.interrupt();
		}
				
		startDownload();
	}
	
	public synchronized void startDownload (  ){
		GrapeHelper.pritThreadLog("GrapeDownloadHandler startDownload");
		GrapeHelper.pritLog(TAG+ ":  startDownload  :");	
    	Iterator<String> keys = mDownloadQueue.keySet().iterator();
    	ArrayList<String> ids = new ArrayList<String>();
    	// Example: with one code running, size 1 is not below 1 and nothing starts. With none
    	// running, the first code not in progress is started; a null thread is not recorded, so
    	// the loop moves on to the next code.
    	while(mDownloadsInProgress.size()< mMaxConcurrentDownloadsAllowed && keys.hasNext()){
    		String code = keys.next();
 
    		if ( !mDownloadsInProgress.containsKey(code)){
        		GrapeHelper.pritLog(TAG+ ":  startDownload  code is not in downloadprogress code is  :" + code);	

        		GrapeDownloadInfo mInfo = mDownloadQueue.get(code);
        	    GrapeDownloadThread mThread = (GrapeDownloadThread)mInfo.startDownloadThread(mInfo); 
  				ids.add(code);
    			if (null != mThread) mDownloadsInProgress.put(code, mThread);
    		}	
     	}
    	
  		// This branch is reached once every queued code has been visited, including at once when
  		// the queue is empty. Each database row still marked DOWNLOAD_IN_QUEUE is then passed to
  		// HaxeAndroidImpl.retryDownload with its code and version.
  		if ( !keys.hasNext() ){
  			ArrayList<GrapeRtunInfo>  mlist = GrapeDownloadControl.getDownloads();
	    		if ( null != mlist && mlist.size() > 0){
	    			for ( int i = 0;i < mlist.size(); i++ ){
		    			GrapeRtunInfo mInfo = mlist.get(i);
		    			int mStatus = mInfo.getStatus();
		    			String  mCode = mInfo.getCode();
		    			int version = mInfo.getVersion();
			    		if ( GrapeDownloadStatus.DOWNLOAD_IN_QUEUE == mStatus){
			    		    HaxeAndroidImpl.retryDownload(mCode, version);
			    		}
		    		}	
		    		return;
	    		}
			}
	}
	
	public synchronized GrapeDownloadThread getDownloadThread ( String code ){
		return mDownloadsInProgress.get(code);
	}
	
	/**
	 * True while the code is either waiting or running.
	 */
	public synchronized boolean hasDownloadInQueue( String code){
		if ( mDownloadQueue.containsKey(code) || mDownloadsInProgress.containsKey(code) ){
		    return true;
		}
		
		return false;
	}
  
}
