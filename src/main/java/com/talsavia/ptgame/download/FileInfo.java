/*
 * Downloads one file over HTTP on a background thread, resuming a partial file if one exists, then
 * checks its MD5 against the expected sign and renames it to .apk. The constructor finds any
 * existing partial file and sets the resume offset. run asks the server for the size, gives the
 * byte range to FileThreadFetch workers (one worker, since the position arrays have length 1),
 * starts them, and waits until each reports downOver or bStop is set. siteStop sets bStop from
 * another thread, which is why bStop is volatile. installApk opens the Android package installer
 * for a finished file.
 */
package com.talsavia.ptgame.download;

import android.content.Intent;
import android.net.Uri;

import com.talsavia.ptgame.extension.Sync;
import com.talsavia.ptgame.entity.FileBean;
import com.talsavia.ptgame.entity.UpdateBean;
import com.talsavia.ptgame.utils.MD5checksum;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileInfo extends Thread
{
    FileBean siteInfoBean = null;
    UpdateBean updateBean = null;
    /**
     * Start and end byte offsets for each worker; the array length sets how many FileThreadFetch
     * threads run.
     */
    long [] nStartPos;
    long [] nEndPos;
    FileThreadFetch[] fileSplitterFetch;
    /**
     * The remote length from getFileSize, set in run only on a first download; -1 means no length
     * was obtained and -2 means an HTTP error.
     */
    long nFileLength;
    boolean bFirst = true;                        //是否第一次下载
    volatile boolean bStop = false;               //停止标志位
    File tmpFile;
    DataOutputStream output;

    /**
     * bean supplies the URL, directory and file name; uBean supplies the expected MD5 in sign.
     */
    public FileInfo(FileBean bean, UpdateBean uBean) throws IOException {
        this.siteInfoBean =bean ;
        this.updateBean = uBean;
        tmpFile = new File(bean.getPath()+File.separator+bean.getFileName());
        nStartPos = new long[1];
        nEndPos = new long[1];
         if ( tmpFile.exists() ) {
            // A partial file of, say, 4096 bytes makes the download resume at offset 4096; an
            // empty or missing file keeps bFirst true and the download starts at 0. This local
            // variable shadows the field, which stays 0 here.
            long nFileLength = getLocalFileSize(tmpFile.getPath());

            if (nFileLength != 0) {
                bFirst = false;
                for (int i = 0; i < nStartPos.length; i++) {
                    nStartPos[i] = nFileLength;
                }
            }
        }
    }

    public void run() {

        try{
            if(bFirst)
            {
                nFileLength  = getFileSize();
                if(nFileLength == -1)
                    System.err.println("File Length is not known!");
                else if(nFileLength == -2)
                    System.err.println("File is not access!");
                else
                {
                    for (int i = 0; i < nStartPos.length; i++)
                    {
                        // With one slot this gives a start of 0; with n slots and 1000 bytes, slot
                        // i starts at i*(1000/n).
                        nStartPos[i] = i * (nFileLength / nStartPos.length);
                    }

                    for (int i = 0; i < nEndPos.length-1; i++) {
                        nEndPos[i] = nStartPos[i + 1];
                    }
                    nEndPos[nEndPos.length-1] = nFileLength;
                }
            }else
            {
                // When resuming, the start set by the constructor is kept and only the end is
                // requested; a result of -1 or -2 stops at the check below.
                nEndPos[0] = getFileSize();
            }
            // This check also ends the first-download error cases, where nEndPos was left at 0.
            if (nEndPos[nEndPos.length-1] <= 0)
                return;

            fileSplitterFetch = new FileThreadFetch[nStartPos.length];
            for ( int i = 0 ; i < nStartPos.length; i++)
            {
                
                fileSplitterFetch[i] = new FileThreadFetch(this.siteInfoBean.getUrl(), this.siteInfoBean.getPath() + File.separator + this.siteInfoBean.getFileName(), nStartPos[i], nEndPos[i], i);
                fileSplitterFetch[i].start();
            }

            Thread.sleep(100);
            boolean break_while = false ;
            // Polls the workers' downOver flags continuously, without sleeping, until all are done
            // or bStop is set.
            while ( !bStop )
            {
                break_while=true;
                for ( int i = 0 ; i < nStartPos.length; i++ )
                {
                    if ( !fileSplitterFetch[i].downOver )
                    {
                        break_while= false ;
                    }
                }
                if ( break_while )
                    break ;
            }

            //检验md5是否一致
            if (!bStop)
                verificationMD5(this.updateBean.sign, new File(this.siteInfoBean.getPath()+"/"+this.siteInfoBean.getFileName()));

            System.err.println("等了一千年你终于结束了！");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void installApk( String fileName ) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is needed when the context that starts the activity is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Sync.mainContext.startActivity(intent);
    }

    private void verificationMD5( String sign , File fileAPK)
    {
        if (MD5checksum.checkMD5(sign, fileAPK.getPath()))
        {
            // Replaces everything after the last dot, so "game.tmp" becomes "game.apk"; a name
            // with no dot becomes just "apk". Read and execute are then opened to all users, and
            // write is kept to the owner.
            File apk = new File(fileAPK.getParent()+ "/" + fileAPK.getName().substring(0,fileAPK.getName().lastIndexOf(".") + 1) + "apk");
            fileAPK.renameTo(apk);
            apk.setReadable(true, false);
            apk.setWritable(true,true);
            apk.setExecutable(true, false);

        }else
        {
            // A checksum mismatch deletes the whole download, so the next attempt starts from
            // zero.
            fileAPK.delete();
        }
    }

    public long getFileSize()
    {
        long nFileLength = -1;
        try{
            URL url = new URL(this.siteInfoBean.getUrl());
            HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "Liter");
            int responseCode=httpConnection.getResponseCode();
            if(responseCode>=400){
                processErrorCode(responseCode);
                httpConnection.disconnect();
                return -2;
            }
            String sHeader;
            // Header keys are scanned from index 1 because index 0 of an HttpURLConnection is the
            // status line, which has no key. The result stays -1 if no Content-Length is found or
            // the request throws.
            for(int i=1;(sHeader = httpConnection.getHeaderFieldKey(i)) != null;i++){
                if(sHeader.equalsIgnoreCase("Content-Length")){
                    nFileLength = Long.parseLong(httpConnection.getHeaderField(sHeader));
                    break;
                }
            }
            httpConnection.disconnect();
        }catch(IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return nFileLength;
    }

    /**
     * Writes the worker count, then each worker's start and end as longs, into tmpFile and
     * replaces its contents: 4 bytes plus 16 per worker, so 20 bytes for one worker. Called before
     * run has created the workers, it fails and only prints the error.
     */
    public void write_nPos()
    {
        try{
            output = new DataOutputStream(new FileOutputStream(tmpFile));
            output.writeInt(nStartPos.length);
            for (int i = 0; i < nStartPos.length; i++)
            {
                output.writeLong(fileSplitterFetch[i].startPos);
                output.writeLong(fileSplitterFetch[i].endPos);
            }
            output.close();
        }catch(IOException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private long getLocalFileSize( String filepath)
    {
        long result;
        File localFile = new File(filepath);
        if ( localFile.exists() )
        {
          result = localFile.length();
        }else
        {
            result = 0;
        }
        return result;
    }

    private void processErrorCode(int nErrorCode){
        System.err.println("Error Code : " + nErrorCode);
    }

    /**
     * The null check covers a stop before run has created the workers; setting bStop also ends the
     * wait loop in run and skips the MD5 step.
     */
    public void siteStop(){
        bStop = true;
        for (int i = 0; fileSplitterFetch != null && i < nStartPos.length; i++)
            fileSplitterFetch[i].splitterStop();
    }
}
