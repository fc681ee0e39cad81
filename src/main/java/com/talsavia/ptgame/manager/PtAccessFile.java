/*
 * A RandomAccessFile subclass whose factory returns null instead of throwing when the file cannot
 * be opened. Callers must check for null. The write override only passes its arguments to
 * RandomAccessFile.
 */
package com.talsavia.ptgame.manager;

import com.talsavia.ptgame.utils.Debug;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PtAccessFile extends RandomAccessFile {
    
    private static final String TAG = "PtAccessFile ";
    
    /**
     * mode is passed as is to RandomAccessFile, such as "r" or "rw". A FileNotFoundException is
     * printed and gives null.
     */
    public static PtAccessFile getAccessInstance(String filePath , String mode){
      Debug.d(TAG + " getAccessInstance filePath:" + filePath);
      PtAccessFile accessFile = null;
      try {
        accessFile = new PtAccessFile(filePath , mode);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
      return accessFile;
    }
    
    public PtAccessFile(String fileName, String mode)
            throws FileNotFoundException {
        super(fileName, mode);
    }
    
    @Override
    public void write(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        super.write(buffer, byteOffset, byteCount);
    }
    

}
