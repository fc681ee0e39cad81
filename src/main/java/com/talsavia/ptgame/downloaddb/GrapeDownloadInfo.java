/*
 * Holds one download's fields, which mirror the download table's columns, and decides whether that
 * download may start. startDownloadThread starts a GrapeDownloadThread only when the network is
 * up, external storage is mounted and free space exceeds 2.5 times the total size. Otherwise it
 * writes an error status to the database, reports the error through HaxeAndroidImpl and dequeues
 * the code from GrapeDownloadHandler. InfoReader builds an instance from a Cursor over the
 * download table.
 */
package com.talsavia.ptgame.downloaddb;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.downloadutil.GrapeHelper;

public class GrapeDownloadInfo {
	public static final String TAG = "GrapeDownloadInfo";
	private String code;
	private int version;
	private String download_url;
	private String md5;
	private int total_size;
	private int download_size;
	private String file_name;
	private String data_path;
	private long time;
	
	public GrapeDownloadInfo(){
		
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getTotal_size() {
		return total_size;
	}
	public void setTotal_size(int total_size) {
		this.total_size = total_size;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public int getDownload_size() {
		return download_size;
	}
	public void setDownload_size(int download_size) {
		this.download_size = download_size;
	}
	public String getFile_name() {
		return file_name;
	}
	public void setFile_name(String file_name) {
		this.file_name =file_name;
	}
	public String getData_path() {
		return data_path;
	}
	public void setData_path(String data_path) {
		this.data_path = data_path;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public String getDownload_url() {
		return download_url;
	}
	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}
	
	/**
	 * Returns the started thread, or null when a check fails. startDownload records only non-null
	 * threads as in progress.
	 */
	public Thread startDownloadThread( GrapeDownloadInfo info ){
		Thread mThread = null;
		boolean isNet = GrapeHelper.isNetworkAvailable();
		boolean isSdcard = GrapeHelper.checkSdCardMounted();
		long sdfreesize = GrapeStorageManager.readSDFreeSize();
		// Example: a total_size of 1000 gives a needsize of 2500. The float product is truncated
		// to long.
		long needsize = (long) (info.getTotal_size() * GrapeStorageManager.ReserveMultiples);
		GrapeHelper.pritLog(TAG + " startDownloadThread netAvailable :" +  isNet + " ; sdcardMounted:" + isSdcard+ " ; needSpace:" + needsize );
		
		if ( isNet && isSdcard && needsize < sdfreesize ){
	    	mThread = new GrapeDownloadThread(info);
	    	mThread.start();
	    	
	    } else{
	    	// The network check and the storage check are independent. With neither available,
	    	// both error statuses are written and reported, and the storage one is written last.
	    	if ( !isNet ){
		    	ContentValues statusval = new ContentValues();
		    	statusval.put(GrapeDBMetadata.COLUMN_DOWNLOAD_STATUS, GrapeDownloadStatus.DOWNLOAD_ERROR_NETERROR);
		    	GrapeDownloadControl.updateStatus(info.getCode(), statusval);			
				
				HaxeAndroidImpl.reportDownloadError(code, version, GrapeDownloadStatus.DOWNLOAD_ERROR_NETERROR);
				
				GrapeDownloadHandler.getDownloadHandler().dequeueDownload( info.getCode() );	
		    }
	    	
	    	if ( !isSdcard ||  needsize > sdfreesize  ){
                 ContentValues statusval = new ContentValues();
   		      	 statusval.put(GrapeDBMetadata.COLUMN_DOWNLOAD_STATUS, GrapeDownloadStatus.DOWNLOAD_ERROR_SPACEERRER);
     		     GrapeDownloadControl.updateStatus(info.getCode(), statusval);			
     			
	   		     HaxeAndroidImpl.reportDownloadError(code, version, GrapeDownloadStatus.DOWNLOAD_ERROR_SPACEERRER);
	   		  
    			 GrapeDownloadHandler.getDownloadHandler().dequeueDownload( info.getCode() );	
	    	}
		}	
		return mThread;
	}
	
	/**
	 * Wraps a Cursor that the caller supplies. The reader never closes it.
	 */
	public static class    InfoReader{
		private Cursor mCursor;
		public InfoReader ( Cursor cursor ){
			mCursor = cursor;
		}
		
		/**
		 * Each remaining row overwrites the values of the one before it, so the result reflects
		 * the last row. A null or empty cursor yields an instance with null strings and zero
		 * numbers.
		 */
		public GrapeDownloadInfo updateFromDB(){
			GrapeDownloadInfo mInfo  = new GrapeDownloadInfo();
			
			while(mCursor != null && mCursor.moveToNext()){
				
				mInfo.setCode( readString(GrapeDBMetadata.COLUMN_CODE));
				mInfo.setVersion( readInt (GrapeDBMetadata.COLUMN_VERSION) );
				mInfo.setData_path( readString(GrapeDBMetadata.COLUMN_DATA_PATH ));
				mInfo.setDownload_size( readInt (GrapeDBMetadata.COLUMN_DOWNLOAD_SIZE ) );
				mInfo.setDownload_url( readString(GrapeDBMetadata.COLUMN_DOWNLOAD_URL));
				mInfo.setFile_name( readString(GrapeDBMetadata.COLUMN_FILENAME ));
				mInfo.setMd5( readString( GrapeDBMetadata.COLUMN_MD5 ));
				mInfo.setTotal_size( readInt (GrapeDBMetadata.COLUMN_TOTAL_SIZE ) );
				mInfo.setTime( readInt (GrapeDBMetadata.COLUMN_TIME ) );
			}
			
			return mInfo;
		}
		
		/**
		 * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
		 * cursor.
		 */
		private int readInt( String column ){
			return mCursor.getInt(mCursor.getColumnIndexOrThrow(column));
		}

		private String readString( String column ) {
			int columnIndex = mCursor.getColumnIndexOrThrow(column);
			String str = mCursor.getString(columnIndex);
			// Empty text becomes null, so callers see empty and missing values alike as null.
			if (TextUtils.isEmpty(str)) {
				str = null;
			}
			return str;
		}
		
	}
}
