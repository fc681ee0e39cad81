/*
 * Builds the list of storage directories a download may use. The app data directory comes first
 * and the sdcard path second. After them come mount points from /proc/mounts that are readable,
 * writable, not special and accept a test file. Two mounts that return the same
 * CommonStorageManager.readBlockSize value are treated as the same storage, and only the first is
 * kept. DownloadSharePreferanceManager.syncSharedPreference checks its saved paths against this
 * list.
 */
package com.talsavia.ptgame.manager;

import android.content.Context;

import com.talsavia.ptgame.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MountsManager {
    private static final String TAG = "MountsManager ";
    /**
     * 1024*1024*128 = 134,217,728. A mount's readBlockSize value must exceed this to be added.
     */
    private static final long FILESIZELIMIT = 1024*1024*128;
    
    public static ArrayList<String> getMountedPath(Context context){
        ArrayList<String> mList = new ArrayList<String>();
        Runtime runTime = Runtime.getRuntime();
        Process proc = null;
        // Reads the kernel's mount table, one mount per line.
        String command = "cat /proc/mounts";
        try {
            proc = runTime.exec(command);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        InputStreamReader inReader = new InputStreamReader(proc.getInputStream());
        LineNumberReader lineReader = new LineNumberReader(inReader);
        try {
            String line;
            // Sizes already seen. The data directory and sdcard sizes are put in first, so a mount
            // with either size is skipped as a duplicate.
            Set<Long> storageSize = new HashSet<Long>();
            String datapath = context.getFilesDir().getParent();
            long fileSize = CommonStorageManager.readBlockSize(datapath);
            storageSize.add(fileSize);
            mList.add(datapath);
            String sdcardpath = CommonStorageManager.getSdcardPath();
            storageSize.add(CommonStorageManager.readBlockSize(sdcardpath));
            mList.add(sdcardpath);
            while((line = lineReader.readLine()) != null){
                // Field 1 of a space-separated mount line is the mount point, for example
                // "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0" gives "/mnt/sdcard".
                String tmpPath = line.split(" ")[1];
                File mountfile = new File(tmpPath);
                Debug.d(TAG + "find path" + tmpPath);
                // Skips the two fixed paths and paths already listed. It also skips anything that
                // is not an existing readable and writable directory, and names containing obb,
                // asec, secure or tmp.
                if( !sdcardpath.equals(tmpPath) && 
                        !datapath.equals(tmpPath) && 
                        mountfile.exists() && 
                        mountfile.isDirectory() && 
                        mountfile.canRead() && 
                        mountfile.canWrite() && 
                        !mList.contains(tmpPath) && 
                        !mountfile.getName().contains("obb") && 
                        !mountfile.getName().contains("asec") && 
                        !mountfile.getName().contains("secure") && 
                        !mountfile.getName().contains("tmp")){
                    fileSize = CommonStorageManager.readBlockSize(tmpPath);
                    // Write permission alone is not enough, so the path is probed by creating a
                    // file named "ptcancreate".
                    boolean cancreate = FileManager.canCreateFile(tmpPath, "ptcancreate");
                    Debug.d(TAG + "the path : " + tmpPath + " cancreate:" + cancreate);
                    // Rejects small mounts and mounts whose size matches storage already listed.
                    if(fileSize > FILESIZELIMIT && 
                            !storageSize.contains(fileSize) && cancreate){
                        //需要判断能否创建文件
                        Debug.d(TAG + "the path to add is:" +tmpPath);
                        mList.add(tmpPath);
                        storageSize.add(fileSize);
                    }
                }
           }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Ends the process and closes its streams.
            proc.destroy();
        }
        Debug.d(TAG + " getMountedPath() mlist size:"+mList.size());
        return mList;
    }
}
