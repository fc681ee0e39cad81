package com.talsavia.ptgame.helper;

/**
 * Helpers for the catalog's binary records.
 */
public class MetaDataHelper {

	/**
	 * Two bytes, high byte first, as an unsigned 16-bit id: 0x01 and 0x02 give 258.
	 */
	public static int toShort(byte high, byte low) {
		return (high & 0xff) << 8 | (low & 0xff);
	}
}
