/*
 * Downloads one item over HTTP on its own thread into a local file, resuming from the item's
 * downloaded_size with a new ranged request on each pass of run's loop. Each pass checks the
 * network, SD card and free space, and retries a failing request up to five times while moving the
 * URL's r= suffix on. It then seeks the file to downloaded_size and lets writeDownloadFiletmp copy
 * the response through the 8 MiB dataBuffer. Once downloaded_size reaches total_size, checkMd5
 * verifies the file, drops .tmp from its name and sets the final status. Status changes go through
 * updateDownloadAppMemory and updateDownloadAppDB, which act only while the task is queued under
 * this thread's id, and failure paths also broadcast the task's removal from the download queue.
 */
package com.talsavia.ptgame.http;

import android.content.Context;
import android.content.Intent;

import com.talsavia.ptgame.info.DownloadItemInfo;
import com.talsavia.ptgame.manager.CommonStorageManager;
import com.talsavia.ptgame.manager.DownloadAppMemoryManager;
import com.talsavia.ptgame.manager.DownloadDBManager;
import com.talsavia.ptgame.manager.DownloadTaskManager;
import com.talsavia.ptgame.manager.MD5checksum;
import com.talsavia.ptgame.manager.NetManager;
import com.talsavia.ptgame.manager.PtAccessFile;
import com.talsavia.ptgame.manager.PtStorageManager;
import com.talsavia.ptgame.service.DownloadService;
import com.talsavia.ptgame.utils.Constants;
import com.talsavia.ptgame.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Each instance carries one DownloadItemInfo through a single run, since a Thread can be started
 * only once; its three buffers, 1 MiB + 512 KiB + 8 MiB, hold 9.5 MiB of heap from construction
 * on.
 */
public class DownloadThread extends Thread {

	private static final String TAG = "DownloadThread";
	/**
	 * Written by stopThread on the caller's thread and read by run, writeDownloadFiletmp and
	 * checkMd5 on this one; volatile makes the write visible without taking the lock.
	 */
	private volatile boolean interupt = false;

	/**
	 * Each read takes at most this 1 MiB from the response stream; its length also sets how much
	 * room dataBuffer must keep free.
	 */
	private byte[] readBuffer = new byte[1024 * 1024];
	/**
	 * Only its length is read, as the 512 KiB fill level below which dataBuffer is never written
	 * out.
	 */
	private byte[] updateSize = new byte[512 * 1024];

	/**
	 * Holds up to eight full reads of readBuffer (8 MiB) between writes to the file.
	 */
	private ByteBuffer dataBuffer = ByteBuffer.allocate(readBuffer.length * 8);

	private DownloadItemInfo itemInfo;

	/**
	 * Time of the last file write, reset at the start of each write pass; writeDownloadFile
	 * measures its 2000 ms wait from it.
	 */
	private long lastWriteTime;
	/**
	 * Shared by stopThread and checkMd5.
	 */
	private Lock threadLock = new ReentrantLock();
	/**
	 * Negative, so it cannot be mistaken for a byte count.
	 */
	private static final int SOCKET_EXCEPTION = -2;

	/**
	 * Caps the request retries in run and the read and write retries in the second
	 * writeDownloadFile.
	 */
	private static final int MAX_RETRY_TIME = 5;
	/**
	 * Pause between retries, in milliseconds.
	 */
	private static int RETRY_SLEEP_TIME = 5 * 1000; 

	/**
	 * Per-pass copy made by initTmpUpdateInfo; it is null until writeDownloadFiletmp first runs.
	 */
	private DownloadItemInfo tmpInfo;

	/**
	 * Keeps the caller's object, not a copy, so the status, size, URL and file name changes made
	 * by run show through it to the caller too.
	 */
	public DownloadThread(DownloadItemInfo info) {
		itemInfo = info;
		
	}

