/*
 * Manages the on-disk layout for downloads, where each file sits under base/ptgame/download. The
 * base comes either from a caller or from the current_download_path key of the download_preference
 * store. The directories must exist before a file is made there, so getPtRandomAccessFile creates
 * them, then creates the file, and only then opens it for read-write access. Other helpers seek
 * within an open file, estimate whether the volume has room for the rest of a download, and delete
 * or list downloaded files.
 */
package com.talsavia.ptgame.manager;

import com.talsavia.ptgame.info.DownloadItemInfo;
import com.talsavia.ptgame.utils.Debug;

import java.io.File;
import java.io.IOException;

public class PtStorageManager {
	private static final String TAG = "PtStorageManager ";
	
	public static final String DATA_PATH = "/data/data";
	private static final double APK_MULTIPLE = 1.5;
	private static final double PTK_MULTIPLE = 1.0;

	public static void createDownloadDir(String filesp) {
		FileManager.mkDir(filesp + File.separator + "ptgame");
		FileManager.mkDir(filesp + File.separator + "ptgame" + File.separator
				+ "download");
	}

	public static void createDownloadDir() {
		String filesp = DownloadSharePreferanceManager.getStringSharedPreference("download_preference",
				"current_download_path");
		// When the preference has never been set, the stored path is null and no directory is
		// created.
		if (filesp != null) {
			FileManager.mkDir(filesp+ File.separator + "ptgame");
			FileManager.mkDir(filesp+ File.separator + "ptgame"
					+ File.separator + "download");
		}
	}

	public static File createDownloadFile(String fileName) {
		File file = FileManager.createFile(fileName, null);
		Debug.d(TAG+" createDownloadFile file:"+file);
			// Null is returned unless the file exists after the create call, so callers can treat
			// null as failure.
			if (!file.exists()) {
				file = null;
			}
  		return file;
	}

	public static String getAbsoluteDownloadPath(String save_path, String file_name){
		String path =save_path + File.separator + "ptgame"
		+ File.separator + "download" + File.separator+file_name;
		Debug.d(TAG+" getAbsoluteDownloadPath:"+path);
		return path;
	}
	public static PtAccessFile getPtRandomAccessFile(String save_Path){
		PtAccessFile randomAccessFile = null;
		// The directories come from the stored preference path, not from save_Path, which is the
		// full file path handed to createDownloadFile.
		createDownloadDir();
		File downloadAvailableFile = createDownloadFile(save_Path);
		if (downloadAvailableFile != null) {
				randomAccessFile = PtAccessFile.getAccessInstance(save_Path, "rw");
		}
		return randomAccessFile;
	}
	
	public static boolean seekPtAccessFile(PtAccessFile ptAccessFile, long position){
		boolean isSeek = true;
		// A failed seek is reported as false instead of being thrown to the caller.
		try {
			ptAccessFile.seek(position);
		} catch (IOException e) {
			e.printStackTrace();
			isSeek = false;
		}
		return isSeek;
	}

	public static boolean checkDownloadSpaceEnough(DownloadItemInfo item) {
		Debug.d(TAG+" checkDownloadSpaceEnough()");		
		boolean isEnough = false;
		String save_path = item.getSaved_path();
		String file_name = item.getFile_name();
		long current_size = item.getDownloaded_size();
		long total_size = item.getTotal_size();
		long spaceleft = CommonStorageManager.readBlockSpaceSize(save_path);// 获取正确的存储路径
		// apk方式计算：(总大小-已下载大小)*1.5 < 剩余空间 ；ptk方式计算：总大小*2.5 < 剩余空间
		if (file_name.contains(".apk")) {
			// An apk needs 1.5 times the bytes still to fetch. With a 100 MB total and 40 MB done
			// it needs 90 MB, and the comparison is strict, so exactly 90 MB free is not enough.
			double apk_need_space = (total_size - current_size) * APK_MULTIPLE;
			 if(apk_need_space < spaceleft){
			 isEnough = true;
			 }else{
			 isEnough = false;
			 }
			
		} else if (file_name.contains(".ptk")) {
			// A ptk needs 2.5 times its full size regardless of progress. A name containing
			// neither extension leaves isEnough false.
			double ptk_need_space =  total_size * 2.5;
			if (ptk_need_space < spaceleft) {
				isEnough = true;
			} else {
				isEnough = false;
			}
		}

		Debug.d(TAG+" checkDownloadSpaceEnough() enough:"+isEnough);
		return isEnough;
	}


	public static void deleteDownloadFileByPath(String save_path,
			String file_name) {
		File f = new File(save_path + File.separator + "ptgame" + File.separator
				+ "download" + File.separator + file_name);
		if (f.exists()) {
			f.delete();
		}
	}
	public static File[] getDownlaodedUninstalledFile(String basePath){
		Debug.d(TAG+" getDownlaodedUninstalledFile() path:"+basePath);	
		File[] arrayFile = null;
		// No separator is added after basePath, so it must already end with one. A missing
		// directory yields null, as does listFiles on an I/O error.
		File file = new File(basePath+ "ptgame"+File.separator+"download");
		if(file.exists()){
			arrayFile = file.listFiles();
		}
		Debug.d(TAG+" getDownlaodedUninstalledFile() path:"+basePath+" ;arrayFile size:"+(arrayFile == null ? 0 : arrayFile.length));	
		return arrayFile;
	}
	
	public static String[] getDownlaodedUninstalledPath(String basePath){
		Debug.d(TAG+" getDownlaodedUninstalledPath() path:"+basePath);	
		String[] arrayPath = null;
		// Unlike the method above, this lists names directly in basePath rather than in its
		// ptgame/download subfolder.
		File file = new File(basePath);
		if(file.exists()){
			arrayPath = file.list();
			
		}
		Debug.d(TAG+" getDownlaodedUninstalledPath() path:"+basePath+" ;arrayPath size:"+(arrayPath == null ? 0 : arrayPath.length));	
		return arrayPath;
	}
}
