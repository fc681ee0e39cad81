/*
 * Static helpers for a game downloader on Android, kept under the external storage folder ptgame
 * with its subfolders apk and download. Downloaded archives are unpacked by unZipFile, which
 * writes progress to the shared unzipPercent field. Every entry name it unpacks is logged into a
 * record file named code plus version, and removeGameDataByRecoderFile later reads that file back
 * to delete those files. APKs are named code!!version.apk; getApks, getCode and getVersion parse
 * that name, and installGame, remove, launchGame and uninstallGame act on it through the context
 * from HaxeAndroidImpl. Logging goes through the pritLog family, which prints nothing unless DEBUG
 * is set.
 */
package com.talsavia.ptgame.downloadutil;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.talsavia.ptgame.downloaddb.GrapeDownloadControl;
import com.talsavia.ptgame.downloaddb.GrapeDownloadStatus;
import com.talsavia.ptgame.downloaddb.GrapeRtunInfo;
import com.talsavia.ptgame.downloaddb.GrapeSqDBHelper;
import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class GrapeHelper {
	public static final String TAG = "GrapeHelper";
	public static final String DEBUGTAG = "putaogame";
	public static final String DEBUGTHREAD = "putaothread";
	public static final String DEBUGRETRYTAG = "putaoretry";
	/**
	 * Gates all three prit*Log helpers; setDebug changes it at runtime for the whole process.
	 */
	public static boolean DEBUG = false;
	/**
	 * Unzip progress in tenths of a percent (0 to 1000), written by unZipFile and read by
	 * getUnzipPrecent; it is static, so overlapping unzips would share it.
	 */
	public static int unzipPercent = 0;

	static public int getUnzipPrecent() {
		return unzipPercent;
	}

	/**
	 * The log line is printed before the flag changes, so it shows only when debug was already on.
	 */
	public static void setDebug(boolean set) {
		pritLog(TAG + ": setDebug " + set);
		DEBUG = set;
	}

	public static void pritLog(String msg) {
		if (DEBUG) {
			Log.i(DEBUGTAG, msg);
		}
	}

	public static void pritThreadLog(String msg) {
		if (DEBUG) {
			Log.i(DEBUGTHREAD, msg);
		}
	}

	public static void pritRetryLog(String msg) {
		if (DEBUG) {
			Log.i(DEBUGRETRYTAG, msg);
		}
	}

	/**
	 * Runs cat /proc/cpuinfo and returns the trimmed text after the colon on the first line
	 * starting with "Hardware", for example "Hardware\t: abc" gives "abc"; if no such line
	 * appears, it returns an empty string once the output ends.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	static public String getModel() {
		pritLog(TAG + ": getModel");
		String mModel = "";
		Process process = null;
		String command = "cat /proc/cpuinfo";
		try {
			process = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
			pritLog(TAG + ": IOException :" + e.getMessage());
		}
		InputStreamReader in = new InputStreamReader(process.getInputStream());
		LineNumberReader reader = new LineNumberReader(in);
		String line;
		while (true) {
			try {
				line = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				// A line that fails to read is skipped and reading goes on; only a null line (end
				// of output) ends the loop without a match.
				continue;
			}
			if (line == null) return mModel;
			if (!line.isEmpty()) {
				Log.v(TAG, "Get line:" + line);
				if (line.startsWith("Hardware")) {
					mModel = line.substring(line.indexOf(":") + 1,
							line.length());
					mModel = mModel.trim();
					try {
						reader.close();
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
						pritLog(TAG + ": IOException :" + e.getMessage());
					}
					pritLog(TAG + ": getModel end return mModel :" + mModel);
					return mModel;
				}
			}
		}
	}

	/**
	 * Builds a lowercase hex string from the hardware address of the first interface whose name
	 * starts with wlan or eth and reports one. It returns null if the interface list cannot be
	 * read, and an empty string if no matching interface is found.
	 */
	@SuppressLint("DefaultLocale")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	static public String getSerial() {
		pritLog(TAG + ": getSerial ");
		// try to find mac address
		String result = "";
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		// search which address to use
		byte[] mac_bytes = null;
		boolean only_wired = false;
		while (interfaces.hasMoreElements()) {
			NetworkInterface interf = interfaces.nextElement();
			String name = interf.getName().toLowerCase();
			if (only_wired && !name.startsWith("eth"))
				continue;
			if (name.startsWith("wlan") || name.startsWith("eth")) {
				try {
					mac_bytes = interf.getHardwareAddress();
				} catch (SocketException e) {
					e.printStackTrace();
				}
				// Interfaces with no readable address, such as a down adapter, are skipped and the
				// search goes on.
				if (mac_bytes == null)
					continue;
				for (int i = 0; i < mac_bytes.length; i++) {
					// Bytes 0x00 to 0x0F pass this test and get a leading zero, so 0x05 becomes
					// "05".
					if ((mac_bytes[i] & 0x0F) == mac_bytes[i])
						result += "0";

					// A byte with the high bit set is negative once widened to int, so toHexString
					// returns eight digits; for 0xA3 that is "ffffffa3", and characters 6 to 8
					// keep "a3".
					if ((mac_bytes[i] & 0x80) != 0)
						result += Integer.toHexString(mac_bytes[i]).substring(
								6, 8);
					else
						result += Integer.toHexString(mac_bytes[i]);
				}
				break;
			}
		}
		pritLog(TAG + ": getSerial end :" + result);
		return result;
	}

	/**
	 * Starts the launcher activity of the installed package named by code, passing an extra
	 * ptgame=1 in the intent. If there is no context, the package is missing, or it has no
	 * launcher activity, the method only logs.
	 */
	static public void launchGame(String code) {
		pritLog(TAG + ":  launchGame code:" + code);
		Context mContext = HaxeAndroidImpl.getContext();
		if (mContext == null) {
			pritLog(TAG + ":  launchGame error context is null:");
		} else {
			try {
				// Throws NameNotFoundException when the package is not installed; the catch below
				// turns that into a log line.
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(
						code, 0);
				Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
				resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				resolveIntent.setPackage(pi.packageName);

				List<ResolveInfo> apps = mContext.getPackageManager()
						.queryIntentActivities(resolveIntent, 0);

				// Only the first resolved launcher activity is used.
				ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
				if (ri != null) {
					String packageName = ri.activityInfo.packageName;
					String className = ri.activityInfo.name;

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);

					ComponentName cn = new ComponentName(packageName, className);

					// NEW_TASK is required because the context from HaxeAndroidImpl need not be an
					// Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle data = new Bundle();
					data.putInt("ptgame", 1);
					intent.putExtras(data);
					intent.setComponent(cn);
					mContext.startActivity(intent);

				}
			} catch (PackageManager.NameNotFoundException nameNotFoundException) {
				pritLog(TAG + ":  NameNotFoundException msg:"
						+ nameNotFoundException.getMessage());
			}
			pritLog(TAG + ":  launchGame end code:" + code);
		}

	}

	/**
	 * Asks the system to show its uninstall screen for the package code. Nothing happens without a
	 * context, and the removal itself is left to the user.
	 */
	public static void uninstallGame(String code) {
		pritLog(TAG + ":  uninstallGame code:" + code);
		Context mContext = HaxeAndroidImpl.getContext();
		
        if (null != mContext) {
        	pritLog(TAG + ":  uninstallGame context !=null:");
        	Uri packageURI = Uri.parse("package:" + code);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);
			uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(uninstallIntent);
        }

		pritLog(TAG + ":  uninstallGame end code:" + code);
	}

	/**
	 * Deletes the stored APK for this code and version from /ptgame/apk; a missing file is
	 * ignored.
	 */
	public static void remove(String code, int version) {
		pritLog("GrapeHelper remove code " + code + " version " + version);
		pritLog(TAG + ":  uninstallGame code:" + code + " version:" + version);
		String rootpath = Environment.getExternalStorageDirectory().getPath();
		String servePath = "/ptgame/apk";
		String apkname = code + "!!" + version + ".apk";
		File apkFile = new File(rootpath + servePath + "/" + apkname);
		pritLog("GrapeHelper remove code " + apkFile.getPath() + " >>apkname>>"
				+ apkname + ">>>>>exist>>" + apkFile.exists());
		if (apkFile.exists()) {
			pritLog(TAG + ":  uninstallGame apkFile:" + apkname + " exist:");
			apkFile.delete();
		}
		pritLog(TAG + ":  uninstallGame code:" + code + " version:" + version
				+ " end");
	}

	/**
	 * Deletes every file that the database helper's query on "code" returns, built from each row's
	 * path and fname columns; version is only logged.
	 */
	public static void removeDownloadTmpFile(String code, int version) {
		pritLog(TAG + ":  removeDownloadTmpFile code:" + code + " version:"
				+ version);
		GrapeSqDBHelper mHelper = GrapeSqDBHelper.getHelper(HaxeAndroidImpl.getContext());
		Cursor mCursor = mHelper
				.query("code", new String[] { code });
		// Holds the result of the last deletion attempted only, and stays false if no row pointed
		// to an existing file.
		boolean deleteResult = false;
		while (mCursor != null && mCursor.moveToNext()) {
			File tmpfile;
			String data_path = mCursor.getString(mCursor
					.getColumnIndex("path"));
			String file_name = mCursor.getString(mCursor
					.getColumnIndex("fname"));
			tmpfile = new File(data_path + "/" + file_name);
			pritLog(TAG + ":  removeDownloadTmpFile tmpfile path:"
					+ tmpfile.getPath());
			if (tmpfile.exists()) {
				deleteResult = tmpfile.delete();
			}
		}
		mCursor.close();
		pritLog(TAG + ":  removeDownloadTmpFile code:" + code + " version:"
				+ version + " end result;" + deleteResult);

	}

	/**
	 * Deletes the unzip record file, whose name is code and version joined with no separator, so
	 * code abc with version 3 gives /ptgame/apk/abc3.
	 */
	public static void deleteDataPathTmpFile(String code, int version) {
		pritLog("GrapeHelper deleteDataPathTmpFile code :" + code + " ; version:"+version);
		String rootpath = Environment.getExternalStorageDirectory().getPath();
		String servePath = "/ptgame";
		String filefinishPath = "/apk";
		File tmpfile;
		tmpfile = new File(rootpath + servePath + filefinishPath
				+ File.separator + code + version);
		if (tmpfile.exists()) {
			tmpfile.delete();
		}
	}

	/**
	 * Opens the system package installer on the file at the given full path; nothing happens if
	 * the file or context is missing.
	 */
	public static void installGame(String dir) {

		pritLog(TAG + ":  installGame dir:" + dir);
		String apkPath = dir;
		File apkfile = new File(apkPath);
		pritLog(TAG + ":  installGame file path is :" + apkfile);
		if (apkfile.exists()) {
			pritLog(TAG + ":  installGame file:" + apkfile.getName()
					+ " exist path:" + apkPath);
			Uri uri = Uri.fromFile(apkfile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// This MIME type makes ACTION_VIEW go to the package installer instead of a generic
			// viewer.
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			Context mContext = HaxeAndroidImpl.getContext();
			if (mContext != null) {

				mContext.startActivity(intent);
			} 
			else{
				pritLog(TAG + ":  installGame file:" + apkfile.getName()
						+ " faild context is :" + mContext);								
			}

		} else {
			pritLog(TAG + ":  installGame file:" + apkfile.getName()
					+ " not exist path:" + apkPath);
		}

	}

	/**
	 * Same as the path overload, but the path is built from code and version; for example, code
	 * abc with version 3 gives /ptgame/apk/abc!!3.apk.
	 */
	public static void installGame(String code, int version) {
		pritLog(TAG + ":  installGame code version:" + code + version);
		String rootpath = Environment.getExternalStorageDirectory().getPath();
		String servePath = "/ptgame";
		String filefinishPath = "/apk";
		String finishPath = rootpath + servePath + filefinishPath;
		String apkname = code + "!!" + version + ".apk";
		File apkfile = new File(finishPath + "/" + apkname);
		pritLog(TAG + ":  installGame file path is :" + apkfile);

		if (apkfile.exists()) {
			pritLog(TAG + ":  installGame file:" + apkfile.getName()
					+ " exist path:" + finishPath);
			Uri uri = Uri.fromFile(apkfile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			Context mContext = HaxeAndroidImpl.getContext();
			if (mContext != null) {

				mContext.startActivity(intent);
			}
			else{
				pritLog(TAG + ":  installGame file:" + apkfile.getName()
						+ " faild context is :" + mContext);								
			}
		} else {
			pritLog(TAG + ":  installGame file:" + apkfile.getName()
					+ " not exist path:" + finishPath);
		}

	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED; read-only or removed states give
	 * false.
	 */
	public static boolean checkSdCardMounted() {
		boolean result = false;
		String sdcardState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			result = true;
		}
		return result;
	}

	/**
	 * Creates ptgame, then ptgame/download and ptgame/apk on external storage, only when it is
	 * mounted. mkdir creates no missing parents, so the ptgame folder must be made first.
	 */
	public static void buildDefaultPath() {
		pritLog(TAG + ":  buildDefaultPath :");
		boolean madePath = false;
		if (checkSdCardMounted()) {
			File ptgame = null;
			File downloadpth = null;
			File apkpth = null;
			ptgame = new File(Environment.getExternalStorageDirectory()
					.toString() + "/ptgame" + "/");
			if (!ptgame.exists()) {
				pritLog(TAG + ":  buildDefaultPath ptgame:" + ptgame.getPath()
						+ " not exist");
				ptgame.mkdir();
			}
			downloadpth = new File(Environment.getExternalStorageDirectory()
					.toString() + "/ptgame" + "/download" + "/");
			if (!downloadpth.exists()) {
				pritLog(TAG + ":  buildDefaultPath downloadpth:"
						+ downloadpth.getPath() + " not exist");
				madePath = downloadpth.mkdir();
				pritLog(TAG + ":  buildDefaultPath downloadpth:" + madePath);
			}
			apkpth = new File(Environment.getExternalStorageDirectory()
					.toString() + "/ptgame" + "/apk" + "/");
			if (!apkpth.exists()) {
				pritLog(TAG + ":  buildDefaultPath apkpth:" + apkpth.getPath()
						+ " not exist");
				madePath = apkpth.mkdir();
				pritLog(TAG + ":  buildDefaultPath downloadpth:" + madePath);
			}

		}

	}

	/**
	 * Returns true as soon as any network the ConnectivityManager lists is CONNECTED, and false
	 * without a context or manager.
	 */
	public static boolean isNetworkAvailable() {
		boolean result = false;
		pritLog(TAG + ":  isNetworkAvailable :");
		Context mContext = HaxeAndroidImpl.getContext();
		if (mContext != null) {
			ConnectivityManager mConnectManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnectManager == null) {
				return false;
			} else {

				NetworkInfo[] info = mConnectManager.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						pritLog(TAG + ":  isNetworkAvailable state is:"
								+ info[i].getState());
						if (NetworkInfo.State.CONNECTED == info[i].getState()) {
							return true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Lists /ptgame/apk and returns code and version for each file ending in .apk whose name
	 * contains "!!". It returns an empty list when the folder is missing.
	 */
	public static ArrayList<GrapeRtunInfo> getApks() {
		pritLog(TAG + ":  getApks :");
		String spath = Environment.getExternalStorageDirectory()
				+ "/ptgame/apk";
		final String apkSuffix = ".apk";
		final String spilit = "!!";
		ArrayList<GrapeRtunInfo> mList = new ArrayList<GrapeRtunInfo>();
		File sdFile = new File(spath);
		if (sdFile.exists()) {
			if (sdFile.isDirectory()) {
				File[] filearray = sdFile.listFiles();
				if (filearray.length > 0) {
					for (int i = 0; i < filearray.length; i++) {
						String fName = filearray[i].getName();
						if (fName.endsWith(apkSuffix)
								&& fName.contains(spilit)) {
							pritLog(TAG + ":  getApks fName :" + fName);
							GrapeRtunInfo mInfo = new GrapeRtunInfo();
							String code = getCode(fName);
							int version = getVersion(fName);
							mInfo.setCode(code);
							mInfo.setVersion(version);
							mList.add(mInfo);
							pritLog(TAG + ":  getApks code is :" + code
									+ " ==version ===" + version);
						}
					}
				}
			}
		}
		pritLog(TAG + ":  getApks end:");
		return mList;
	}

	/**
	 * For code!!version.apk, the last "!" is the second of the pair, so cutting one before it
	 * drops both; "abc!!3.apk" gives "abc".
	 */
	public static String getCode(String str) {
		pritLog(TAG + ":  getCode:");
		final String spilit = "!";
		String code = str.substring(0, str.lastIndexOf(spilit) - 1);
		pritLog(TAG + ":  getCode end code:" + code);
		return code;

	}

	/**
	 * Parses the number between the last "!" and .apk, so "abc!!3.apk" gives 3.
	 */
	public static int getVersion(String str) {
		pritLog(TAG + ":  getVersion:");
		final String apkSuffix = ".apk";
		final String spilit = "!";
		String versionStr = "";
		int version = 0;
		versionStr = str.replace(apkSuffix, "");
		// The index is taken on the original name but applied to the name with .apk removed; both
		// share the same prefix, so the offset still matches. A non-numeric part makes parseInt
		// throw.
		version = Integer.parseInt(versionStr.substring(
				str.lastIndexOf(spilit) + 1, versionStr.length()));
		pritLog(TAG + ":  getVersion end version:" + version);
		return version;
	}

	/**
	 * Marks the download as unzipping, then extracts every entry under folderPath. Any .apk entry
	 * is redirected to /ptgame/apk/code!!version.apk, and each entry name is appended to the
	 * record file. It returns true or throws, and the progress is left at 1000 on success.
	 */
	static public boolean unZipFile(File zipFile, String folderPath,
			String code, int version) throws ZipException, IOException {
		pritLog(TAG + ":  upZipFile:");
		ContentValues unzipstart = new ContentValues();
		unzipstart.put("download_status", GrapeDownloadStatus.DOWNLOAD_COMPLETE_CHECK_COMPLETE_UNZIPING);
		GrapeDownloadControl.updateStatus(code, unzipstart);
		ZipFile zfile = new ZipFile(zipFile);
		// Progress is measured against the compressed file length, while unzippedSize counts
		// uncompressed bytes.
		long zipSize = zipFile.length();
		long unzippedSize = 0;
		Enumeration zList = zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[1024 * 1024];
		OutputStream os = null;
		InputStream is = null;
		// Creates the record file now if it is missing, so that removeGameDataByRecoderFile can
		// later find what was unpacked.
		File datafile = mkDataFileRecoderFile(code, version);
		while (zList.hasMoreElements()) {
			ze = (ZipEntry) zList.nextElement();
			// Rejects any entry with a ".." path part before anything is written for it, so no
			// file lands outside folderPath; the zip is closed before throwing.
			if (!isRelativeEntryName(ze.getName())) {
				zfile.close();
				throw new ZipException("Invalid zip entry name: "
						+ ze.getName());
			}
			if (datafile.exists()) {
				writeFileByLine(datafile, ze.getName());
			}
			if (ze.isDirectory()) {
				String dirstr = folderPath + File.separator + ze.getName();
				// Reads the name's GBK bytes back as UTF-8, the same conversion getRealFileName
				// applies to folder parts.
				dirstr = new String(dirstr.getBytes("gbk"), "utf-8");
				File f = new File(dirstr);
				f.mkdir();
				continue;
			}
			File outFile = getRealFileName(folderPath, File.separator + ze.getName());
			// Every .apk entry is written to one fixed name, so an archive holding several APKs
			// keeps only the last one written.
			if (ze.getName().endsWith(".apk")) {
				String fPath = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/ptgame" + "/apk";
				outFile = getRealFileName(fPath, File.separator + code + "!!"
						+ version + ".apk");
			}
			os = new BufferedOutputStream(new FileOutputStream(outFile));
			is = new BufferedInputStream(zfile.getInputStream(ze));
			int readLen = 0;
			while ((readLen = is.read(buf, 0, 1024 * 1024)) != -1) {
				os.write(buf, 0, readLen);
				unzippedSize += readLen;
				if (0 == unzippedSize) {
					unzipPercent = 0;
				} else if (unzippedSize < zipSize) {
					unzipPercent = (int) Math
							.floor((double) unzippedSize / (double) zipSize
									* 1000);
				}

			}

			is.close();
			os.close();
		}
		zfile.close();
		unzipPercent = 1000;
		pritLog(TAG + " upZipFile finish");
		return true;
	}

	/**
	 * Splits on both / and \ so a ".." part is caught with either separator.
	 */
	private static boolean isRelativeEntryName(String name) {
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits absFileName on "/", appends every part except the last under baseDir after
	 * GBK-to-UTF-8 re-decoding, and creates those folders. The last part is appended unchanged and
	 * is not created. A name with no "/" returns baseDir itself.
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		if (dirs.length > 1) {
			String substr;
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				try {
					substr = new String(substr.getBytes("gbk"), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);
			}
			if (!ret.exists())
				ret.mkdirs();
			substr = dirs[dirs.length - 1];
			ret = new File(ret, substr);
			return ret;
		}
		return ret;
	}

	/**
	 * Returns the record file /ptgame/apk/ followed by code and version, creating it if absent;
	 * for example, code abc with version 3 gives abc3.
	 */
	public static File mkDataFileRecoderFile(String code, int version) {
		pritLog("GrapeHelper mkDataFileRecoderFile code:"+code+" ;version:"+version);
		String rootpath = Environment.getExternalStorageDirectory().getPath();
		String servePath = "/ptgame";
		String filefinishPath = "/apk";
		String finishPath = rootpath + servePath + filefinishPath;
		boolean createfile = false;
		File file = new File(finishPath + "/" + code + version);
		if (!file.exists()) {
			try {
				createfile = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// createfile stays false when the file already existed, so this line also logs in that
		// normal case.
		if (!createfile){
			pritLog("GrapeHelper mkDataFileRecoderFile end code:"+code+" ;version:"+version + " ; result :"+createfile);
		}
		return file;
	}

	/**
	 * Appends one name and a line break to the file, opening and closing it on each call;
	 * IOExceptions are printed and swallowed.
	 */
	public static void writeFileByLine(File file, String filename) {
		pritLog("GrapeHelper writeFileByLine file path:"+file.getPath()+" ;filename:"+filename);
		FileWriter writer = null;

		try {
			writer = new FileWriter(file, true);
			BufferedWriter bwriter = new BufferedWriter(writer);
			bwriter.write(filename);
			bwriter.newLine();
			bwriter.close();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes path only if it is a regular file; a folder is left alone here, so use
	 * deleteDirectroy for folders.
	 */
	public static void deleteFile(String path) {
		pritLog("GrapeHelper deleteFile "+path);
		boolean delFileResult;

		File mFile = new File(path);
		if (mFile.exists() && mFile.isFile()) {
			delFileResult = mFile.delete();
			pritLog("GrapeHelper deleteFile "+path +"  ; result :"+ delFileResult);
		}
		if (mFile.exists() && mFile.isDirectory()) {

		}

	}

	/**
	 * Deletes a folder depth-first: files through deleteFile, subfolders by recursion, and then
	 * the emptied folder itself.
	 */
	public static void deleteDirectroy(String path) {
		pritLog("GrapeHelper deleteDirectroy  " + path);
		// The trailing separator is needed because children are built by plain string joining with
		// path.
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}

		File dirFile = new File(path);
		if (dirFile.exists() && dirFile.isDirectory()) {
			String[] dirList = dirFile.list();
			if (dirList.length > 0) {
				for (int i = 0; i < dirList.length; i++) {
					File dirSubFile = new File(path + dirList[i]);
					if (dirSubFile.exists() && dirSubFile.isFile()) {
						deleteFile(dirSubFile.getPath());
					}
					if (dirSubFile.exists() && dirSubFile.isDirectory()) {
						deleteDirectroy(dirSubFile.getPath());
					}
				}
			}

			// Fails and returns false if any child could not be removed, since File.delete only
			// removes empty folders.
			boolean result = dirFile.delete();

			pritLog("GrapeHelper deleteDirectroy path: " + result);
		}
	}
	
	/**
	 * Reads the record file for code and version line by line and deletes each listed name that is
	 * a regular file. Folders are left in place.
	 */
	public static String removeGameDataByRecoderFile(String code , int version){

		pritLog("GrapeHelper removeGameDataByRecoderFile code:"+code+" ; version:"+version);
		String rootpath = Environment.getExternalStorageDirectory().getPath();
		String servePath = "/ptgame";
		String filefinishPath = "/apk";
		String finishPath = rootpath + servePath + filefinishPath
				+ File.separator + code + version;
		FileReader reader = null;
		String content = null;
		File file = new File(finishPath);
		if (file.exists()){
		try {
			reader = new FileReader(file);
			BufferedReader breader = new BufferedReader(reader);
			while ((content = breader.readLine()) != null) {
				pritLog("GrapeHelper readFileByLine file content name:"+content);
				// Each recorded entry name is resolved against the external storage root, not
				// against the folder the archive was extracted into.
				File delfile = new File(
						Environment.getExternalStorageDirectory().getPath()
								+ "/" + content);
				if(delfile.exists() && delfile.isFile()){
					deleteFile(delfile.getPath());
				} 

			}
			breader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		pritLog("GrapeHelper readFileByLine end file content :"+ content);
		// Holds the last line read, which is null once reading ends normally or when no record
		// file exists.
		return content;
	}
}
