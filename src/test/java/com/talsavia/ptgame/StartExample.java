package com.talsavia.ptgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;

import com.talsavia.ptgame.downloaddb.GrapeSqDBHelper;
import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;

import java.io.File;

import ly.count.android.api.Countly;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ContentServer;

/**
 * The README's start example: the host (Robolectric) starts the app and prints what the start did,
 * then, acting as the game, syncs the catalog from the content API stand-in and prints the files written.
 * Run it with: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's sd card: mounted, with its folder present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		System.out.println("application: " + app.getClass().getName()
				+ ", crash handler: " + Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("activity resumed: " + activity.isResumed());
		// The host creates each service the start asked for.
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
			System.out.println("service created: " + service.getName());
		}
		System.out.println("querySync: " + HaxeAndroidImpl.querySync());
		// The game asks for a catalog sync against the content API stand-in and polls querySync() until it ends.
		ContentServer api = CatalogSyncTest.serve(new ContentServer());
		System.out.println("catalog sync from " + api.getBaseUrl() + ", querySync until it ends: " + CatalogSyncTest.sync());
		System.out.println("getToken: " + HaxeAndroidImpl.getToken());
		api.stop();
		printFiles(CatalogSyncTest.MAN);
		CatalogSyncTest.clean();
		Cursor rows = GrapeSqDBHelper.getHelper(activity).query();
		System.out.println("ptgame rows: " + rows.getCount());
		System.out.print(DatabaseUtils.dumpCursorToString(rows));
		rows.close();
		File root = new File(Environment.getExternalStorageDirectory(), "ptgame");
		for (String folder : new String[] { "", "download", "apk" }) {
			File dir = new File(root, folder);
			System.out.println("folder " + dir + (dir.isDirectory() ? " made" : " missing"));
		}
		for (Countly.Event event : Countly.sharedInstance().events) {
			System.out.println("analytics event: " + event.key + " " + event.segmentation);
		}
	}

	private static void printFiles(File dir) {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				printFiles(file);
			} else {
				System.out.println("written: " + file + " (" + file.length() + " bytes)");
			}
		}
	}
}
