/*
 * Tests that AppInstallTaskManager unpacks ptk archives from ptgame/download onto the SD card,
 * records the unpacked paths in the apptb table, reports progress to the game as UnzipingPtk calls
 * and failures as unziperror analytics events, and opens the package installer. Tests also check
 * that AppManager keeps apptb in line with the packages the PackageManager shadow lists. start
 * mounts storage, makes the download folder, registers free space, starts MainActivity and
 * AppService, and registers the game listener. Tests build archives with ptk, enqueue them by
 * broadcast or directly, wait with waitInstalls or joinUnzips, and then inspect files, events(),
 * report() and row().
 */
package com.talsavia.ptgame.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.talsavia.ptgame.MainActivity;
import com.talsavia.ptgame.db.AppSqliteHelper;
import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.service.AppService;
import com.talsavia.ptgame.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ly.count.android.api.Countly;

import org.haxe.nme.HaxeObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Package install from a ptk, and the installed apps table. */
@RunWith(RobolectricTestRunner.class)
public class PtkInstallTest {
	private final HaxeObject game = new HaxeObject();
	private MainActivity activity;
	private File sd;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		new File(sd, "ptgame/download").mkdirs();
		// Registers 10000 total, free and available blocks, so space checks pass; tests register
		// zero free blocks to force the no-space path.
		ShadowStatFs.registerStats(sd, 10000, 10000, 10000);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(AppService.class).create();
		BaseExtension.addEventListener(game);
	}

	@Test
	public void downloadedPtksUnzipRecordAndInstallOneAtATime() throws Exception {
		// Archive names follow "code!!version"; "data/" is a folder entry with no text. The apk
		// entry is expected at the SD root under the archive's name, so game.apk becomes
		// g1!!3.apk, while data files keep their entry path.
		String g1 = ptk("g1!!3", "data/", "data/a.dat", "AAA", "game.apk", "APK1");
		String g2 = ptk("g2!!1", "b.dat", "BB", "x.apk", "APK2");
		for (String path : new String[] { g1, g2 }) {
			activity.sendBroadcast(new Intent(Constants.INTENT_DOWNLOADED).putExtra(Constants.INTENT_EXTRA_PATH, path));
		}
		waitInstalls();

		assertEquals("AAA", read("data/a.dat"));
		assertEquals("APK1", read("g1!!3.apk"));
		assertEquals("BB", read("b.dat"));
		// data_file_path holds the absolute paths of the data files and the renamed apk, joined by
		// commas.
		assertEquals(sd + "/data/a.dat," + sd + "/g1!!3.apk", row("g1")[3]);
		assertEquals(sd + "/b.dat," + sd + "/g2!!1.apk", row("g2")[3]);
		List<String> events = events();
		assertTrue(events.contains("g1 1000"));
		// g1's last 1000 event comes before g2's first, so the two archives are processed one
		// after the other.
		assertTrue(events.lastIndexOf("g1 1000") < events.indexOf("g2 1000"));
		assertEquals("g2 1000", events.get(events.size() - 1));
		for (String apk : new String[] { "g2!!1.apk", "g1!!3.apk" }) { // the latest first
			Intent installer = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals(new File(sd, apk).getPath(), installer.getData().getPath());
			assertEquals("application/vnd.android.package-archive", installer.getType());
		}
	}

	@Test
	public void noSpaceNoSdCardAndBrokenArchiveAreReported() throws Exception {
		// With zero free blocks, the game gets progress 16, analytics gets error "19", and nothing
		// is unpacked.
		ShadowStatFs.registerStats(sd, 10000, 0, 0);
		AppInstallTaskManager.getInstance().enqueueDownload(ptk("g3!!1", "c.dat", "C", "c.apk", "A"));
		assertTrue(events().contains("g3 16"));
		assertEquals("19", report("g3"));
		assertFalse(new File(sd, "c.dat").exists());

		String g4 = ptk("g4!!1", "c.dat", "C", "c.apk", "A");
		// With the card removed, both the event and the report carry 18.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AppInstallTaskManager.getInstance().enqueueDownload(g4);
		assertTrue(events().contains("g4 18"));
		assertEquals("18", report("g4"));

		// An earlier install of g5 left data files; its broken update removes them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(sd, 10000, 10000, 10000);
		AppInstallTaskManager.getInstance().enqueueDownload(ptk("g5!!1", "d.dat", "D", "g.apk", "A"));
		waitInstalls();
		assertEquals("D", read("d.dat"));
		// A higher version of g5 whose contents are not a zip file.
		File broken = new File(sd, "ptgame/download/g5!!2.ptk");
		Files.write(broken.toPath(), "not a zip".getBytes());
		AppInstallTaskManager.getInstance().enqueueDownload(broken.getPath());
		waitInstalls();
		joinUnzips();   // the unzip thread leaves the queue before it reports -1 and clears the data
		assertEquals("g5 -1", events().get(events().size() - 1));
		assertEquals("21", report("g5"));
		assertFalse(new File(sd, "d.dat").exists());
		assertFalse(new File(sd, "g5!!1.apk").exists());
		// After the failure, g5's data file and apk are gone and its row's path column is empty.
		assertEquals("", row("g5")[3]);
	}

	@Test
	public void queuedPtksFailingForSpaceLeaveTheFinishedInstallAlone() throws Exception {
		AppInstallTaskManager manager = AppInstallTaskManager.getInstance();
		synchronized (manager) { // h1 leaves the queue only after this block: h2 and h3 wait, then lack space
			manager.enqueueDownload(ptk("h1!!1", "h.dat", "H", "h.apk", "A"));
			manager.enqueueDownload(ptk("h2!!1", "i.dat", "I", "i.apk", "A"));
			manager.enqueueDownload(ptk("h3!!1", "j.dat", "J", "j.apk", "A"));
			ShadowStatFs.registerStats(sd, 10000, 0, 0);
		}
		waitInstalls();
		List<String> events = events();
		assertTrue(events.contains("h2 16") && events.contains("h3 16"));
		// h1 had already finished, so it gets no -1 event and its row keeps both paths.
		assertFalse(events.contains("h1 -1"));
		assertEquals(sd + "/h.dat," + sd + "/h1!!1.apk", row("h1")[3]);
	}

	@Test
	public void brokenArchiveOfAnAppRecordedWithoutDataPathsIsCleared() throws Exception {
		// a.apk is the sourceDir of every package that install() registers; its 10 bytes show up
		// as app_size 10.
		Files.write(new File(sd, "a.apk").toPath(), new byte[10]);
		install("g6", 1, 0);
		AppManager.updateInstalledDB(); // its row has no data_file_path
		File broken = new File(sd, "ptgame/download/g6!!2.ptk");
		Files.write(broken.toPath(), "not a zip".getBytes());
		AppInstallTaskManager.getInstance().enqueueDownload(broken.getPath());
		// Waiting for the unzip thread is enough here; afterwards the row's path column is empty
		// rather than absent.
		joinUnzips();
		assertEquals("", row("g6")[3]);
	}

	@Test
	public void installedAppsTableFollowsUserAppsOnTheDevice() throws Exception {
		Files.write(new File(sd, "a.apk").toPath(), new byte[10]);
		install("com.user.a", 5, 0);
		install("com.user.b", 2, 0);
		install("com.sys.c", 1, ApplicationInfo.FLAG_SYSTEM);
		// Seeds a row for com.user.b at version 1 and not installed, while the device has version
		// 2.
		ContentValues seed = new ContentValues();
		seed.put("code", "com.user.b");
		seed.put("version", 1);
		seed.put("app_installed", 0);
		AppSqliteHelper.getInstance(AppService.getContext()).insert("apptb", seed);

		AppManager.updateInstalledDB();
		// "5 10 1" means version 5, app_size 10 and installed 1; the seeded b row turns installed,
		// and the system package c gets no row.
		assertEquals("5 10 1", row("com.user.a")[0]);
		assertEquals("1", row("com.user.b")[2]);
		assertNull(row("com.sys.c"));

		shadowOf(activity.getPackageManager()).deletePackage("com.user.a");
		// After a is removed from the device, only a's row drops to 0.
		AppManager.syncUninstallAppItemInDB();
		assertEquals("0", row("com.user.a")[2]);
		assertEquals("1", row("com.user.b")[2]);

		// The reused seed now describes com.gone as installed, though no such package exists.
		seed.put("code", "com.gone");
		seed.put("app_installed", 1);
		AppSqliteHelper.getInstance(AppService.getContext()).insert("apptb", seed);
		// Going by these three rows, a reset clears installed only where the device lacks the
		// package.
		AppManager.resetInstalledAppItemInDB();
		assertEquals("0", row("com.gone")[2]);
		assertEquals("0", row("com.user.a")[2]);
		assertEquals("1", row("com.user.b")[2]);

		install("com.user.d", 7, 0);
		install("com.user.e", 1, 0);
		// Only the named code is written, so com.user.e stays without a row.
		AppManager.updateInstalledDBByCode("com.user.d");
		assertEquals("1", row("com.user.d")[2]);
		assertNull(row("com.user.e"));
	}

	@Test
	public void installedAppsTableTakesTheVersionOfAnUpgrade() throws Exception {
		Files.write(new File(sd, "a.apk").toPath(), new byte[10]);
		install("com.user.f", 2, 0);
		AppManager.updateInstalledDB();
		// Upgrading 2 to 3 and then 3 to 4 must update the existing row's version through both the
		// full and the by-code update.
		install("com.user.f", 3, 0);
		AppManager.updateInstalledDB();
		assertEquals("3", row("com.user.f")[1]);
		install("com.user.f", 4, 0);
		AppManager.updateInstalledDBByCode("com.user.f");
		assertEquals("4", row("com.user.f")[1]);
	}

	private void install(String name, int version, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.sourceDir = new File(sd, "a.apk").getPath();
		info.applicationInfo.flags = flags;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** Writes a ptk under the download folder: entry names, each followed by its text unless a folder. */
	private String ptk(String name, String... entries) throws Exception {
		File file = new File(sd, "ptgame/download/" + name + ".ptk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i++) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				if (!entries[i].endsWith("/")) {
					// ++i consumes the text so the next round reads the next entry name; ("data/",
					// "data/a.dat", "AAA") gives a folder entry, then a.dat holding AAA.
					zip.write(entries[++i].getBytes());
				}
			}
		}
		return file.getPath();
	}

	private static void joinUnzips() throws InterruptedException {
		// Joins every live thread that is an UnzipManager, so any unzip run in progress has
		// finished before the test checks its results.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof UnzipManager) {
				thread.join();
			}
		}
	}

	private void waitInstalls() throws Exception {
		// Up to 400 rounds of 50 ms, about twenty seconds; the main looper is idled before each
		// check so work posted to it can run.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (AppInstallTaskManager.installingTaskQueue.isEmpty()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("installs did not finish");
	}

	/** The game's UnzipingPtk events as "code progress". */
	private List<String> events() {
		List<String> out = new ArrayList<String>();
		// Iterates a copy, so calls recorded meanwhile by unzip threads do not disturb the loop.
		for (List<Object> call : new ArrayList<List<Object>>(game.calls)) {
			if (call.get(0).equals("UnzipingPtk")) {
				out.add(call.get(1) + " " + call.get(2));
			}
		}
		return out;
	}

	/** The error of the last unziperror report for the code. */
	private static String report(String code) {
		String error = null;
		// Scans every event and keeps the last match, so a later report for the same code wins.
		for (Countly.Event event : new ArrayList<Countly.Event>(Countly.sharedInstance().events)) {
			if (event.key.equals("unziperror") && code.equals(event.segmentation.get("code"))) {
				error = event.segmentation.get("error");
			}
		}
		return error;
	}

	/** The apptb row of the code: "version app_size app_installed", version, app_installed, data_file_path. */
	private static String[] row(String code) {
		// Returns null when the code has no row; index 0 packs three columns into one string for
		// compact asserts.
		Cursor c = AppSqliteHelper.getInstance(AppService.getContext()).query("apptb", null, "code =? ", new String[] { code });
		try {
			if (!c.moveToNext()) {
				return null;
			}
			String version = c.getString(c.getColumnIndex("version"));
			String installed = c.getString(c.getColumnIndex("app_installed"));
			return new String[] { version + " " + c.getString(c.getColumnIndex("app_size")) + " " + installed,
					version, installed, c.getString(c.getColumnIndex("data_file_path")) };
		} finally {
			c.close();
		}
	}

	private String read(String name) throws Exception {
		// Paths are relative to the SD root; the bytes are decoded with the platform default
		// charset.
		return new String(Files.readAllBytes(new File(sd, name).toPath()));
	}
}
