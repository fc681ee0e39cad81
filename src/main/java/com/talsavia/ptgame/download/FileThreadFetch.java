/*
 * One worker of a split download: it asks the server for just its byte range and writes what
 * arrives at the matching offset of the file, so workers with different ranges can fill one file
 * side by side. Another thread calls splitterStop to end it early and polls downOver to learn it
 * has finished.
 */
package com.talsavia.ptgame.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the bytes from startPos up to endPos of a URL into the same place of a file.
 * downOver turns true when it has ended, done or not.
 */
public class FileThreadFetch extends Thread {
    String sURL;
    String filePath;
    long startPos;
    long endPos;
    int nThreadID;
    /**
     * Both flags are volatile because one thread writes them and another reads them.
     */
    volatile boolean downOver = false;
    volatile boolean stop = false;

    public FileThreadFetch(String sURL, String filePath, long startPos, long endPos, int nThreadID) {
        this.sURL = sURL;
        this.filePath = filePath;
        this.startPos = startPos;
        this.endPos = endPos;
        this.nThreadID = nThreadID;
    }

    public void run() {
        RandomAccessFile file = null;
        try {
            if (startPos < endPos && !stop) {
                HttpURLConnection httpConnection = (HttpURLConnection) new URL(sURL).openConnection();
                httpConnection.setRequestProperty("User-Agent", "Liter");
                // The header's end is inclusive, hence endPos - 1: startPos 0 and endPos 8192 ask
                // for bytes 0-8191, exactly 8192 bytes.
                httpConnection.setRequestProperty("Range", "bytes=" + startPos + "-" + (endPos - 1));
                InputStream input = httpConnection.getInputStream();
                file = new RandomAccessFile(filePath, "rw");
                file.seek(startPos);
                byte[] b = new byte[8192];
                int nRead;
                while (!stop && startPos < endPos && (nRead = input.read(b, 0, b.length)) > 0) {
                    file.write(b, 0, nRead);
                    // startPos moves with each write, so after a stop it marks where the written
                    // part ends.
                    startPos += nRead;
                }
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            downOver = true;
        }
    }

    public void splitterStop() {
        stop = true;
    }
}
