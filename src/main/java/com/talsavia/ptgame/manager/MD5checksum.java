/*
 * Computes the MD5 hash of a file as an uppercase hex string and compares it with an expected
 * checksum. The comparison ignores case, and any read or hash failure counts as a mismatch.
 */
package com.talsavia.ptgame.manager;

import android.util.Log;

import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5checksum {
	
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', 
		'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' }; 

	
    public static String getMD5(String uri) {
        
        FileInputStream fis = null;
        // The file is read in 8192-byte chunks, so it is never loaded into memory whole.
        byte[] buffer = new byte[8192];
        int len;
        try{
            fis = new FileInputStream(uri);
            MessageDigest digester = MessageDigest.getInstance("MD5");
            while ((len = fis.read(buffer)) != -1) {
                digester.update(buffer, 0, len);
            }
            return toHexString(digester.digest());
        } catch (Exception e) {
            
            e.printStackTrace();
            // Any failure, such as a missing file or a read error, gives null, which checkMD5
            // treats as not matching.
            return null;
        }finally{
            // The stream is closed in finally, on both the success path and the error path.
            if (fis != null){
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
       
    }
    
    /**
     * Returns false when either argument is null or the hash cannot be computed. Both sides are
     * lowercased, so "AB" matches "ab".
     */
    public static boolean checkMD5(String MD5 , String uri){
    	Log.i("BootReceiver", "MD5check  IS >  "+ MD5 + "     uri = " + uri);
        String md5checkvalue = null;
    	if(MD5!=null && uri!= null){
    		 md5checkvalue = MD5checksum.getMD5(uri);
    		Log.i("BootReceiver", "MD5check >  "+ MD5+ "   " + md5checkvalue + "  uri = " + uri);
    		if(md5checkvalue!=null)
    			return MD5.toLowerCase().equals(md5checkvalue.toLowerCase());
    	}
    	return false;
    	
    }
    
    /**
     * Each byte becomes two hex characters, high nibble first. Masking with 0xf0 before the shift
     * stops sign extension, so byte -1 (0xFF) becomes indices 15 and 15, giving "FF", and 0x3C
     * gives "3C".
     */
    public static String toHexString(byte[] b) {   
    	StringBuffer buff = new StringBuffer(b.length * 2);      
    	for (int i = 0; i < b.length; i++) {   
    	buff.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);   
    	buff.append(HEX_DIGITS[b[i] & 0x0f]);   
    	}   
    	return buff.toString();   
    }   
}