	/**
	 * If checkMd5 still holds the lock after 200 ms, or the wait is interrupted, the flag stays
	 * unset and the call returns without stopping the thread. interrupt() also ends a pending
	 * retry sleep in run, whose catch closes the file and returns.
	 */
	public void stopThread() {
		try {
			if (threadLock.tryLock(200, TimeUnit.MILLISECONDS)) {
				try {
					interupt = true;
					interrupt();
					Debug.d("DownloadThread run here set interrupt flag to :" + interupt);
				} finally {
					threadLock.unlock();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public long getThreadId(){
		return  this.getId();
	}

	@Override
	public void run() {
		super.run();
		
		Debug.d("DownloadThread in thrad run getDownload_url: " + itemInfo.getDownload_url()
				+ "; getDownload_status:" + itemInfo.getDownload_status()
				+ "; getDownloaded_size;" + itemInfo.getDownloaded_size()
				+ "; getTotal_size:" + itemInfo.getTotal_size()
				+ "; getSaved_path:" + itemInfo.getSaved_path()
				+ "; getFile_name:" + itemInfo.getFile_name() 
				 );
		
		// Set before any check and written to both the memory list and the DB, so observers see
		// the task as running while the checks below are made.
		itemInfo.setDownload_status(Constants.Status.IN_DOWNLOADING);
		updateDownloadAppMemory(itemInfo);
		updateDownloadAppDB(itemInfo);

		String save_file_abs_path = PtStorageManager.getAbsoluteDownloadPath(
				itemInfo.getSaved_path(), itemInfo.getFile_name());

		PtAccessFile ptAccessFile = null; 
		String download_url = itemInfo.getDownload_url();

		HttpClient httpClient = DownloadClient.getHttpClient();

		HttpGet httpGet = new HttpGet();
		httpGet.setURI(URI.create(download_url));
		HttpResponse httpResponse = null;

		// Worked case: when downloaded_size equals total_size, checkMd5 runs here, verifies and
		// renames the finished file, and returns false, so the block is entered but the loop below
		// ends at once. When the sizes differ, the || stops before checkMd5.
		if (itemInfo.getDownloaded_size() != itemInfo.getTotal_size()
				|| !checkMd5()) {

			int retry_times = 0;

			// Each pass is one HTTP request that resumes at downloaded_size. A downloaded_size
			// above total_size skips the loop as well, leaving the status at IN_DOWNLOADING.
			while (itemInfo.getDownloaded_size() < itemInfo.getTotal_size()
					&& !interupt) {

				Debug.d("DownloadThread in run while  itemInfo.getDownloaded_size()"
						+ ":"
						+ itemInfo.getDownloaded_size()
						+ " ; itemInfo.getTotal_size() ;" + itemInfo.getTotal_size()
						+ " ; interupt:" + interupt);
								
				// The Range header is rebuilt every pass from the current downloaded_size, so a
				// retried pass asks again for bytes that were read but never written.
				httpGet = DownloadClient.setRangeHead(httpGet,
						itemInfo.getTotal_size(),
						itemInfo.getDownloaded_size());

				// Network, SD card and space are rechecked on every pass, so a retry after a
				// socket failure can still end with NET_ERROR, status 18 or SPACE_ERROR.
				boolean isNetAvailable = NetManager.isNetworkAvailable();

				if (!isNetAvailable) {
					Debug.d("DownloadThread check net avaiable false next set error code 11:");
					itemInfo.setDownload_status(Constants.Status.NET_ERROR);
					updateDownloadAppMemory(itemInfo);
					updateDownloadAppDB(itemInfo);
					sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
							itemInfo.getPackage_name(),
							itemInfo.getPackage_version());
					// On the first pass ptAccessFile is still null and this does nothing; later
					// passes close the file opened earlier.
					closeAccessFile(ptAccessFile);
					return;
				} else if (itemInfo.getFile_name().contains(".ptk")
						&& !CommonStorageManager.isSdcardExist()) {
					// Only names containing ".ptk" need the SD card; without it the task ends with
					// status 18.
					itemInfo.setDownload_status(18);
					updateDownloadAppMemory(itemInfo);
					updateDownloadAppDB(itemInfo);
					sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
							itemInfo.getPackage_name(),
							itemInfo.getPackage_version());
					closeAccessFile(ptAccessFile);
					return;
				}

				boolean storage_enough = PtStorageManager
						.checkDownloadSpaceEnough(itemInfo);
				if (!storage_enough) {
					Debug.d("DownloadThread check sotrage sapce is not enouth next set error code 12:");
					itemInfo.setDownload_status(Constants.Status.SPACE_ERROR);
					updateDownloadAppMemory(itemInfo);
					updateDownloadAppDB(itemInfo);
					sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
							itemInfo.getPackage_name(),
							itemInfo.getPackage_version());
					closeAccessFile(ptAccessFile);
					return;
				}
				
				int request_retry_time = 0;
				// 预留请求重试机制,重试5次链接
				httpResponse = DownloadClient.getHttpResponse(httpClient,
						httpGet);
				// Up to MAX_RETRY_TIME retries, so six requests in all. The interrupt flag is not
				// read inside this loop, but a stop that interrupts a pause ends the thread, as the
				// stop has already taken it out of the queue.
				while (null == httpResponse
						|| !DownloadClient.checkRequestSucess(httpResponse)) {
					
					if(request_retry_time >= MAX_RETRY_TIME){
						break;
					}

					String tmp_download_url = itemInfo.getDownload_url();
					request_retry_time++;
					
					Debug.d("DownloadThread tmp_download_url:"
							+ tmp_download_url + " ; request_retry_time"
							+ request_retry_time);
					
					 // Worked case for a URL ending "r=1": retry 1 moves it to "r=2" with no
					 // pause, retry 2 moves it to "r=3" and sleeps 5 s, and retries 3 to 5 sleep 5
					 // s each on "r=3", so a request that never succeeds costs six attempts and 20
					 // s of sleep.
					 switch(request_retry_time){
					 case 1:
						 Debug.d("DownloadThread" + request_retry_time);
						 if(tmp_download_url.endsWith("r=1")){
							 tmp_download_url = tmp_download_url.replace("r=1", "r=2");
							 itemInfo.setDownload_url(tmp_download_url);
							 Debug.d("DownloadThread" + request_retry_time + " reset download url:"+ itemInfo.getDownload_url());
							 // The new URL is kept in itemInfo, so later passes use it and the
							 // next DB update stores it.
							 httpGet.setURI(URI.create(itemInfo.getDownload_url()));
						 }
						 break;
						 
					 case 2:
						 Debug.d("DownloadThread" + request_retry_time);
						 if(tmp_download_url.endsWith("r=2")){
							 tmp_download_url = tmp_download_url.replace("r=2", "r=3");
							 itemInfo.setDownload_url(tmp_download_url);
							 Debug.d("DownloadThread" + request_retry_time + " reset download url:"+ itemInfo.getDownload_url());
							 httpGet.setURI(URI.create(itemInfo.getDownload_url()));
						 }
						 try {
							sleep(RETRY_SLEEP_TIME); //5s
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt here comes from stopThread; the run ends with no status
							// change or broadcast.
							closeAccessFile(ptAccessFile);
							return;
						}
						 break;

					 default:
						 try {
							sleep(RETRY_SLEEP_TIME); //5s
						} catch (InterruptedException e) {
							e.printStackTrace();
							closeAccessFile(ptAccessFile);
							return;
						}
						 break;
					 }
			
					
					httpResponse = DownloadClient.getHttpResponse(httpClient,
							httpGet);
				}

				
				 // The retry loop gave up, so the last response is missing or unsuccessful.
				 if(httpResponse == null  || !DownloadClient.checkRequestSucess(httpResponse)){
					 Debug.d("DownloadThread httpResponse:" + httpResponse + "; DownloadClient.checkRequestSucess(httpResponse):" + DownloadClient.checkRequestSucess(httpResponse));
					 itemInfo.setDownload_status(Constants.Status.NET_ERROR); 
					 updateDownloadAppMemory(itemInfo);
					 updateDownloadAppDB(itemInfo); 
					 sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
								itemInfo.getPackage_name(),
								itemInfo.getPackage_version()); 
					closeAccessFile(ptAccessFile);
					return; 
				 }

				// The file is opened on the first pass that gets a good response and reused by
				// later passes until run returns.
				if (ptAccessFile == null) {
					Debug.d("DownloadThread first get ptAccessFile:" + ptAccessFile
							+ "; save_file_abs_path:" + save_file_abs_path);
					ptAccessFile = PtStorageManager
							.getPtRandomAccessFile(save_file_abs_path);
					Debug.d("DownloadThread after get ptAccessFile:" + ptAccessFile);
				}

				if (ptAccessFile == null) {
					Debug.d("DownloadThread"
							+ " after get ptAccessFile still get null as result and next to set error code as FILE_ERROR(13):"
							+ ptAccessFile);
					itemInfo.setDownload_status(Constants.Status.FILE_ERROR);
					updateDownloadAppMemory(itemInfo);
					updateDownloadAppDB(itemInfo);
					sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
							itemInfo.getPackage_name(),
							itemInfo.getPackage_version());
					// Nothing to close, since opening failed.
					return;
				}

				// Positions the file at the first byte this response carries, since its Range also
				// started at downloaded_size.
				boolean seekResult = PtStorageManager.seekPtAccessFile(
						ptAccessFile, itemInfo.getDownloaded_size());
				if (!seekResult) {
					itemInfo.setDownload_status(Constants.Status.FILE_ERROR);
					updateDownloadAppMemory(itemInfo);
					updateDownloadAppDB(itemInfo);
					sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
							itemInfo.getPackage_name(),
							itemInfo.getPackage_version());
					closeAccessFile(ptAccessFile);
					return;
				}
				
				long contentLength = httpResponse.getEntity().
				getContentLength(); 
				
				InputStream inputstream = DownloadClient
						.readInputStreamFromResponse(httpResponse);

				Debug.d("DownloadThread before write file contentLength:" + contentLength + " ; inputstream from response is:" + inputstream);
				
				
				if (inputstream != null) { 
					
					// Worked case: three read failures in a row lead to three new requests; a
					// fourth failure in a row ends the task with NET_ERROR.
					long writeFileLength = writeDownloadFiletmp(ptAccessFile, inputstream,
							contentLength);
					
					//inputStream突然IO异常
					if(SOCKET_EXCEPTION == writeFileLength){
						if(retry_times < 3){
							closeIOStream(inputstream);
							retry_times++;
							// Bytes still in dataBuffer were never written or counted in
							// downloaded_size, so they are dropped here and the next pass fetches
							// them again and writes them at the right offset.
							dataBuffer.clear();
							Debug.d("DownloadThread writeDownloadFiletmp retry times " + retry_times + " still fail httpResponse:" + httpResponse );
							continue; //重试  
						}else{
							itemInfo.setDownload_status(Constants.Status.NET_ERROR);
							tmpInfo.setDownload_status(Constants.Status.NET_ERROR);
							updateDownloadAppMemory(itemInfo);
							updateDownloadAppDB(itemInfo);
							sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
									itemInfo.getPackage_name(),
									itemInfo.getPackage_version());
							closeIOStream(inputstream);
							closeAccessFile(ptAccessFile);
							return;
						}
						
					}else{
						 
						// Only failures in a row are counted: a pass that ends without a read
						// failure resets the counter, allowing three more later.
						if(retry_times != 0){
							Debug.d("DownloadThread after retry times " + retry_times + " times writeDownloadFiletmp sucess ,set retry_times = 0:" );
							retry_times = 0;
						}
						
					}


					Debug.d("after write file contentlenght:"
									+ contentLength
									+ " ; write file length is:"
									+ writeFileLength
									+ " ;contentLength ?= writeFileLength "
									+ (contentLength == writeFileLength));

					// A short write keeps whatever status the writer set, for example 13 after a
					// file IOException; one that ended with the writer still running gives 11.
					// getContentLength() is negative when the length is unknown, so such a
					// response never matches the byte count. A stopped thread leaves without a
					// word: the stop already took it out of the queue.
					if (contentLength != writeFileLength && !interupt) {
						if (Constants.Status.IN_DOWNLOADING == itemInfo.getDownload_status()) {
							itemInfo.setDownload_status(Constants.Status.NET_ERROR);
						}
						updateDownloadAppMemory(itemInfo);
						updateDownloadAppDB(itemInfo);
						sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
								itemInfo.getPackage_name(),
								itemInfo.getPackage_version());
						closeIOStream(inputstream);
						closeAccessFile(ptAccessFile);
						return;
					}

