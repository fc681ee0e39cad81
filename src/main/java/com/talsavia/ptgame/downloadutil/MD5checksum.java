package com.talsavia.ptgame.downloadutil;

import android.util.Log;

import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5checksum {
	private static final String TAG = "MD5checksum";
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	public static String getMD5(String uri) {
		FileInputStream fis = null;
		byte[] buffer = new byte[1024 << 3];// Files larger than 8K are digested in several updates
		int len;// The number of bytes actually read
		String value = null;

		try {
			fis = new FileInputStream(uri);  
			MessageDigest digester = MessageDigest.getInstance("MD5");
			while ((len = fis.read(buffer)) != -1) {
				digester.update(buffer, 0, len);
			}

			value = toHexString(digester.digest());

		} catch (Exception e) {
			e.printStackTrace();

			return null;
		} finally {

			// Close the stream in its own try/catch so a failure here does not leak it
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return value;
	}

	/**
	 * Detection file's MD5
	 * @param md5 expected checksum
	 * @param uri path of the file to check
	 */
	public static boolean checkMD5(String md5, String uri) {
		GrapeHelper.pritLog("MD5checksumold md5:"+md5 + " file is :"+uri);
		Log.i("BootReceiver","MD5check  IS >  "+md5 + "     uri = "+uri);
		if (md5 == null || uri == null) {
			return false;
		}

		String fileMd5 = MD5checksum.getMD5(uri);

		Log.i("BootReceiver","MD5check >  "+md5 + "   "+fileMd5 +"  uri = "+uri);
		if (null != fileMd5) {
			if (md5.toLowerCase().equals(fileMd5.toLowerCase())) {
				return true;
			} else {
				return false;
			}

		}else{
			return false;
		}
	
	
	}
	public static String toHexString(byte[] b) { 
	       StringBuffer buff = new StringBuffer(b.length * 2);   
	       for (int i=0; i< b.length; i++)  { // High four bits first, then low four bits, each as one hex digit
	           buff.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4 ]);   
	           buff.append(HEX_DIGITS[b[i] & 0x0f]); 
	      }
	      return buff.toString();   
	}

}
