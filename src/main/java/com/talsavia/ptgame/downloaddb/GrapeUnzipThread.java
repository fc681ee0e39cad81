/*
 * Unpacks a downloaded archive into external storage on its own thread, then records the result
 * through GrapeDownloadControl under the download code. Started with start(), the extraction stays
 * off the caller's thread.
 */
package com.talsavia.ptgame.downloaddb;

import android.content.ContentValues;
import android.os.Environment;

import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.downloadutil.GrapeHelper;

import java.io.File;

public class GrapeUnzipThread extends Thread
{
	File mZipFile;
	String mCode;
	int mVersion;

	public GrapeUnzipThread(File zipfile, String code, int version)
	{
		mZipFile = zipfile;
		// String.valueOf stores a null code as the text "null" rather than null.
		mCode = String.valueOf(code);
		mVersion = version;
	}

	@Override
	public void run()
	{
		try
		{
			boolean unzipresutl = GrapeHelper.unZipFile(mZipFile, Environment.getExternalStorageDirectory().getPath(), mCode, mVersion);

			// A false result leaves the status and the zip as they are; only a successful unzip
			// marks completion and deletes the archive.
			if (unzipresutl)
			{
				ContentValues unzipcomplete = new ContentValues();
				unzipcomplete.put("download_status",
						GrapeDownloadStatus.DOWNLOAD_COMPLETE_UNZIP_COMPPLETE);
				GrapeDownloadControl.updateStatus(mCode, unzipcomplete);

				mZipFile.delete();

			}

		} catch (Exception e)
		{
			// Any exception from extraction or the status update is both stored as
			// DOWNLOAD_ERROR_UNZIPEXCEPTION and reported.
			ContentValues errorValues = new ContentValues();
			errorValues.put("download_status",
					GrapeDownloadStatus.DOWNLOAD_ERROR_UNZIPEXCEPTION);
			GrapeDownloadControl.updateStatus(mCode, errorValues);
			HaxeAndroidImpl.reportDownloadError(mCode,mVersion,GrapeDownloadStatus.DOWNLOAD_ERROR_UNZIPEXCEPTION);
		}
	}
}
