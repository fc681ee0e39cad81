/*
 * Keeps the download database in step with app installs and removals. The package name in the
 * broadcast doubles as the download code for looking up rows through GrapeSqDBHelper. When a
 * package is added, the first matching row is reported, marked DOWNLOAD_INSTALLED_HIGH_VERSION and
 * passed to GrapeHelper.remove. When a package is fully removed, every matching row is reported,
 * its files are cleaned up and the rows for that code are deleted. Neither branch does anything
 * when HaxeAndroidImpl has no context.
 */
package com.talsavia.ptgame.downloaddb;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.downloadutil.GrapeHelper;

public class GrapeInstallReceiver extends BroadcastReceiver
{

	private static final String TAG = "GrapeInstallReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		GrapeHelper.pritLog("GrapeInstallReceiver onReceive ");
		String action = intent.getAction();

		GrapeHelper.pritLog("GrapeInstallReceiver onReceive action :" +
				action);
		if (Intent.ACTION_PACKAGE_ADDED.equals(action))
		{
			String packageName = intent.getDataString();

			GrapeHelper.pritLog("GrapeInstallReceiver onReceive packageName :" +
					packageName);

			// The data string has the form "package:name", so the text after the last colon is the
			// bare name: "package:com.example.game" gives "com.example.game". A string without a
			// colon is used whole, since lastIndexOf returns -1.
			String code = packageName.substring(packageName.lastIndexOf(":") + 1, packageName.length());

			Context mContext = HaxeAndroidImpl.getContext();
			GrapeSqDBHelper helper;
			int version = 0;
			if (mContext != null)
			{
				helper = GrapeSqDBHelper.getHelper(mContext);
				Cursor installcursor = helper.query("code", new String[] {
						code
				});

				// Only the first matching row is handled, and a package with no row leaves the
				// database untouched.
				if (installcursor != null && installcursor.moveToNext())
				{

					version = installcursor.getInt(installcursor.getColumnIndex("version"));

					try
					{
						// A failed report is swallowed, so the status update and cleanup below
						// still run.
						HaxeAndroidImpl.reportSystem("installed", code, version,
								HaxeAndroidImpl.readTitleFromMapping(code, version));
					} catch (Exception e)
					{
					}

					ContentValues installvalues = new ContentValues();
					installvalues.put("download_status",
							GrapeDownloadStatus.DOWNLOAD_INSTALLED_HIGH_VERSION);
					GrapeDownloadControl.updateStatus(code, installvalues);

					GrapeHelper.remove(code, version);

				}

				installcursor.close();

			}

		}

		// An update removes the package with EXTRA_REPLACING and adds it again: rows and files stay.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
		{
			String packageName = intent.getDataString();

			GrapeHelper.pritLog("GrapeInstallReceiver onReceive packageName :" +
					packageName);

			String code = packageName.substring(packageName.lastIndexOf(":")  + 1, packageName.length());

			Context mContext = HaxeAndroidImpl.getContext();
			GrapeSqDBHelper uninstallHelper;
			int version = 0;
			if (mContext != null)
			{
				uninstallHelper = GrapeSqDBHelper.getHelper(mContext);
				Cursor uninstallcursor = uninstallHelper.query("code", new String[] {
						code
				});

				// Each row's own version selects which record, game data and temp files are
				// removed before the rows for this code are deleted.
				while (uninstallcursor != null && uninstallcursor.moveToNext())
				{
					version = uninstallcursor.getInt(uninstallcursor.getColumnIndex("version"));

					try
					{
						HaxeAndroidImpl.reportSystem("uninstalled", code, version,
								HaxeAndroidImpl.readTitleFromMapping(code, version));
					} catch (Exception e)
					{
					}

					GrapeHelper.remove(code, version);

					GrapeHelper.removeGameDataByRecoderFile(code, version);

					GrapeHelper.deleteDataPathTmpFile(code, version);

					uninstallHelper.remove("code", new String[] {
							code
					});
				}

				uninstallcursor.close();
			}

		}
	}
}