					String tmp_last_save_path = itemInfo.getSaved_path();
					String tmp_last_file_name = itemInfo.getFile_name();

					Debug.d("DownloadThread"
									+ " after download compelete tmp_save_path:"
									+ tmp_last_save_path + " ; tmp_file_name"
									+ tmp_last_file_name
									+ " ;itemInfo.getDownloaded_size()"
									+ itemInfo.getDownloaded_size()
									+ " ;itemInfo.getTotal_size()"
									+ itemInfo.getTotal_size());
					
					// checkMd5 runs here for its effects and returns false, so this return is
					// never taken; a finished download instead leaves the loop on its size
					// condition and closes the file at the end of run.
					if (itemInfo.getDownloaded_size() == itemInfo
							 .getTotal_size() && checkMd5()) {
						 return ;
					}
					
				}else{
					Debug.d("DownloadThread"
									+ " read inputstream from response is null,inputstream=:" + inputstream);
					itemInfo.setDownload_status(Constants.Status.NET_ERROR);
					updateDownloadAppMemory(itemInfo);
					updateDownloadAppDB(itemInfo);
					sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
								itemInfo.getPackage_name(),
								itemInfo.getPackage_version());
					closeAccessFile(ptAccessFile);
					return;
				}

				// Each pass closes its response stream before the next Range request opens a new
				// one. A stopped pass aborts its request first, since closing the stream reads the
				// rest of a kept-alive response.
				if (interupt) {
					httpGet.abort();
				}
				closeIOStream(inputstream);

			}

		}

		// Reached after a finished download, a stop, or a loop that never ran; ptAccessFile may
		// still be null.
		closeAccessFile(ptAccessFile);

	}

	/**
	 * Returns false on every path. The outcome is carried by download_status: 4 while checking, 5
	 * after the file is renamed, 13 when the rename fails (the .tmp name is kept), 14 after an MD5
	 * mismatch (the file is then deleted). It holds threadLock so stopThread cannot set the flag
	 * between the check and the status update.
	 */
	private boolean checkMd5() {
		// lock() waits without limit, unlike stopThread's tryLock.
		threadLock.lock();
		try {
			
			String tmp_last_save_path = itemInfo.getSaved_path();
			String tmp_last_file_name = itemInfo.getFile_name();
			Debug.d( "CheckMd5 1 interrupt="+interupt+" Status="+itemInfo.getDownload_status()+" Thread Id="+Thread.currentThread().getId());
			// A stopped thread leaves the status and the file untouched.
			if (interupt) { 
				return false;
			}					
			itemInfo.setDownload_status(Constants.Status.DOWNLOAD_COMPLETE_IN_CHECKING);
			Debug.d( "CheckMd5 2 interrupt="+interupt+" Status="+itemInfo.getDownload_status()+" Thread Id="+Thread.currentThread().getId());
			updateDownloadAppMemory(itemInfo);
			updateDownloadAppDB(itemInfo);
			
			
			String tmp_md5 = itemInfo.getMd5();
			String tmp_last_path = PtStorageManager
					.getAbsoluteDownloadPath(tmp_last_save_path,
							tmp_last_file_name);
			
			boolean md5_check = MD5checksum.checkMD5(tmp_md5, tmp_last_path);

			if (md5_check) {

				// rename to file name
				String tmp_new_file_name = tmp_last_file_name.replace(".tmp", "");
				
				// String.replace drops every ".tmp" in the name, for example "game.ptk.tmp"
				// becomes "game.ptk". The name is set before the rename so the updates below store
				// the final name, and it is put back if the rename fails.
				itemInfo.setFile_name(tmp_new_file_name);
				
				String tmp_new_path = PtStorageManager
						.getAbsoluteDownloadPath(tmp_last_save_path,
								tmp_new_file_name);
				
				File tmp_last_file = new File(tmp_last_path);
				File tmp_new_file = new File(tmp_new_path);
				boolean sucess_rename = tmp_last_file.renameTo(tmp_new_file);

				if (sucess_rename) {

					itemInfo.setDownload_status(Constants.Status.DOWNLOAD_COMPLETE_CHECKING_COMPLETE);
					updateDownloadAppDB(itemInfo);
					updateDownloadAppMemory(itemInfo);
					Debug.d( "CheckMd5 3 interrupt="+interupt+" Status="+itemInfo.getDownload_status()+" Thread Id="+Thread.currentThread().getId());
					sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
							itemInfo.getPackage_name(),
							itemInfo.getPackage_version());
					return false;

				} else {
					itemInfo.setFile_name(tmp_last_file_name);
					itemInfo.setDownload_status(Constants.Status.FILE_ERROR);
					updateDownloadAppMemory(itemInfo);
					updateDownloadAppDB(itemInfo);
					sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
							itemInfo.getPackage_name(),
							itemInfo.getPackage_version());
					return false;
				}

			} else {
				Debug.d("DownloadThread   check md5 error:");
				itemInfo.setDownload_status(Constants.Status.CHECK_ERROR);
				updateDownloadAppMemory(itemInfo);
				updateDownloadAppDB(itemInfo);
				sendBoradcast("com.talsavia.ptgame.remove.downloadqueue",
						itemInfo.getPackage_name(),
						itemInfo.getPackage_version());

				// The file name is still the .tmp one here, since this branch never changes it.
				PtStorageManager.deleteDownloadFileByPath(itemInfo.getSaved_path(), itemInfo.getFile_name());

			}

		} catch (Exception e) {
			// Any exception, from the checksum or the updates, is printed and the status stays at
			// what was last set, such as DOWNLOAD_COMPLETE_IN_CHECKING; the lock is still released
			// in finally.
			e.printStackTrace();
		} finally {
			threadLock.unlock();
		}

		return false;
	}

	private void closeAccessFile(PtAccessFile randomAccessFile) {
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeIOStream(InputStream inputstream) {

		if (inputstream != null) {
			try {
				inputstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carries the package name as "code" and the version as "version"; with no DownloadService
	 * context, nothing is sent and the caller is not told.
	 */
	private void sendBoradcast(String action, String code, int version) {
		Intent in = new Intent();
		in.setAction(action);
		in.putExtra("code", code);
		in.putExtra("version", version);
		final Context context = DownloadService.getContext();
		if (null != context)
			context.sendBroadcast(in);
	}

	/**
	 * The memory list changes only while DownloadTaskManager still has this package and version
	 * queued under this thread's id; otherwise the change is only logged and stays in minfo. Once
	 * a stop has taken the task out of the queue, this thread's later status and progress changes
	 * stay local.
	 */
	private void updateDownloadAppMemory(DownloadItemInfo minfo) {
		
		DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstance();
		
		boolean hasDloadInQueue = downloadTaskManager.hasDownloadInQueue(minfo.getPackage_name(), minfo.getPackage_version());
		boolean hasThreadIdInQueue = downloadTaskManager.hasDownloadTheadIdInQueue(minfo.getPackage_name(), minfo.getPackage_version(), getThreadId());
		
		
		if (downloadTaskManager != null && hasDloadInQueue  && hasThreadIdInQueue){
			DownloadAppMemoryManager.updateDownloadAppMemoryList(minfo);
		}else{
			Debug.d("DownloadThread" , " updateDownloadAppMemory code+version:" + minfo.getPackage_name() + minfo.getPackage_version() + " hasDloadInQueue :" + hasDloadInQueue + 
					" ;hasThreadIdInQueue:" + hasThreadIdInQueue + " ;thread id :" + getThreadId());
			
		}

	}

	/**
	 * Same queue and thread-id check as updateDownloadAppMemory, here guarding the DB write.
	 */
	private void updateDownloadAppDB(DownloadItemInfo minfo) {
		
		DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstance();
		boolean hasDloadInQueue = downloadTaskManager.hasDownloadInQueue(minfo.getPackage_name(), minfo.getPackage_version());
		boolean hasThreadIdInQueue = downloadTaskManager.hasDownloadTheadIdInQueue(minfo.getPackage_name(), minfo.getPackage_version(), getThreadId());
		if (downloadTaskManager != null && hasDloadInQueue  && hasThreadIdInQueue){
			DownloadDBManager.updateDownloadItem(minfo);
		}else{
			Debug.d("DownloadThread" , " updateDownloadAppDB code+version:" + minfo.getPackage_name() + minfo.getPackage_version() + " hasDloadInQueue :" + hasDloadInQueue + 
					" ;hasThreadIdInQueue:" + hasThreadIdInQueue + " ;thread id :" + getThreadId());
		}

	}

	/**
	 * Deletes the DB row while the package and version are queued; unlike the update methods, it
	 * does not check the thread id.
	 */
	private void deleteDownloadAppDB(DownloadItemInfo minfo) {
		DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstance();
		if (downloadTaskManager != null && downloadTaskManager.hasDownloadInQueue(
				minfo.getPackage_name(), minfo.getPackage_version())){
			DownloadDBManager.deleteDownloadItem(minfo.getPackage_name(),
					minfo.getPackage_version());
		}

	}

	/**
	 * Copies the fields into a new object held in tmpInfo, so read progress can reach the memory
	 * list without changing itemInfo's count of written bytes.
	 */
	private DownloadItemInfo initTmpUpdateInfo(DownloadItemInfo info) {
		Debug.d("DownloadThread" , " initTmpUpdateInfo");
		tmpInfo = new DownloadItemInfo();
		tmpInfo.setDownload_url(info.getDownload_url());
		tmpInfo.setPackage_name(info.getPackage_name());
		tmpInfo.setPackage_version(info.getPackage_version());

		tmpInfo.setTotal_size(info.getTotal_size());
		tmpInfo.setDownloaded_size(info.getDownloaded_size());
		tmpInfo.setMd5(info.getMd5());
		tmpInfo.setSaved_path(info.getSaved_path());
		tmpInfo.setDownload_status(info.getDownload_status());
		tmpInfo.setFile_name(info.getFile_name());
		tmpInfo.setTime(info.getTime());

		return tmpInfo;
	}

	/**
	 * Progress is tracked twice: tmpInfo counts bytes read and goes only to the memory list, while
	 * itemInfo counts bytes written to the file and goes to the DB. Example: two 300 KiB reads
	 * within 2 s give tmpInfo +600 KiB but itemInfo +0 until dataBuffer is written out. Reading
	 * stops once the thread is told to stop. Returns SOCKET_EXCEPTION on a read failure, otherwise
	 * the bytes written.
	 */
	private long writeDownloadFiletmp(PtAccessFile randomAccessFile,
			InputStream inputstream, long contentlength) {
		Debug.d("DownloadThread" , " writeDownloadFiletmp");
		initTmpUpdateInfo(itemInfo);

		// Restarting the clock means the first write of a pass waits 2000 ms, or until dataBuffer
		// is nearly full.
		lastWriteTime = System.currentTimeMillis();
		long count_length = 0;
		int length = -1;
		// The flag is tested before each read, so a stop takes effect after the current read
		// returns; bytes then held in dataBuffer are neither written nor counted.
		while (!interupt) {
			try {
				length = inputstream.read(readBuffer, 0, readBuffer.length);
			} catch (IOException e1) {
				e1.printStackTrace();
				return SOCKET_EXCEPTION; //连接遇到了问题，见logcat report
			}

			try {
				if (-1 != length) {
					tmpInfo.setDownloaded_size(tmpInfo.getDownloaded_size()
							+ length);
					// The memory list shows bytes read, which run ahead of the written count by up
					// to 8 MiB.
					updateDownloadAppMemory(tmpInfo);

					int writeFileLenght = writeDownloadFile(randomAccessFile,
							readBuffer, length);
					if (writeFileLenght > 0) {
						count_length += writeFileLenght;
						itemInfo.setDownloaded_size(itemInfo
								.getDownloaded_size() + writeFileLenght);
						// The DB is updated only after a real write, so once per flush rather than
						// once per read.
						updateDownloadAppDB(itemInfo);
					}
				} else {
					// end ,write last file mem
					if (dataBuffer.position() > 0) {
						// This final flush raises downloaded_size without a DB update here; the DB
						// gets it at the next updateDownloadAppDB, in checkMd5 or in an error path
						// of run.
						int flushSize = flushDownloadFile(randomAccessFile);
						count_length += flushSize;
						itemInfo.setDownloaded_size(itemInfo
								.getDownloaded_size() + flushSize);
					}
					Debug.d("DownloadThread" , " writeDownloadFiletmp when length = -1 return count_length"
							+ count_length);
					break;
				}

			} catch (IOException e) {
				// A failed file write ends the pass with a short count, which run then reports
				// under this FILE_ERROR status.
				itemInfo.setDownload_status(Constants.Status.FILE_ERROR);
				tmpInfo.setDownload_status(Constants.Status.FILE_ERROR);
				break;
			}

		}

		return count_length;
	}

	/**
	 * dataBuffer is heap allocated, so array() is its backing store from index 0 and position() is
	 * the number of bytes waiting.
	 */
	private int flushDownloadFile(RandomAccessFile randomfile)
			throws IOException {
		int write_size = dataBuffer.position();
		if (write_size > 0) {
			randomfile.write(dataBuffer.array(), 0, write_size);
		}
		// clear() only resets position to 0, so the next put starts at the front again.
		dataBuffer.clear();
		return write_size;
	}

	/**
	 * Bytes are only buffered here. The buffer reaches the file only once it holds at least
	 * updateSize.length (512 KiB) and more than 2000 ms have passed since the last write, or once
	 * it has no room left for another full read of readBuffer. Returns 0 while buffering, otherwise the
	 * number of bytes written.
	 */
	private int writeDownloadFile(RandomAccessFile randomfile, byte[] buffer,
			int length) throws IOException {
		int result = 0;
		// Worked case with 1 MiB reads inside 2 s: after reads 1 to 7 the buffer holds 1 to 7 MiB
		// with at least 1 MiB free, so nothing is written; the eighth read leaves 0 free and 8 MiB
		// are written. Writing once less than 1 MiB is free keeps room for every put, so put never
		// overflows.
		long current_time = System.currentTimeMillis();

		dataBuffer.put(buffer, 0, length);
		if (dataBuffer.position() >= updateSize.length
				&& (current_time - lastWriteTime > 2000 || dataBuffer.remaining() < readBuffer.length)) {
			Debug.d("DownloadThread" , "writeDownloadFile dataBuffer.position():"
					+ dataBuffer.position());
			// The clock moves only on a real write, so buffering time adds up across reads.
			lastWriteTime = current_time;
			int write_size = dataBuffer.position();
			randomfile.write(dataBuffer.array(), 0, write_size);
			dataBuffer.clear();
			result = write_size;
		}

		return result;
	}

	/**
	 * Unlike writeDownloadFiletmp, adds each read to downloaded_size before writing, updates only
	 * itemInfo, and retries a failing read or write up to MAX_RETRY_TIME times with 5 s pauses
	 * instead of returning SOCKET_EXCEPTION. It returns the count at end of stream, when the count
	 * equals contentlength, after a write failure with FILE_ERROR, or after five failed reads with
	 * NET_ERROR.
	 */
	private int writeDownloadFile(PtAccessFile randomAccessFile,
			InputStream inputstream, long contentlength) {
		int count_length = 0;
		int length = -1;
		int writeFileResult = -1;

		lastWriteTime = System.currentTimeMillis();
		while (true) {
			int retry_request_time = 0;
			boolean requestExcp = false;

			// A sleep follows every failed read, the fifth included; an interrupt during a sleep
			// is printed and the retries go on.
			do {
				try {
					length = inputstream.read(readBuffer, 0, readBuffer.length);
					Debug.d("DownloadThread writeDownloadFile length:"
							+ length + " ;retry_request_time+"
							+ retry_request_time);
					
					Debug.d("DownloadThread" , " writeDownloadFile length:"
							+ length + " ;retry_request_time+"
							+ retry_request_time);
					
					requestExcp = false;
				} catch (IOException e) {
					e.printStackTrace();
					requestExcp = true;

					retry_request_time++;
					try {
						Thread.sleep(RETRY_SLEEP_TIME); 
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

			} while (requestExcp && retry_request_time < MAX_RETRY_TIME);
			
			Debug.d("DownloadThread writeDownloadFile length:"
					+ length + " ;retry_request_time+"
					+ retry_request_time +  " ;after 5 retry " + " before;requestExcp:" + requestExcp);
			
			Debug.d("DownloadThread" , " writeDownloadFile length:"
					+ length + " ;retry_request_time+"
					+ retry_request_time +  " ;after 5 retry" + " before;requestExcp:" + requestExcp);

			// Returns the bytes counted so far; bytes still in dataBuffer are not written.
			if (requestExcp) { // 请求异常重试5次都失败了
				Debug.d("DownloadThread writeDownloadFile face request exception");
				itemInfo.setDownload_status(Constants.Status.NET_ERROR);
				return count_length;	
			
			}
			
			Debug.d("DownloadThread writeDownloadFile length:"
					+ length + " ;retry_request_time+"
					+ retry_request_time +  " ;after 5 retry " + " after;requestExcp:" + requestExcp);
			
			Debug.d("DownloadThread" , " writeDownloadFile length:"
					+ length + " ;retry_request_time+"
					+ retry_request_time +  " ;after 5 retry " + " after;requestExcp:" + requestExcp);
			


			Debug.d("DownloadThread" , " length:" + length + " ; count_length:"
					+ count_length + " ; getDownloaded_size:"
					+ itemInfo.getDownloaded_size() + " ; getTotal_size:"
					+ itemInfo.getTotal_size());
			
			int retry_write_time = 0;
			boolean writeFileExcp = false;
			writeFileResult = -1;
			// 数据没有读完,或者全部读完,需要刷内存
			do {
				try {
					// End of stream writes out whatever dataBuffer holds; those bytes were already
					// counted when each chunk was read.
					if (-1 == length) {
						// end ,write last file mem
						flushDownloadFile(randomAccessFile);
						return count_length;
					}
					count_length += length;
					itemInfo.setDownloaded_size(itemInfo.getDownloaded_size()
							+ length);
					updateDownloadAppMemory(itemInfo);
					writeFileResult = writeDownloadFile(randomAccessFile, readBuffer, length);
				} catch (Exception e) {
					e.printStackTrace();
					writeFileExcp = true;
					
					retry_write_time++;
					try {
						Thread.sleep(RETRY_SLEEP_TIME); 
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

			} while (writeFileResult < 0 && retry_write_time < MAX_RETRY_TIME);

			// The DB is updated only after a chunk actually reached the file.
			if (writeFileResult > 0) {
				updateDownloadAppDB(itemInfo);
			}

			if (writeFileExcp) {
				itemInfo.setDownload_status(Constants.Status.FILE_ERROR);
				break;
			} else {
				// A negative contentlength, meaning unknown length, never matches, so such a
				// stream runs until read returns -1.
				if (count_length == contentlength) {
					try {
						flushDownloadFile(randomAccessFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			}
			
		}
		
		

		return count_length;
	}
}
