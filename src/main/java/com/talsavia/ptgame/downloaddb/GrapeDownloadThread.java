/*
 * Downloads one queued file over HTTP on a background thread, resuming from the byte count stored
 * in its GrapeDownloadInfo, and moves that item's database status from downloading to an error, a
 * pause or completion. run() first retries the request until any response arrives, then retries
 * with rewritten r= URL variants until the server answers 206. It then opens the target file,
 * seeks to the resume offset and streams chunks into it, saving the growing size after each chunk.
 * A volatile flag, set by stopThread() from another thread, is checked between chunks to pause the
 * transfer. When the full size is reached the file is MD5-checked and then either renamed to an
 * apk and installed, or renamed to a zip and unpacked. Each failure path writes a status and
 * dequeues the item.
 */
package com.talsavia.ptgame.downloaddb;

import android.content.ContentValues;
import android.os.Environment;

import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.downloadutil.GrapeHelper;
import com.talsavia.ptgame.downloadutil.MD5checksum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * One instance handles a single download: run() reads its inputs from mInfo and writes progress
 * back into it as well as into the database.
 */
public class GrapeDownloadThread extends Thread {
	private final static String TAG = "GrapeDownloadThread";
	/**
	 * Shared progress record: the copy loop advances its download_size, the status retry rewrites
	 * its download URL, and the ptk branch replaces its file name and data path.
	 */
	private GrapeDownloadInfo mInfo;
	/**
	 * Set by stopThread() from another thread and volatile so the copy loop on this thread sees
	 * the change; it is never reset to false.
	 */
	private volatile boolean stopThread = false;
	/**
	 * Attempt cap for every retry loop in this class; it is static and not final, so a change
	 * applies to all download threads.
	 */
	private static int retry_max_time = 6;
	/**
	 * Pause in milliseconds before later retries; a loop that sleeps on five passes can wait 25
	 * seconds in total.
	 */
	private static int retry_sleep_time = 5000;
	
	/**
	 * Only stores the info record; no network or file work happens until start() runs run() on the
	 * new thread.
	 */
	public GrapeDownloadThread(GrapeDownloadInfo mInfo) {
		GrapeHelper.pritLog(TAG + ":  GrapeDownloadThread construct :");
		this.mInfo = mInfo;
	}
	
	@Override
	public long getId() {
		return super.getId();
	}
	
	/**
	 * Plain delegation; readAndWriteFromInputstream calls it on this thread when it detects a
	 * pause.
	 */
	@Override
	public void interrupt() {
		super.interrupt();
	}
	
	/**
	 * Only raises the flag: the copy loop checks it after its next successful chunk write, so a
	 * pause takes effect at a chunk boundary, and a read blocked on the network can delay it up to
	 * the 30 second socket timeout.
	 */
	public void stopThread(){
		GrapeHelper.pritLog(TAG + ":  stopThread call :");
		GrapeHelper.pritRetryLog(TAG+" stop download thread ,current thread id :"+this.getId());
		this.stopThread = true;	
	}
	
