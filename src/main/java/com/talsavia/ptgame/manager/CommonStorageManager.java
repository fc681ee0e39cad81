/*
 * Reports the external storage path and state, and measures mounted volumes with StatFs,
 * converting byte counts to whole megabytes. getDeviceTotal and getStorageTotal take the first and
 * second entries of MountsManager's mounted-path list, read total bytes through readBlockSize,
 * then round with getSizeInMb. A StatFs failure is swallowed and yields 0 bytes, which getSizeInMb
 * reports as 0 MB.
 */
package com.talsavia.ptgame.manager;

import android.os.Environment;
import android.os.StatFs;

import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.utils.Debug;

import java.util.ArrayList;

public class CommonStorageManager {
	private static final String TAG = "CommonStorageManager";

	public static final double PTKMULTIPLE = 1.5;

	/**
	 * 获取sd卡路径
	 */
	public static String getSdcardPath() {
		String tmp = Environment.getExternalStorageDirectory().getPath();
		Debug.d(TAG + " getSdcardPath() path:" + tmp);
		return tmp;
	}

	/**
	 * 判断sd卡是否存在
	 */
	public static boolean isSdcardExist() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * 获取手机内部存储空间
	 */
	public static int getDeviceTotal() {
		// Expects at least one mounted path; the first entry is treated as internal storage.
		ArrayList<String> mList = MountsManager.getMountedPath(Common.mainContext);
		String devicePath = mList.get(0);
		long deviceTotalTmp = readBlockSize(devicePath);
		return getSizeInMb(deviceTotalTmp);
	}

	/**
	 * 获取手机SD卡空间
	 */
	public static int getStorageTotal() {
		int storageTotal = 0;
		ArrayList<String> mList = MountsManager.getMountedPath(Common.mainContext);
		// Only a second mounted path counts as the SD card; with fewer paths the result stays 0.
		if (mList.size() >= 2) {
			String storagePath = mList.get(1);
			long storageTotalTmp = readBlockSize(storagePath);
			storageTotal = getSizeInMb(storageTotalTmp);
		}
		return storageTotal;
	}

	/**
	 * 获取给定路径的总计文件存储空间
	 */
	public static long readBlockSize(String path) {
		long spacesize = 0;
		// Any exception from StatFs, such as for a path that is not mounted, is printed and leaves
		// the result at 0.
		try {
			StatFs sf = new StatFs(path);
			// 获取单个数据块的大小（Byte）
			long blockSize = sf.getBlockSize();
			// 数据块的总数量
			long blockCount = sf.getBlockCount();

			// Both factors are long, so large volumes do not overflow: 4096-byte blocks times
			// 1,000,000 blocks gives 4,096,000,000 bytes.
			spacesize = blockCount * blockSize;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return spacesize;
	}

	/**
	 * 获取给定路径的可用文件存储空间
	 */
	public static long readBlockSpaceSize(String path) {
		long spacesize = 0;
		try {
			StatFs sf = new StatFs(path);
			// 获取单个数据块的大小（Byte）
			long blockSize = sf.getBlockSize();
			// 空闲的数据块的数量
			long freeBlocks = sf.getAvailableBlocks();

			// Counts only blocks available to the app, not all free blocks.
			spacesize = freeBlocks * blockSize;
			Debug.d(TAG + " readBlockSpaceSize blockSize:" + blockSize
					+ " ;freeBlocks:" + freeBlocks + " ;spacesize:" + spacesize
					+ " ;path:" + path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spacesize;
	}

	/**
	 * 转换字节空间到 M
	 */
	public static int getSizeInMb(long size) {
		Debug.d(TAG + "getSizeInMb input size:" + size);
		int tmpSize = 0;
		// Sizes above 1 MiB are floored, so 5,500,000 bytes / 1,048,576 ≈ 5.24 gives 5. Exactly
		// 1,048,576 bytes falls to the else branch and returns 1. Any other nonzero size at or
		// below 1 MiB, negatives included, also reports 1, so it never shows as 0.
		if (size > 1024 * 1024) {
			tmpSize = (int) Math.floor(size / (1024 * 1024f));
		} else if (size == 0) {
			tmpSize = 0;
		} else {
			tmpSize = 1;
		}
		Debug.d(TAG + "getSizeInMb tmpSize:" + tmpSize);
		return tmpSize;
	}
}
