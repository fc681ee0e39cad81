package com.talsavia.ptgame.downloadutil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string, as the hex digits of MD5checksum; used to name cached files after their URL.
 */
public class MD5Sum {

	public static String md5Sum(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return MD5checksum.toHexString(digest.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
