/*
 * Computes and compares MD5 digests of files. getMD5 streams the file through MessageDigest in
 * 8192-byte chunks and returns the digest as uppercase hex. It returns null if opening the file,
 * reading it or getting the algorithm fails. checkMD5 returns true only when both arguments are
 * non-null, a digest can be computed, and it matches the expected string ignoring case.
 */
package com.talsavia.ptgame.utils;

import android.util.Log;

import java.io.FileInputStream;
import java.security.MessageDigest;

//获取MD5校验值
public class MD5checksum {
	private static final String TAG = "MD5checksum";
    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    
    public static String getMD5(String uri){
    	 FileInputStream fis  = null;
    	 MessageDigest md = null;
        byte[] buff = new byte[8192];
         try {
             fis  = new FileInputStream(uri);
             md = MessageDigest.getInstance("MD5");
             int len = 0;
             while((len=fis.read(buff)) != -1){
                 // read can return fewer bytes than the buffer holds, so only the first len bytes
                 // are fed to the digest.
                 md.update(buff, 0, len);
             }
         } catch (Exception e) {
             e.printStackTrace();
             return null;
         } finally {
             if(fis != null) {
                 try {
                     fis.close();
                 } catch (Exception ex) {
                     ex.printStackTrace();
                 }
             }
         }
        // This line is reached only when the try block succeeded, because the catch returns null,
        // so md is set here.
        byte[] digest = md.digest();
        return toHexString(digest);
    }
    
    public static boolean checkMD5(String md5,String uri){
    	Log.i("BootReceiver","MD5check  IS >  " + md5 +"     uri = " + uri);
    	if(md5==null ||uri==null )
    		return false;
    	String md5checkvalue = getMD5(uri);
    	Log.i("BootReceiver","MD5check >  " + md5 + "   " + md5checkvalue + "  uri = " + uri);
    	if(md5checkvalue != null){
    		return md5.toLowerCase().equals(md5checkvalue.toLowerCase());
    	}else{
    		return false;
    	}
    }
    /**
     * Each byte becomes two digits, high nibble first. Masking prevents sign extension on negative
     * bytes. For example 0xAB gives 'A' then 'B', and a 16-byte MD5 yields 32 characters.
     */
    public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }
}
