/*
 * File and storage helpers for the download code: existence and size checks, file creation and
 * deletion, and the free or total space of external storage and of the data partition. Space
 * figures come from StatFs as block size times a block count. GrapeDownloadInfo compares
 * readSDFreeSize against a file's total size times ReserveMultiples before it starts a download.
 */
package com.talsavia.ptgame.downloaddb;

import android.annotation.TargetApi;
import android.os.Environment;
import android.os.StatFs;

import com.talsavia.ptgame.downloadutil.GrapeHelper;

import java.io.File;
import java.io.IOException;

public class GrapeStorageManager {
	
	private static final String TAG = "GrapeStorageManager";
	
	/**
	 * Multiplier applied to a download's total size to give the free space it requires.
	 */
	public static final float ReserveMultiples = 2.5f;
	
	/**
	 * path and filenm are joined with no separator, so path must end with one, as in "/a/" +
	 * "b.zip".
	 */
	public static boolean checkFileExist( String path, String filenm ){
		GrapeHelper.pritLog(TAG + " checkFileExist " + " " + path + filenm);
		boolean isexit = false;
		File mfile = new File( path + filenm );
		if ( mfile.exists() ){
			isexit = true;
		}
		
		return isexit;
	}
	
	public static boolean checkFileExist( String filepath ){
		GrapeHelper.pritLog(TAG + " checkFileExist " + " "  + filepath);
		boolean isexit = false;
		File mfile = new File( filepath );
		if ( mfile.exists() ){
			isexit = true;
		} 
		
		return isexit;
	}
	
	/**
	 * Returns 0 for a missing file, the same as for an empty one.
	 */
	public static long getFileRealySize( String path, String filenm ){
		GrapeHelper.pritLog(TAG + " getFileRealySize " + " " + path + filenm);
		long size = 0;
		File mfile = new File( path + filenm );
		if ( mfile.exists() ){
			size = mfile.length();
		}
		
		GrapeHelper.pritLog(TAG + " getFileRealySize " + " " + filenm + " size is:" + size );
		
		return size;
	}
	
	@TargetApi(18)
	public static long readSDFreeSize(){
		GrapeHelper.pritLog(TAG + " getSDFreeSize " + " ");
        //取得SD卡文件路径  
        File sdcardDir = Environment.getExternalStorageDirectory(); 
        StatFs tatfs = new StatFs(sdcardDir.getPath());  
        //获取单个数据块的大小(Byte)  
        long blockSize = tatfs.getBlockSize();  
        //返回一个文件系统中的总Block数
        long allblocks = tatfs.getBlockCount();
        //返回文件系统中空闲block数
        long availableBlocks = tatfs.getAvailableBlocks();
       
        // Free bytes: 4096-byte blocks with 1000 of them available give 4,096,000. The product is
        // computed in long.
        return blockSize*availableBlocks;  
	}
	
	@TargetApi(18)
	public static long readSDSize(){
		GrapeHelper.pritLog(TAG + " getSDFreeSize " + " ");
        //取得SD卡文件路径  
        File sdcardDir = Environment.getExternalStorageDirectory(); 
        StatFs tatfs = new StatFs(sdcardDir.getPath());  
        //获取单个数据块的大小(Byte)  
        long blockSize = tatfs.getBlockSize();  
        //返回一个文件系统中的总Block数
        long allblocks = tatfs.getBlockCount();
        //返回文件系统中空闲block数
        long availableBlocks = tatfs.getAvailableBlocks();
       
        // Total capacity rather than free space: the block size times all blocks.
        return blockSize*allblocks;  
	}

	
	/**
	 * The same free-space computation as readSDFreeSize, run on the internal data directory
	 * instead of external storage.
	 */
	public static long readSystemFreeSize(){
		GrapeHelper.pritLog(TAG + " readSystemFreeSize " + " ");
		File mfile = Environment.getDataDirectory();
		StatFs tstfs = new StatFs( mfile.getPath() );
		long blockSize = tstfs.getBlockSize();
		long blockCount = tstfs.getBlockCount();
		long availableBlocks = tstfs.getAvailableBlocks();
		
		return blockSize * availableBlocks;
	}
		
	/**
	 * The total capacity of the internal data directory.
	 */
	public static long readSystemSize(){
		GrapeHelper.pritLog(TAG + " readSystemFreeSize " + " ");
		File mfile = Environment.getDataDirectory();
		StatFs tstfs = new StatFs( mfile.getPath() );
		long blockSize = tstfs.getBlockSize();
		long blockCount = tstfs.getBlockCount();
		long availableBlocks = tstfs.getAvailableBlocks();
		
		return blockSize * blockCount;
	}
	
	
	/**
	 * Returns true only when this call created the file. False also covers a file that already
	 * exists, unmounted storage and an IOException. createNewFile needs the parent directory to
	 * exist already.
	 */
	public static boolean createDownloadFile( String path, String filename  ){
		boolean created = false;
		GrapeHelper.pritLog(TAG + " createDownloadFile " + " file is:" +  path + filename );
		boolean issdmount = GrapeHelper.checkSdCardMounted();
		if ( !issdmount ){
			GrapeHelper.pritLog(TAG + " createDownloadFile " +  " sdcard not mount:" );
			return created;
		}
		
		File mfile = new File( path + filename );
		if ( !mfile.exists() ){
			try {
				created = mfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				GrapeHelper.pritLog(TAG + " createDownloadFile " + " file exception:" + e.getMessage() );
			}
		}
		
		return created;
	}
	
	/**
	 * A missing file is ignored, and the result of delete is only logged.
	 */
	public static void deleteFile( String filepth ){
		GrapeHelper.pritLog(TAG + " deleteFile" + " filepath :" + filepth );
		File mfile = new File( filepth );
		boolean deleResult = false;
		if ( mfile.exists() ){
			deleResult = mfile.delete();
			GrapeHelper.pritLog(TAG + " deleteFile end result :" +  deleResult );
		}
	}

	
}