	/**
	 * Works as a chain of stages, each retried on its own counter; the first stage that gives up
	 * writes a status, and each later stage runs only inside the success branch of the one before.
	 */
	@Override
	public void run() {
		// Does nothing here, since this subclass passes no Runnable to Thread.
		super.run();
		GrapeHelper.pritThreadLog(TAG+" start download thread code is:"+mInfo.getCode());
		// Marks the item as downloading before any network work, so the status is set even if the
		// request then fails.
		ContentValues values = new ContentValues();
		values.put("download_status",GrapeDownloadStatus.DOWNLOAD_DOWNLOADING);
		GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
        GrapeHelper.pritThreadLog(TAG+" already update db status code is:"+mInfo.getCode());
        // Lowers this thread's scheduling priority so the transfer competes less with foreground
        // work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		GrapeHelper.pritLog(TAG + ":  GrapeDownloadThread run --------------------:");
		HttpClient httpclient = getHttpClient();
		String dwnldUrl = mInfo.getDownload_url();
		// The stored byte count is both the Range start and, further down, the file offset to seek
		// to, so resumed bytes land at the same positions they have on the server.
		int current_size = mInfo.getDownload_size();
		int total_size = mInfo.getTotal_size();
		HttpGet httpGet = new HttpGet(dwnldUrl);
		GrapeHelper.pritLog(TAG + " url:" + dwnldUrl + " ; current_size :"+ current_size + " ; total_size :" + total_size);
		// For example download_size 1000 and total_size 5000 give "bytes=1000-5000"; a server that
		// honours the range replies 206 Partial Content, which the status loop below waits for.
		httpGet.addHeader("Range", "bytes="+ current_size + "-" + total_size);
		HttpResponse response = null;
		int requesttrytime = 0;
		// Only a null response, meaning getResponse caught an exception, keeps this loop going;
		// any HTTP status, even an error code, ends it. Pass 0 requests at once and passes 1 to 5
		// sleep 5 seconds first, so up to six requests and 25 seconds of waiting.
		while(null == response && requesttrytime < retry_max_time ){
		    GrapeHelper.pritThreadLog(TAG+" in retry begin requesttrytime :"+requesttrytime );
			GrapeHelper.pritLog(TAG + ": in retry begin requesttrytime :"+requesttrytime );
			GrapeHelper.pritRetryLog(TAG + " before to get response retrytime:"+requesttrytime);
			if (requesttrytime < 1) {
				response = getResponse(httpclient,httpGet);
			}
			
			if (requesttrytime >= 1 && requesttrytime < retry_max_time) {
				try {
					Thread.sleep(retry_sleep_time);
					GrapeHelper.pritLog(TAG + ": thread sleep :");
					GrapeHelper.pritRetryLog(TAG + " sleep retry thread(getresponse) retrytime:"+requesttrytime);
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged and the request still goes out.
					e.printStackTrace();
				}
				response = getResponse(httpclient,httpGet);
			}
			GrapeHelper.pritLog(TAG + ": inretry begin end requesttrytime :"+requesttrytime );
			requesttrytime++;
			GrapeHelper.pritRetryLog(TAG + " after retry getresponse ; retrytime:"+requesttrytime);
		}
		 GrapeHelper.pritRetryLog(TAG + " "+" retry getresponse end ; retrytime:"+requesttrytime);
		
		// No response after all attempts: the item is marked as a network error, reported, and
		// dequeued; nothing is written to disk.
		if(null == response){
			GrapeHelper.pritThreadLog(TAG+" after try to download and response is still null,retrytime is :"+requesttrytime );
			GrapeHelper.pritLog(TAG + ": after try to download and response is still null,retrytime is :"+requesttrytime );
			values = new ContentValues();
			values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_NETERROR);
			GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
			HaxeAndroidImpl.reportDownloadError(this.mInfo.getCode(), this.mInfo.getVersion(),GrapeDownloadStatus.DOWNLOAD_ERROR_NETERROR);
			GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
			 GrapeHelper.pritRetryLog(TAG + " "+" after retry getresponse is still null ");
			}else{
			    GrapeHelper.pritRetryLog(TAG + " "+" after retry getresponse is not null ");
			    GrapeHelper.pritLog(TAG + ":  GrapeDownloadThread run ---------response----------:"+response);
			    // Response is non-null on this branch, which getResponseStatusCode needs.
			    int status = getResponseStatusCode(response);
			    GrapeHelper.pritThreadLog(TAG+" getResponseStatusCode status: "+status);
			    GrapeHelper.pritRetryLog(TAG + " "+" after getResponseStatusCode status:"+status);
			    
			    // retry with the next url variant (r=1 -> r=2 -> r=3) until a partial content response arrives
			    int requestTry = 0;
			    // Any code other than 206, including 200, counts as a miss; a failed request
			    // counts as status -1 and still uses up a pass, so at most six more requests are
			    // made.
			    while (HttpStatus.SC_PARTIAL_CONTENT != status && requestTry < retry_max_time) {
			    	GrapeHelper.pritRetryLog(TAG + " "+" retry to  getResponseStatusCode" +" requestTry:"+requestTry+" ;status:"+status+" ;  url :"+mInfo.getDownload_url());
			    	GrapeHelper.pritRetryLog(TAG + " "+" retry to  getResponseStatusCode" +" requestTry:"+requestTry+" ;status:"+status);
			    	GrapeHelper.pritThreadLog(TAG + " retry to  getResponseStatusCode" +" requestTry:"+requestTry+" ;status:"+status);
					// Pass 0 rewrites r=1 to r=2 only when the saved URL ends with r=1; otherwise
					// dwnldUrl keeps its earlier value and the same address is requested again.
					if (requestTry < 1 ) {
						String savedUrl =  mInfo.getDownload_url();
						if (savedUrl.endsWith("r=1")) {
							dwnldUrl = savedUrl.replace("r=1", "r=2");
						}
						// The chosen URL goes into mInfo and, as download_path, into the database,
						// so the database holds the variant last tried.
						this.mInfo.setDownload_url(dwnldUrl);
						httpGet = new HttpGet(dwnldUrl);
						// The Range end is read from mInfo again, while the start stays at the
						// offset captured before any bytes were written.
						httpGet.addHeader("Range", "bytes="+ current_size + "-" +this.mInfo.getTotal_size());
						GrapeHelper.pritRetryLog(TAG + " "+" current_size :"+current_size+" ;info.currentsize:"+mInfo.getDownload_size()+" ; totalsize :"+total_size+" ; db totoal :"+this.mInfo.getTotal_size());
						values = new ContentValues();
						values.put("download_path",this.mInfo.getDownload_url());
	                	GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
						GrapeHelper.pritRetryLog(TAG + " "+" savedUrl : "+savedUrl+" ; requestTry: "+requestTry+" ;status:"+status);
						response = getResponse(httpclient,httpGet);
						// A null response maps to -1, so the loop keeps retrying without
						// dereferencing it.
						status = null != response ? response.getStatusLine().getStatusCode() : -1;
						GrapeHelper.pritRetryLog(TAG + " "+" retry to  getResponseStatusCode" +" requestTry:"+requestTry+" ;status:"+status+" ; new url :"+this.mInfo.getDownload_url());
					}
					
					// Passes 1 to 5 switch r=2 to r=3 when the URL ends with r=2; once it ends
					// with r=3 the same URL is simply requested again.
					if (requestTry >= 1 && requestTry <= retry_max_time ) {
						String savedUrl =  mInfo.getDownload_url();
						if (savedUrl.endsWith("r=2")) {
							dwnldUrl = savedUrl.replace("r=2", "r=3");
						}
						this.mInfo.setDownload_url(dwnldUrl);
						httpGet = new HttpGet(dwnldUrl);
						httpGet.addHeader("Range", "bytes="+ current_size + "-" +this.mInfo.getTotal_size());
						values = new ContentValues();
						values.put("download_path",this.mInfo.getDownload_url());
	                	GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
						try {
							GrapeHelper.pritRetryLog(TAG + " "+" sleep retry thread then to  getResponseStatusCode requestTry " +requestTry+" ;status:"+status);
							// Passes 1 and 2 request at once; from pass 3 on, each request waits 5
							// seconds first.
							if (requestTry > 2) {
								Thread.sleep(retry_sleep_time);
							}
							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						response = getResponse(httpclient,httpGet);
						status = null != response ? response.getStatusLine().getStatusCode() : -1;
						GrapeHelper.pritRetryLog(TAG + " "+" retry to  getResponseStatusCode" +" requestTry:"+requestTry+" ;status:"+status+" ; new url :"+this.mInfo.getDownload_url());
					}
					requestTry ++;
				} 
			  
			    
			    
			    GrapeHelper.pritRetryLog(TAG + " "+" after retry to  getResponseStatusCode end requestTry times : "+requestTry+" ;status:"+status);
				// Reached after a 206 or after the passes ran out; -1 or any other code falls to
				// the network error branch at the end.
				if (HttpStatus.SC_PARTIAL_CONTENT == status &&  null != response) {		
					GrapeHelper.pritLog(TAG + ": after retry request download url statuscode :"+status);
					InputStream inputstream = getResponseContent(response);
					// The status test repeats the outer one; what is new here is the stream, which
					// is null when getResponseContent caught an exception.
					if (HttpStatus.SC_PARTIAL_CONTENT == status && null != inputstream) {
						GrapeHelper.pritThreadLog(TAG+" HttpStatus.SC_PARTIAL_CONTENT == status && null != inputstream");
						boolean createDownloadFile = false;
						// Target path is data path, separator and file name, e.g. /sdcard/ptgame
						// and x.apk.tmp give /sdcard/ptgame/x.apk.tmp.
						File dfile = new File(mInfo.getData_path() + File.separator + mInfo.getFile_name());
						GrapeHelper.pritLog(TAG +" the file ready to download is :"+dfile.getPath());
						// An existing file is kept as it is so its earlier bytes survive a resume;
						// a missing file gets one create attempt plus up to six immediate retries
						// with no sleep.
						if (!GrapeStorageManager.checkFileExist(mInfo.getData_path(), File.separator+ mInfo.getFile_name())) {
							int retrycreatefile = 0;
							createDownloadFile = GrapeStorageManager.createDownloadFile(mInfo.getData_path(), File.separator +mInfo.getFile_name());
							while (false == createDownloadFile && retrycreatefile < retry_max_time ) {
								createDownloadFile = GrapeStorageManager.createDownloadFile(mInfo.getData_path(), File.separator +mInfo.getFile_name());
								retrycreatefile++;
							}
							
							// File could not be created: FILE_READ status, error report, dequeue,
							// and run() returns.
							if (!createDownloadFile) {
								values = new ContentValues();
								values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
								GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
								HaxeAndroidImpl.reportDownloadError(this.mInfo.getCode(), this.mInfo.getVersion(),GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
								GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
								return;
							}
							
						} 
						GrapeHelper.pritLog(TAG + ":  GrapeDownloadThread run ---------before -----getRamdomAccessFile------:");
						// The first open attempt is here and the loop adds up to six more, the
						// last five each after a 5 second sleep.
						RandomAccessFile randomfile = getRamdomAccessFile(dfile);
						int retry_getrandom_file = 0;
						while(null == randomfile && retry_getrandom_file < retry_max_time ){
							GrapeHelper.pritLog(TAG + ": getRamdomAccessFile failed randomfile :"+randomfile);
							if (retry_getrandom_file < 1) {
								randomfile = getRamdomAccessFile(dfile);	
							}
							if (retry_getrandom_file >= 1 && retry_getrandom_file <= retry_max_time) {
								try {
									Thread.sleep(retry_sleep_time);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								randomfile = getRamdomAccessFile(dfile);	
							}
							
							retry_getrandom_file++;
							GrapeHelper.pritLog(TAG + ": getRamdomAccessFile in while try times  retry_getrandom_file:"+retry_getrandom_file);
							}
						
						// Failure to open is stored as FILE_READ and dequeued; unlike the create
						// failure above, no error report is sent.
						if(null == randomfile){
							GrapeHelper.pritLog(TAG + ": getRamdomAccessFile after try :"+retry_getrandom_file+" randomaccessfile still null ,will break download thread");
							values = new ContentValues();
							values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
							GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
							GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
						}else{
							GrapeHelper.pritLog(TAG + ":  before seekRandomAccessFile");
							// Moves the write pointer to the resume offset; seeking past the
							// current end is allowed and only sets where the next write lands.
							boolean seekfile = seekRandomAccessFile(randomfile, current_size);
							GrapeHelper.pritRetryLog("after first seekfile current_size :"+current_size+" ; seekfile result : "+seekfile);
							int retry_seekrandomfile = 0;
							// Same retry pattern as opening: one immediate retry, then up to five
							// more after 5 second sleeps.
							while (false == seekfile && retry_seekrandomfile < retry_max_time) {
								GrapeHelper.pritRetryLog("retry seekfile retry times  :"+retry_seekrandomfile);
								if (retry_seekrandomfile < 1) {
									seekfile = seekRandomAccessFile(randomfile, current_size);	
								}
								if (retry_seekrandomfile >= 1 && retry_seekrandomfile <= retry_max_time) {
									try {
										Thread.sleep(retry_sleep_time);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									seekfile = seekRandomAccessFile(randomfile, current_size);
								}
								retry_seekrandomfile++;
							}
							GrapeHelper.pritRetryLog("after all retry  seekfile retry times  :"+retry_seekrandomfile+" ; seekfile result : "+seekfile);
							if (false == seekfile) {
								GrapeHelper.pritLog(TAG + ": seekRandomAccessFile after retry retry_seekrandomfile:"+retry_seekrandomfile+" seekRandomAccessFile still error ,will break download thread");
								values = new ContentValues();
								values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
								GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
								GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
							}else{
								GrapeHelper.pritLog(TAG + ": next to write inputstream to randomfile:");
								GrapeHelper.pritRetryLog(TAG + "next to write inputstream to randomfile");
								GrapeHelper.pritThreadLog(TAG+">>>>>>>>>>>>>>>>>>>before readAndWriteFromInputstream ");
								// First copy attempt; it returns true only when download_size in
								// mInfo equals total_size exactly.
								boolean readAndWriteRsult = readAndWriteFromInputstream(randomfile, inputstream);
								GrapeHelper.pritThreadLog(TAG+" after readAndWriteFromInputstream readAndWriteRsult:"+readAndWriteRsult+">>>>>>>>stopThread>>"+stopThread);
								GrapeHelper.pritRetryLog(TAG+"after fist to write inputstream to randomfile result:"+readAndWriteRsult);
								int retry_readAndWriteRsult = 0;
								// Retries reuse the same stream and file, so each attempt
								// continues where the last one stopped, with mInfo's size already
								// advanced by the bytes written; a raised stop flag ends retrying
								// at once.
								while (!stopThread && !readAndWriteRsult && retry_readAndWriteRsult < retry_max_time) {
									GrapeHelper.pritThreadLog(TAG+" after first readAndWriteFromInputstream readAndWriteRsult:"+readAndWriteRsult+" stopThread>>"+stopThread+" retry_readAndWriteRsult"+retry_readAndWriteRsult);
									GrapeHelper.pritRetryLog(TAG+"next to retry write inputstream to randomfile ,retry time is :"+retry_readAndWriteRsult); 
									if (retry_readAndWriteRsult < 1) {
										readAndWriteRsult = readAndWriteFromInputstream(randomfile, inputstream);
									}
									if (retry_readAndWriteRsult >= 1 && retry_readAndWriteRsult < retry_max_time) {
										try {
											Thread.sleep(retry_sleep_time);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										readAndWriteRsult = readAndWriteFromInputstream(randomfile, inputstream);
										
									}
									
									retry_readAndWriteRsult ++;
									
								}
								GrapeHelper.pritRetryLog(TAG+"after  write inputstream to randomfile result:"+readAndWriteRsult +" ; retry times is :"+retry_readAndWriteRsult+" ; stopThread :"+stopThread);
								GrapeHelper.pritThreadLog(TAG+">>>>>>>>>>>>>>>>>>>after  write inputstream to randomfile result:"+readAndWriteRsult +" ; retry times is :"+retry_readAndWriteRsult+" ; stopThread :"+stopThread);
								// Stopped: stored as paused; the copy method may already have
								// written the same paused status and dequeued the item before
								// returning.
								if (false == readAndWriteRsult && stopThread ) {
									GrapeHelper.pritThreadLog(TAG+" after  write inputstream to randomfile and then to download next result:"+readAndWriteRsult +" ; retry times is :"+retry_readAndWriteRsult+" ; stopThread :"+stopThread);
									GrapeHelper.pritThreadLog(TAG+" after readAndWriteFromInputstream readAndWriteRsult:"+readAndWriteRsult+">>>>>>>>stopThread>>"+stopThread);
									GrapeHelper.pritRetryLog(TAG+ " write file failed and the result of stopThread is :"+stopThread);
									values = new ContentValues();
									values.put("download_status",GrapeDownloadStatus.DOWNLOAD_PAUSED);
									GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
									GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
									GrapeDownloadHandler.printQueue();
								}else if ( false == readAndWriteRsult && false == stopThread) {
									GrapeHelper.pritThreadLog(TAG+" after  write inputstream to randomfile and then to download next result:"+readAndWriteRsult +" ; retry times is :"+retry_readAndWriteRsult+" ; stopThread :"+stopThread);
									GrapeHelper.pritThreadLog(TAG+" after readAndWriteFromInputstream readAndWriteRsult:"+readAndWriteRsult+">>>>>>>>stopThread>>"+stopThread);
									GrapeHelper.pritRetryLog(TAG+ " write file failed and the result of stopThread is :"+stopThread);
									values = new ContentValues();
									values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
									GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
									GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
								}else {
									GrapeHelper.pritLog(TAG + ":  write complete " +" current_size:"+mInfo.getDownload_size()+" ; total :"+mInfo.getTotal_size());
									GrapeHelper.pritRetryLog(TAG+ " write complete "+"current_size:"+mInfo.getDownload_size()+" ; total :"+mInfo.getTotal_size());
									// Always true on this branch, since the copy method reports
									// success only at equal sizes; the update records the full
									// size and the MD5-checking state before the check runs.
									if (mInfo.getDownload_size() == mInfo.getTotal_size()) {
										ContentValues check_values = new ContentValues();
						            	check_values.put("downloaded_size",mInfo.getTotal_size());
						            	check_values.put("download_status",GrapeDownloadStatus.DOWNLOAD_COMPLETE_IN_MD5CHECKING);
						            	GrapeDownloadControl.updateStatus(this.mInfo.getCode(), check_values);
										// Destination folder for renamed apks: ptgame/apk under
										// the external storage root.
										String apkpath = Environment.getExternalStorageDirectory().getPath()+"/"+"ptgame"+"/"+"apk";
										// Compares the stored MD5 with the digest of the whole
										// downloaded file.
										boolean checkmd5= MD5checksum.checkMD5(mInfo.getMd5(),dfile.getPath());
					            		GrapeHelper.pritLog(TAG + ":  MD5checksum :" + checkmd5 +" :file path is"+dfile.getPath());
										GrapeHelper.pritRetryLog(TAG + ":  MD5checksum :" + checkmd5 +" :file path is"+dfile.getPath());
										if (checkmd5) {
											try{
									            // Reporting is best effort: any exception, including
									            // one from the title lookup, is swallowed so the
									            // rename and install still happen.
									            HaxeAndroidImpl.reportSystem("downloaded", mInfo.getCode(), mInfo.getVersion(), HaxeAndroidImpl.readTitleFromMapping(mInfo.getCode(),mInfo.getVersion()));
											} catch (Exception e) { };
											// Both file-type branches need the .tmp suffix; a name
											// that matches neither leaves the status at MD5
											// checking and is not dequeued here.
											if (mInfo.getFile_name().endsWith(".tmp") && mInfo.getFile_name().contains(".apk")) {
												// New name joins code and version, e.g. code 42 and
												// version 7 give 42!!7.apk.
												String apkname = mInfo.getCode()+"!!"+mInfo.getVersion()+".apk";
												File apkfile = new File(apkpath+File.separator+apkname);
												// Only a successful rename stores the new name, path
												// and status and hands off to install; a failed
												// rename is stored and reported as FILE_READ, and
												// the dequeue below follows either way.
												if (dfile.renameTo(apkfile)) {
													ContentValues new_values = new ContentValues();
													new_values.put("downloaded_size",mInfo.getTotal_size());
													new_values.put("fname",apkname);
													new_values.put("path",apkfile.getPath());
													new_values.put("download_status",GrapeDownloadStatus.DOWNLOAD_COMPLETE_UNZIP_COMPPLETE);
													GrapeDownloadControl.updateStatus(this.mInfo.getCode(), new_values);
													GrapeDownloadControl.install(this.mInfo.getCode(),mInfo.getVersion());
												} else {
													values = new ContentValues();
													values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
													GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
													HaxeAndroidImpl.reportDownloadError(this.mInfo.getCode(), this.mInfo.getVersion(),GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
												}
												GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
												
											}
											if (mInfo.getFile_name().endsWith(".tmp") && mInfo.getFile_name().contains(".ptk")) {
												GrapeHelper.pritLog(TAG+":download ptk compelete ptk name is: "+mInfo.getFile_name()+" ; dfile.getPath :"+dfile.getPath());
												File ptkFile = new File(dfile.getPath());
												// Only the .ptk.tmp ending is swapped, e.g.
												// /a/b/game.ptk.tmp becomes /a/b/game.zip.
												File zipFile = new File(dfile.getPath().replace(".ptk.tmp", ".zip"));
												GrapeHelper.pritLog(TAG + "  ptkFile.exists() :" + ptkFile.exists());
												if (ptkFile.exists()) {
													boolean renameresult = ptkFile.renameTo(zipFile);
													GrapeHelper.pritLog(TAG+ ":rename file result :"+renameresult);
													// From here the data path in mInfo and in the
													// database is the full zip path rather than a
													// folder, and it is saved before renameresult is
													// checked.
													mInfo.setFile_name(zipFile.getName());
							                    	mInfo.setData_path(zipFile.getPath());
													ContentValues ptkvalues = new ContentValues();
													ptkvalues.put("path", mInfo.getData_path());
							                    	ptkvalues.put("fname", mInfo.getFile_name());
							                    	ptkvalues.put("download_status",GrapeDownloadStatus.DOWNLOAD_COMPLETE_WAITING_UNZIP);
							                    	GrapeDownloadControl.updateStatus(this.mInfo.getCode(), ptkvalues);
							                    	if (renameresult) {
														try{
															// Unpacks into the external storage root, passing
															// code and version on to the helper.
															boolean isUnzipped = GrapeHelper.unZipFile(zipFile, Environment.getExternalStorageDirectory().getPath(), mInfo.getCode(), mInfo.getVersion());
															// On success the status becomes unzip complete and
															// the zip is deleted; a false result leaves the
															// status at waiting unzip, though the item is still
															// dequeued below.
															if (isUnzipped) {
																ContentValues unzipcomplete = new ContentValues();
																unzipcomplete.put("download_status",GrapeDownloadStatus.DOWNLOAD_COMPLETE_UNZIP_COMPPLETE);
										                    	updateDownloadInProcess(unzipcomplete);
										                    	zipFile.delete();
															}
															GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
														}catch(Exception e){
															e.printStackTrace();
															values = new ContentValues();
															values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_UNZIPEXCEPTION);
															GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
															HaxeAndroidImpl.reportDownloadError(this.mInfo.getCode(), this.mInfo.getVersion(),GrapeDownloadStatus.DOWNLOAD_ERROR_UNZIPEXCEPTION);
															GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
															return;
														}
													
													} else {
														values = new ContentValues();
														values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
														GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
														HaxeAndroidImpl.reportDownloadError(this.mInfo.getCode(), this.mInfo.getVersion(),GrapeDownloadStatus.DOWNLOAD_ERROR_FILE_READ);
														GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
													}
												}
											}
										}else{
											// MD5 mismatch: the file is deleted and the stored
											// size reset to 0, so the database no longer counts
											// bytes that are gone.
											GrapeStorageManager.deleteFile(dfile.getPath());
											ContentValues md5FailValues = new ContentValues();
											md5FailValues.put("downloaded_size",0);
											md5FailValues.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_MD5ERROR);
											GrapeDownloadControl.updateStatus(this.mInfo.getCode(), md5FailValues);
											HaxeAndroidImpl.reportDownloadError(this.mInfo.getCode(), this.mInfo.getVersion(),GrapeDownloadStatus.DOWNLOAD_ERROR_MD5ERROR);
											GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
										}
									}
									GrapeHelper.pritLog(TAG + ":  write  RandomAccessFile complete " +" downloadsize is :"+mInfo.getDownload_size());
									// Closing happens on this completed-write branch, after any
									// rename or unzip above has finished.
									try {
										randomfile.close();
										inputstream.close();
									} catch (IOException e) {
										e.printStackTrace();
										GrapeHelper.pritLog(TAG + ":  finally before return exception:"+e.getMessage());
									}
									GrapeHelper.pritLog(TAG + ":  finally return:");
								}	
							}
						}
					}else{
						// The 206 test already holds, so this branch means the response had no
						// readable stream.
						GrapeHelper.pritThreadLog(TAG+" 206!= status && null = inputstream status:"+status+" inputstream:"+inputstream);
						values = new ContentValues();
						values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_NETERROR);
						GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
						GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
					}
				}else{
					// Status loop ended without a 206: network error and dequeue, without an error
					// report.
					GrapeHelper.pritLog(TAG + ": after retry :"+requestTry+" ; statuscode:"+status);
					GrapeHelper.pritThreadLog(TAG + " after retry :"+requestTry+" ; statuscode:"+status);
					values = new ContentValues();
					values.put("download_status",GrapeDownloadStatus.DOWNLOAD_ERROR_NETERROR);
					GrapeDownloadControl.updateStatus(this.mInfo.getCode(), values);
					GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
				}
			}	
	}

	/**
	 * Each run builds its own client with 30 second limits on connecting and on waiting for data,
	 * Nagle's algorithm left on, and UTF-8 as the default content charset.
	 */
	private HttpClient getHttpClient() {
		GrapeHelper.pritLog(TAG + ":  getHttpClient :");
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpConnectionParams.setTcpNoDelay(httpParameters, false);
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		GrapeHelper.pritLog(TAG + ":  getHttpClient httpclient=:"+httpclient);
		return httpclient;
	}
	
	/**
	 * Turns protocol and I/O failures, timeouts included, into null, which run() treats as a
	 * reason to retry; a response is returned whatever its status code.
	 */
	private HttpResponse getResponse(HttpClient httpclient,HttpGet httpget) {
		GrapeHelper.pritLog(TAG + ":  getResponse :");
		HttpResponse response = null;
		try {
			response = httpclient.execute(httpget);
			GrapeHelper.pritLog(TAG + ":  GrapeDownloadThread response= :"+response);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		GrapeHelper.pritLog(TAG + ":  getResponse end response :"+response);
		return response;
	}
	
	/**
	 * Needs a non-null response; there is no check here.
	 */
	private int getResponseStatusCode(HttpResponse response) {
		GrapeHelper.pritLog(TAG + ":  getResponseStatusCode :");
		int statuscode = response.getStatusLine().getStatusCode();
		GrapeHelper.pritLog(TAG + ":  getResponseStatusCode end statuscode :"+statuscode);
		return statuscode;
	}
	
	/**
	 * Returns null if opening the body stream throws; the second getEntity() call only logs the
	 * length the server declared.
	 */
	private InputStream getResponseContent(HttpResponse response) {
		GrapeHelper.pritLog(TAG + ":  getResponseContent :");
		InputStream inputstream = null;
		try {
			inputstream = response.getEntity().getContent();
			GrapeHelper.pritRetryLog(TAG+" getResponseContent ():"+response.getEntity().getContentLength());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		GrapeHelper.pritLog(TAG + ":  getResponseContent end:");
		return inputstream;
	}
	
	/**
	 * Mode rwd creates the file when missing and writes content to the device synchronously on
	 * each write; a FileNotFoundException gives null so run() can retry.
	 */
	private RandomAccessFile getRamdomAccessFile(File file) {
		GrapeHelper.pritLog(TAG + ":  getRamdomAccessFile :");
		RandomAccessFile mRandomAccessFile = null;
		try {
			mRandomAccessFile = new RandomAccessFile(file,"rwd");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		GrapeHelper.pritLog(TAG + ":  getRamdomAccessFile end mRandomAccessFile:"+mRandomAccessFile);
		return mRandomAccessFile;
	}
	
	/**
	 * Reports an IOException as false instead of throwing, so run() can retry; the offset arrives
	 * widened from the int download size.
	 */
	private boolean seekRandomAccessFile(RandomAccessFile randomaccessfile,long startPosition) {
		GrapeHelper.pritLog(TAG + ":  seekRandomAccessFile seekposition is :"+startPosition);
		boolean seeked;
		try {
			randomaccessfile.seek(startPosition);
			seeked = true;
		} catch (IOException e) {
			e.printStackTrace();
			seeked = false;
		}
		return seeked;
	}
	
	/**
	 * Copies the stream into the file chunk by chunk, saving progress after each, until the sizes
	 * match (true), a read throws, the stream ends early, the card is unmounted or a write keeps
	 * failing (all false), or a stop is seen (false after pausing).
	 */
	private boolean readAndWriteFromInputstream(RandomAccessFile randomfile,InputStream in) {
		boolean result = false;
		GrapeHelper.pritThreadLog(TAG+" >>>>readAndWriteFromInputstream :");
		GrapeHelper.pritRetryLog(TAG+ " in readAndWriteFromInputstream ");
		GrapeHelper.pritLog(TAG + ": readAndWriteFromInputstream :");
		// 2048*1024 is 2,097,152 bytes; one read may fill less, and length says how much to write.
		byte[] buffer = new byte[2048*1024];
		while (true) {
			boolean writeFileSuccess = false;
			int length = 0;
			try {
				// A read exception ends the call with false; run() may then retry on the same
				// stream.
				length = in.read(buffer);
			} catch (IOException e1) {
				e1.printStackTrace();
				GrapeHelper.pritThreadLog(TAG+" >>>>first read buffer length ocuur exception :"+e1.getMessage());
				return result;
			}

			// Writing starts only when data came in and the card is mounted; -1 at end of stream
			// or an unmounted card leaves writeFileSuccess false, and the call returns false
			// below.
			if (-1 != length && GrapeHelper.checkSdCardMounted()) {
				writeFileSuccess = writeDownloadFile(randomfile, buffer, length);
			}
			int retry_write_file = 0;
			// The same chunk is written again up to six more times while the card stays mounted,
			// the last five after 5 second sleeps.
			while (false == writeFileSuccess && -1 != length && GrapeHelper.checkSdCardMounted()
					&& retry_write_file < retry_max_time) {
				if (retry_write_file < 1) {
					writeFileSuccess = writeDownloadFile(randomfile, buffer, length);
				}
				if (retry_write_file >= 1 && retry_write_file < retry_max_time) {
					try {
						Thread.sleep(retry_sleep_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					writeFileSuccess = writeDownloadFile(randomfile, buffer, length);
				}

				retry_write_file++;
			}
			if (true == writeFileSuccess) {
				// E.g. 1000 stored bytes plus a 2048-byte read make 3048, saved to the database
				// right away so it tracks the last full chunk written.
				mInfo.setDownload_size(mInfo.getDownload_size() + length);
				ContentValues writeFileValues = new ContentValues();
				writeFileValues.put("downloaded_size",mInfo.getDownload_size());
				updateDownloadInProcess(writeFileValues);
				// Stop is checked only after a chunk has been written and counted, so the stored
				// size matches the file at the pause.
				if (false != stopThread) {
					GrapeHelper.pritThreadLog(TAG+" >>>>in download thread stop download thread :"+stopThread);
					GrapeHelper.pritLog(TAG + ":  stop called :" + stopThread+"--code--"+mInfo.getCode());
					ContentValues pausevalues = new ContentValues();
					pausevalues.put("download_status",GrapeDownloadStatus.DOWNLOAD_PAUSED);
					GrapeDownloadControl.updateStatus(this.mInfo.getCode(), pausevalues);
					GrapeDownloadHandler.getDownloadHandler().dequeueDownload(mInfo.getCode());
					// Sets this thread's interrupt flag; the return follows, and run() skips its
					// copy retries because the stop flag is set.
					this.interrupt();
					GrapeHelper.pritLog(TAG + ":  in while stopthread :");
					GrapeDownloadHandler.printQueue();
					result = false;
					return result;
				}
				
				// Exact equality ends the copy; a size that passes total_size without equalling it
				// keeps reading until the stream ends, which returns false.
				if (mInfo.getDownload_size() == mInfo.getTotal_size()) {
					result = true;
					return result;
				}
				// keep reading until the whole file has been written
				continue;
			}
			// Reached when no chunk was written; result is still false here.
			return result;
		}
	}
	
	/**
	 * Writes length bytes from the start of the buffer at the current file pointer; an IOException
	 * becomes false.
	 */
	private boolean writeDownloadFile(RandomAccessFile randomfile,byte[] downloadbyte,int length) {
		boolean result = false;
		try {
			randomfile.write(downloadbyte, 0, length);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends progress or status values to the database, keyed by this item's code.
	 */
	private void updateDownloadInProcess(ContentValues values) {
		GrapeDownloadControl.updateStatus(this.mInfo.getCode(),values);
	}
	
}
