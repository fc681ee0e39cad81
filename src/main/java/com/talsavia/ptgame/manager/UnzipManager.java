/*
 * Extracts a downloaded zip package on its own thread, sends progress to a shared event
 * dispatcher, records the extracted paths in the apptb table and hands the bundled apk to the
 * installer. run calls unZipFile with the file and target folder. On success it reports and
 * dequeues the task. On any exception it dequeues the task, sends a -1 progress event, reports the
 * error and deletes the paths the table lists for the code. Progress runs from 0 to 1000 and is
 * throttled through static state shared by all instances. Each entry's destination is checked
 * against the target folder before anything is written.
 */
package com.talsavia.ptgame.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsavia.ptgame.db.AppSqliteHelper;
import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.extension.IEventDispatcher;
import com.talsavia.ptgame.impl.AppImpl;
import com.talsavia.ptgame.service.AppService;
import com.talsavia.ptgame.utils.Debug;
import com.talsavia.ptgame.utils.Report;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnzipManager extends Thread {
	private File zip_file;
	private String zip_path;
	private String code;
	private int version;
	private static final String TAG = "UnzipManager ";
	private String unzipFolderPath;

	public UnzipManager(File file, String code, int versionCode) {
		Debug.d(TAG
				+ " UnzipManager construct path:" + file + " ; code:" + code
				+ " ; version:" + versionCode);
		zip_file = file;
		this.code = code;
		version = versionCode;
	}

	public UnzipManager(File file, String path, String code, int versionCode) {
		Debug.d(TAG
				+ " UnzipManager construct path:" + file + " ; code:" + code
				+ " ; version:" + versionCode);
		zip_file = file;
		this.unzipFolderPath = path;
		this.code = code;
		version = versionCode;
	}

	public UnzipManager(String zip_path, String code, int versionCode) {
		Debug.d(TAG
				+ " UnzipManager construct path:" + zip_path + " ; code:"
				+ code + " ; version:" + versionCode);
		this.zip_path = zip_path;
		this.code = code;
		version = versionCode;
	}
	/**
	 * These are static, so one dispatcher and one throttle timestamp serve every instance.
	 */
	private static IEventDispatcher mDispatcher = null;
	private static long lastTime = 0L;
	/**
	 * This field changes only through setUnzipPercent; unZipFile tracks progress in a local
	 * variable of the same name.
	 */
	private int zipPercent = 0;

	public static void setmDispatcher(IEventDispatcher mDispatcher) {
		UnzipManager.mDispatcher = mDispatcher;
	}

	public int getUnzipPercent() {
		return zipPercent;
	}

	public static void updatePercent(String code, int percent) {
		long nowTime = System.currentTimeMillis();
		// At most one event goes out every 500 ms. The value 1000 always passes, so completion is
		// not throttled. With no dispatcher nothing is sent and lastTime stays unchanged.
		if (null != mDispatcher && (nowTime - lastTime > 500L || 1000 == percent)) {
			String[] msg = toHaxeMessage(code, percent);
			mDispatcher.dispatchEvent(BaseExtension.EventType.UnzipingPtk.getName(), msg);
			lastTime = nowTime;
		}
	}

	/**
	 * The payload is the code followed by the percent as a string.
	 */
	private static String[] toHaxeMessage(String code, int percent) {
		String[] message = new String[2];
		message[0] = code;
		message[1] = String.valueOf(percent);
		return message;
	}

	public void setUnzipPercent(int zip) {
		zipPercent = zip;
	}

	@Override
	public void run() {
		super.run();
		try {
			// Only the four-argument constructor sets both zip_file and unzipFolderPath, which
			// this call uses.
			boolean unzipResult = unZipFile(zip_file, unzipFolderPath, code, version);
			if(unzipResult){
				Report.reportUnzip(code, version, 22, "unzipsucess");
				AppInstallTaskManager.getInstance().dequeueDownload(code);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Debug.d(TAG+"6-7 exception :" + e.getMessage());
			AppInstallTaskManager.getInstance().dequeueDownload(code);
			if (mDispatcher != null) {
				mDispatcher.dispatchEvent(BaseExtension.EventType.UnzipingPtk.getName(), toHaxeMessage(code, -1));
			}
			Report.reportUnzip(code, version, 21, "unziperror");
			// Cleanup runs last, after listeners have been told about the failure.
			clearUnzipData(code, version);
		}
	}
	
	public static void clearUnzipData(String code,int version){
		AppSqliteHelper mhelper = AppSqliteHelper.getInstance(AppService.getContext());
		Cursor mCursor = null;
		String savedDataPaths;
		ContentValues values = new ContentValues();
		if (mhelper != null) {
			// Every row for the code is visited; its data_file_path holds the comma-joined list
			// written by unZipFile.
			mCursor = mhelper.query("apptb", null, "code =? ", new String[] { code });
			while (mCursor != null && mCursor.moveToNext()) {
				String[] dataPaths;
				savedDataPaths = mCursor.getString(mCursor.getColumnIndex("data_file_path"));
				if (savedDataPaths != null) {
					dataPaths = savedDataPaths.split(",");
					for (int i = 0; i < dataPaths.length; i++) {
						String dataPath = dataPaths[i];
						// delete file
						if (FileManager.isFileExist(dataPath)) {
							FileManager.deleteFile(dataPath);
						}
					}
				}
			}
			// After the files are deleted, the column is blanked for the code so the stale list is
			// no longer stored.
			values.clear();
			values.put("data_file_path", "");
			mhelper.update("apptb", values, "code", new String[] { code });
		}
		
		if(mCursor != null && !mCursor.isClosed()){
			mCursor.close();
		}
	}

	// 防止压缩包条目写到解压目录之外
	private static boolean isInsideFolder(File file, String folderPath) throws IOException {
		// Canonical paths resolve dot segments and symlinks before the comparison. The separator
		// suffix keeps a sibling such as /data/gameX from matching the base /data/game.
		String base = new File(folderPath).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	// code与version未做特殊判断
	public static boolean unZipFile(File zipfile, String folderPath,
			String code, int version) throws ZipException, IOException {
		// Resetting the shared timestamp here puts the 0 update just below inside the 500 ms
		// window, so that first update is throttled.
		lastTime = System.currentTimeMillis();
		Debug.d(TAG
				+ ":  upZipFile() filename:" + zipfile.getPath()
				+ " ;folderPath: " + folderPath + " ; code:" + code
				+ " ; version:" + version);
		Debug.d(TAG+"1");
		StringBuilder mBuilder = new StringBuilder();
		File filePath = null;
		int zipPercent=0;
		ZipFile zfile = new ZipFile(zipfile);
		Debug.d(TAG+"2");
		// Progress is measured against the compressed archive size, so the extracted bytes can
		// exceed it.
		long zipSize = zipfile.length();// 当前Zip文件的大小
		long unzippedSize = 0;
		updatePercent(code, zipPercent);
		Enumeration<?> zList = zfile.entries();
		Debug.d(TAG+"3");
		// One 1 MiB buffer is reused for every entry.
		byte buf[] = new byte[1048576];
		ZipEntry ze = null;
		while (zList.hasMoreElements()) {
			Debug.d(TAG+"4");
			ze = (ZipEntry) zList.nextElement();
			if (ze.isDirectory()) {
				String dirstr = folderPath + File.separator + ze.getName();
				// The name's bytes are taken as GBK and read back as UTF-8 before the path is
				// built.
				String dirstr1 = new String(dirstr.getBytes("gbk"), "utf-8");
				File f = new File(dirstr1);
				if (!isInsideFolder(f, folderPath)) {
					throw new IOException("zip entry outside target folder: " + ze.getName());
				}
				f.mkdir();
				continue;
			}
			Debug.d(TAG+"5");
			String zeName = ze.getName();
			// The leading separator lets getRealFileName treat the entry's folders as path
			// segments.
			File ff = getRealFileName(folderPath, File.separator + zeName);
			if(!zeName.endsWith(".apk")){
				mBuilder.append(ff.getPath());
				mBuilder.append(",");
			}
			Debug.d(TAG, " file name is :" + ff.getPath());
			Debug.d(TAG+" file name is :" + ff.getPath());
			// Any .apk entry is written as code!!version.apk instead of under its own name. For
			// code g and version 3 that is g!!3.apk. filePath keeps the last such file for
			// installation.
			if(zeName.endsWith(".apk")){
				ff = getRealFileName(folderPath, File.separator + code+ "!!"+version+".apk");
				mBuilder.append(ff.getPath());
				mBuilder.append(",");
				filePath = ff;
			}
			// The check runs after any renaming and before the output is opened, so nothing is
			// written outside the folder.
			if (!isInsideFolder(ff, folderPath)) {
				throw new IOException("zip entry outside target folder: " + zeName);
			}

			Debug.d(TAG+"6");
			OutputStream os = new BufferedOutputStream(
					new FileOutputStream(ff));
			InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
			Debug.d(TAG+"6-6-7os = " + os + "    is = " + is);
			int readLen = 0;
			while ((readLen = is.read(buf, 0, 1048576)) != -1) {
				Debug.d(TAG+"6-7");
				os.write(buf, 0, readLen);
				unzippedSize += readLen;
				// While extracted bytes stay below the archive size, the value is floor(1000 *
				// done / size); 4 MB of a 10 MB archive gives 400. Once the extracted bytes reach
				// the archive size, the value stops changing until the final 1000.
				if (0 == unzippedSize) {
					zipPercent = 0;
				} else if (unzippedSize < zipSize) {
					zipPercent = (int) Math
							.floor(1000 * ((unzippedSize / (double) zipSize)));
				}
				// Values from 991 to 999 are sent as 990, which leaves the step past 990 to the
				// completion event.
				if (1000 > zipPercent && zipPercent > 990) {
					updatePercent(code, 990);
				} else {
					updatePercent(code, zipPercent);
				}
			}
			Debug.d(TAG+"7");
			is.close();
			os.close();
		}
		zfile.close();
		// With a dispatcher set, completion is always sent, because 1000 bypasses the throttle.
		zipPercent = 1000;
		Debug.d(TAG+"8");
		updatePercent(code, zipPercent);
		Debug.d(TAG+" upZipFile finish");
		Debug.d(TAG, " upZipFile finish");
		ContentValues values = new ContentValues();
		String saved_data_path = mBuilder.toString();
		// The trailing comma left by the loop is removed, so a,b, becomes a,b.
		if(saved_data_path != null && saved_data_path.endsWith(",")){
			saved_data_path = saved_data_path.substring(0, saved_data_path.lastIndexOf(","));
			Debug.d(TAG+" upZipFile finish update data file path:" + saved_data_path);
		}
		values.clear();
		values.put("code", code);
		values.put("version", version);
		values.put("data_file_path", saved_data_path);
		updateDB(code, version, values);
		// filePath is set only by an .apk entry, and the installer receives that renamed path.
		AppImpl.install(filePath.getPath());
		return true;
	}

	public static void updateDB(String code, int version, ContentValues values){
		Debug.d(TAG + " updateDB updateDB code:" + code);
		AppSqliteHelper helper = AppSqliteHelper.getInstance(AppService.getContext());
		Cursor mCursor = helper.query("apptb", null, "code =? ",
				new String[] { code });
		// moveToNext inside this log message advances the cursor, but only getCount decides
		// between update and insert.
		Debug.d(TAG + " updateDB mCursor:" + mCursor + " ;moveToNext"
				+ mCursor.moveToNext() + " ;getCount" + mCursor.getCount());
		// A row that already exists for the code is updated. Otherwise the values, which include
		// code and version, are inserted as a new row.
		if (mCursor.getCount() > 0) {
			Debug.d(TAG
					+ " zip file is in download db");
			helper.update("apptb",values, "code",new String[]{code});
		} else {
			Debug.d(TAG
					+ " zip file is not in download db");
			helper.insert("apptb",values);
		}
		if(mCursor != null && !mCursor.isClosed()){
			mCursor.close();
		}	
	}

	/*
	 * 给定根目录，返回一个相对路径所对应的实际文件名.
	 * 
	 * @param baseDir 指定根目录
	 * 
	 * @param absFileName 相对路径名，来自于ZipEntry中的name
	 * 
	 * @return java.io.File 实际的文件
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		// The name is split on /, and every segment but the last becomes a directory under baseDir
		// while the last becomes the file name. For a folder a holding b.dat, the result is
		// baseDir/a/b.dat, and baseDir/a is created.
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				try {
					substr = new String(substr.getBytes("gbk"), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);

			}
			boolean inside = false;
			try {
				inside = isInsideFolder(ret, baseDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Directories are created only when the joined path stays inside baseDir. A
			// canonicalization failure counts as outside.
			if (inside && !ret.exists())
				ret.mkdirs();
			substr = dirs[dirs.length - 1];
			ret = new File(ret, substr);
			return ret;
		}
		// A name without any / returns baseDir itself.
		return ret;
	}
}
