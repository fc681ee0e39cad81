/*
 * Converts a byte count to whole megabytes, rounding any partial megabyte up.
 */
package com.talsavia.ptgame.utils;

/**
 * 数据转换辅助
 */
public class DataUtil {

	private static int SIZEOFMEGABYTES = 1024*1024;
	public static int convertToMegaBytes(long bytes){
		// The cast to double makes the division fractional before ceil. For example 1 byte gives
		// 1, 1048577 gives 2, and 0 gives 0.
		return (int)(Math.ceil(bytes/(double)SIZEOFMEGABYTES));
	}
}
