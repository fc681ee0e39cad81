/*
 * Drives the older download path through HaxeAndroidImpl's static calls as the game makes them,
 * and the package receivers as the system calls them, against a local content server and a
 * mounted, sized sd card. Progress is read from queryDownload as "status,progress", where progress
 * 1000 is complete, polled while the main looper is idled. Statuses seen are 4 running, 5 paused,
 * 9 complete, 2 installed and 1 for a version newer than the installed one. Error statuses are 11
 * for network or missing file, 12 for space, 13 for move, 14 for hash and 15 for unpack. Packages
 * and files meant to be found at start are set up before launchApp, which itself precedes the
 * download calls.
 */
package com.talsavia.ptgame;

import static com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.talsavia.ptgame.downloaddb.GrapeDownloadHandler;

import java.io.*;
import java.util.zip.*;

import ly.count.android.api.Countly;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import standin.ContentServer;

/** The older download manager, the game library and the package receiver, driven as the game and the system do. */
@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {
	private ContentServer server;
	private MainActivity app;
	private File sd;

	/**
	 * Each test starts with 100000 free blocks on the sd card; space() shrinks that for the
	 * no-space case.
	 */
	@Before
	public void start() throws Exception {
		server = new ContentServer();
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		space(100000);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Resetting FIRSTSTART makes each build take the fresh-process start path.
	 */
	private void launchApp() {
		FIRSTSTART = true;   // a fresh process
		app = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Total, free and available blocks are set alike; at 4096 bytes a block, space(1) leaves 4096
	 * bytes, below any body used here.
	 */
	private static void space(int blocks) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	private String serve(String name, byte[] body) {
		server.putFile("files/" + name, body);
		return server.getBaseUrl() + "files/" + name;
	}

	/** Polls queryDownload (status,percent) until it matches. */
	private static String await(String code, int version, String regex) throws InterruptedException {
		// Returns the first value that matches the regex; after 40 s it fails, naming the last
		// value seen.
		String q = null;
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			q = queryDownload(code, version);
			if (q != null && q.matches(regex)) return q;
		}
		fail(code + " stayed at " + q + ", not " + regex);
		return null;
	}

	/**
	 * The check after the loop makes a timeout fail the assert rather than return quietly.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Deterministic bytes with no Random: byte i is i*31+7 truncated to 8 bits, e.g. i=9 gives
	 * 286, stored as 30.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + 7);
		return b;
	}

	/**
	 * Arguments come as name,text pairs; a null text writes an entry with no body, used for folder
	 * entries ending in "/".
	 */
	private static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(o)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				z.putNextEntry(new ZipEntry(namesAndTexts[i]));
				if (namesAndTexts[i + 1] != null) z.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			}
		}
		return o.toByteArray();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Locks the Countly event list, since download threads add to it while the test reads.
	 */
	private static Countly.Event lastEvent(String key) {
		Countly.Event found = null;
		synchronized (Countly.sharedInstance().events) {
			for (Countly.Event e : Countly.sharedInstance().events) if (e.key.equals(key)) found = e;
		}
		return found;
	}

	/**
	 * A finished apk is kept as ptgame/apk/code!!version.apk.
	 */
	private File apk(String code, int version) {
		return new File(sd, "ptgame/apk/" + code + "!!" + version + ".apk");
	}

	private File write(String path, String text) throws IOException {
		File f = new File(sd, path);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * A 206 reply shows the first request already carried a Range. The finished apk goes to the
	 * installer with its file URI and the apk MIME type, and getDownloads lists it under the key
	 * spelled "precent". The ptk's entries unpack to the sd root, leaving a record named code plus
	 * version with no separator in ptgame/apk, and the downloaded zip is deleted.
	 */
	@Test
	public void apkAndPtkDownloadsEndCompleteInstalledAndListed() throws Exception {
		launchApp();
		byte[] body = bytes(30000);
		download(serve("alpha.apk", body), "com.game.alpha", 3, body.length, ContentServer.md5(body));
		assertEquals("9,1000", await("com.game.alpha", 3, "9,.*"));
		waitFor(() -> !hasTasks());   // the thread's last step
		assertEquals(206, server.requests().get(0).status);
		assertArrayEquals(body, java.nio.file.Files.readAllBytes(apk("com.game.alpha", 3).toPath()));
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk("com.game.alpha", 3)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(getDownloads().contains("{\"precent\":1000,\"status\":9,\"version\":3,\"code\":\"com.game.alpha\"}"));
		assertEquals("[{\"version\":3,\"code\":\"com.game.alpha\"}]", getApks());

		byte[] ptk = zip("ptdata/", null, "ptdata/gamma/", null, "ptdata/gamma/level.dat", "level one");
		download(serve("gamma.ptk", ptk), "com.game.gamma", 2, ptk.length, ContentServer.md5(ptk));
		assertEquals("9,1000", await("com.game.gamma", 2, "9,.*"));
		waitFor(() -> !hasTasks());
		assertEquals("level one", read(new File(sd, "ptdata/gamma/level.dat")));
		assertTrue(new File(sd, "ptgame/apk/com.game.gamma2").isFile());
		assertFalse(new File(sd, "ptgame/download/com.game.gamma2.zip").exists());
	}

	@Test
	public void pausedDownloadResumesStopDropsItRetryRedoesUnzipRemoveDeletes() throws Exception {
		launchApp();
		byte[] body = bytes(160000);
		String url = serve("delta.apk", body);
		server.throttle(80 * 1024);
		download(url, "com.game.delta", 5, body.length, ContentServer.md5(body));
		await("com.game.delta", 5, "4,[1-9].*");
		// The thread id is taken while the task runs; after the pause, wasKilled with that id must
		// be false, so pausing must not kill a process by that number.
		long threadId = GrapeDownloadHandler.getDownloadHandler().getDownloadThread("com.game.delta").getId();
		pauseDownload("com.game.delta", 5);
		await("com.game.delta", 5, "5,.*");
		waitFor(() -> !hasTasks());   // the paused thread leaves the queue just after it writes 5
		assertFalse(ShadowProcess.wasKilled((int) threadId));   // a thread id is no process id
		File tmp = new File(sd, "ptgame/download/com.game.delta5.apk.tmp");
		// Halving lets the Range on continue show that the resume offset comes from the file
		// length: if 60000 bytes were on disk, 30000 are kept and the request reads
		// bytes=30000-160000.
		long stored = tmp.length() / 2;   // the file holds less than the row counts
		assertTrue(stored > 0 && stored < body.length);
		try (RandomAccessFile cut = new RandomAccessFile(tmp, "rw")) { cut.setLength(stored); }
		continueDownload("com.game.delta", 5);
		assertEquals("9,1000", await("com.game.delta", 5, "9,.*"));
		java.util.List<ContentServer.Request> requests = server.requests();
		assertEquals("bytes=" + stored + "-" + body.length, requests.get(requests.size() - 1).range);
		assertArrayEquals(body, java.nio.file.Files.readAllBytes(apk("com.game.delta", 5).toPath()));
		remove("com.game.delta", 5);
		assertNull(queryDownload("com.game.delta", 5));
		assertFalse(apk("com.game.delta", 5).exists());

		download(serve("eps.apk", body), "com.game.eps", 1, body.length, ContentServer.md5(body));
		await("com.game.eps", 1, "4,[1-9].*");
		// Stopping removes the row at once; the .tmp is gone only once the thread finishes, hence
		// the wait below.
		stopDownload("com.game.eps", 1);
		assertNull(queryDownload("com.game.eps", 1));
		waitFor(() -> !hasTasks());   // the thread's last step
		assertFalse(new File(sd, "ptgame/download/com.game.eps1.apk.tmp").exists());
		server.throttle(0);

		File blocker = new File(sd, "ptdata/zeta/level.dat");   // a folder where the archive puts a file
		blocker.mkdirs();
		byte[] ptk = zip("ptdata/zeta/level.dat", "zeta data");
		download(serve("zeta.ptk", ptk), "com.game.zeta", 7, ptk.length, ContentServer.md5(ptk));
		// A folder standing at the entry's path makes the unpack fail with 15; once it is deleted,
		// retry unpacks again, completes and then removes the zip.
		await("com.game.zeta", 7, "15,.*");
		blocker.delete();
		retryDownload("com.game.zeta", 7);
		assertEquals("9,1000", await("com.game.zeta", 7, "9,.*"));
		assertEquals("zeta data", read(blocker));
		waitFor(() -> !new File(sd, "ptgame/download/com.game.zeta7.zip").exists());
	}

	@Test
	public void badMd5NoSpaceAndNoNetworkEndInTheirErrorsAndRetryRecovers() throws Exception {
		launchApp();
		byte[] body = bytes(20000);
		String md5 = ContentServer.md5(body);
		// No body here has this hash, so the transfer ends in 14 with progress 0, and neither the
		// .tmp nor the apk is kept.
		download(serve("iota.apk", body), "com.game.iota", 1, body.length, "0123456789abcdef0123456789abcdef");
		assertEquals("14,0", await("com.game.iota", 1, "14,.*"));
		assertFalse(new File(sd, "ptgame/download/com.game.iota1.apk.tmp").exists());
		assertFalse(apk("com.game.iota", 1).exists());

		// With one block free, the refusal happens within the call: no await is needed, the row
		// already reads 12,0, and a downloaderror event carries code and error.
		space(1);
		download(serve("kappa.apk", body), "com.game.kappa", 1, body.length, md5);
		assertEquals("12,0", queryDownload("com.game.kappa", 1));
		Countly.Event error = lastEvent("downloaderror");
		assertEquals("com.game.kappa", error.segmentation.get("code"));
		assertEquals("12", error.segmentation.get("error"));
		space(100000);

		ShadowConnectivityManager net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		net.setDefaultNetworkActive(false);
		download(serve("lambda.apk", body), "com.game.lambda", 1, body.length, md5);
		// No network is likewise refused at once with 11,0; a retry after the network returns
		// completes normally.
		assertEquals("11,0", queryDownload("com.game.lambda", 1));
		net.setDefaultNetworkActive(true);
		retryDownload("com.game.lambda", 1);
		assertEquals("9,1000", await("com.game.lambda", 1, "9,.*"));
		waitFor(() -> !hasTasks());   // the thread's last step

		Countly.sharedInstance().events.clear();
		// A missing file also ends in 11; nu, queued behind it, must still complete and no crash
		// event may be logged, so the failure does not stop the queue.
		download(server.getBaseUrl() + "files/missing.apk", "com.game.mu", 1, body.length, md5);
		download(serve("nu.apk", body), "com.game.nu", 1, body.length, md5);   // queued behind it
		assertEquals("11,0", await("com.game.mu", 1, "11,.*"));
		assertEquals("9,1000", await("com.game.nu", 1, "9,.*"));
		assertNull(lastEvent("crash"));

		byte[] big = bytes(160000);
		server.throttle(80 * 1024);
		download(serve("omicron.apk", big), "com.game.omicron", 1, big.length, ContentServer.md5(big));
		await("com.game.omicron", 1, "4,[1-9].*");
		assertTrue(new File(sd, "ptgame/apk").renameTo(new File(sd, "ptgame/apk.moved")));   // no apk folder to move the file into
		// Status 13 with progress 1000 shows every byte arrived before the move failed.
		assertEquals("13,1000", await("com.game.omicron", 1, "13,.*"));
		waitFor(() -> !hasTasks());
	}

	/**
	 * Registers a package with a launcher activity code.Main; game packages also get the
	 * ptsdk.action.ORIGINAL_MAIN filter, and getApps below lists only the package that has it.
	 */
	private static void installPackage(String code, int version, boolean game) {
		ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo p = new PackageInfo();
		p.packageName = code;
		p.versionCode = version;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = code;
		pm.installPackage(p);
		ComponentName main = new ComponentName(code, code + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		if (game) pm.addIntentFilterForActivity(main, new IntentFilter("ptsdk.action.ORIGINAL_MAIN"));
	}

	/**
	 * Launching a game starts its Main with extra ptgame=1 and logs a launch event with the
	 * installed version; a package with no launcher activity starts nothing. install opens the
	 * stored apk in the installer, and uninstall sends ACTION_DELETE for package:code.
	 */
	@Test
	public void gameLibraryListsGamesAndApksLaunchesInstallsUninstalls() throws Exception {
		installPackage("com.game.mu", 3, true);
		installPackage("com.app.plain", 1, false);
		write("ptgame/apk/com.game.nu!!4.apk", "apk");
		launchApp();
		assertEquals("[{\"version\":3,\"code\":\"com.game.mu\"}]", getApps());
		assertEquals("[{\"version\":4,\"code\":\"com.game.nu\"}]", getApks());

		launch("com.game.mu");
		Intent started = nextStarted();
		assertEquals(new ComponentName("com.game.mu", "com.game.mu.Main"), started.getComponent());
		assertEquals(1, started.getIntExtra("ptgame", 0));
		assertEquals("3", lastEvent("launch").segmentation.get("version"));
		PackageInfo bare = new PackageInfo();   // installed, with no launcher activity
		bare.packageName = "com.app.bare";
		shadowOf(app.getPackageManager()).installPackage(bare);
		launch("com.app.bare");
		assertNull(nextStarted());

		install("com.game.nu", 4);
		started = nextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(apk("com.game.nu", 4)), started.getData());
		uninstall("com.game.mu");
		started = nextStarted();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals("package:com.game.mu", started.getDataString());
		assertEquals("1,1000", queryDownload("com.game.mu", 4));   // a newer version than the installed one
	}

	/** As the system does: each receiver the manifest names for the intent gets it. */
	private void broadcast(String action, String code, boolean replacing) throws Exception {
		// Receivers are resolved from the manifest and called directly on this thread, so their
		// effects show right after; an empty list fails, proving the manifest declares one.
		Intent intent = new Intent(action, Uri.parse("package:" + code));
		if (replacing) intent.putExtra(Intent.EXTRA_REPLACING, true);
		java.util.List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertFalse(receivers.isEmpty());
		for (ResolveInfo r : receivers)
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
	}

	@Test
	public void packageAddedMarksInstalledAndRemovedDeletesRowsAndData() throws Exception {
		write("ptgame/apk/com.game.xi!!4.apk", "apk");
		// The record lists, one per line, the paths the archive unpacked; at start the stored apk
		// alone makes the row read 9,1000. ADDED moves it to 2 and deletes the apk. A removal
		// flagged EXTRA_REPLACING followed by ADDED keeps the row and data, while a plain removal
		// deletes the row, the listed data and the record.
		File record = write("ptgame/apk/com.game.xi4", "ptdata/xi/\nptdata/xi/level.dat\n");
		File data = write("ptdata/xi/level.dat", "xi data");
		launchApp();
		assertEquals("9,1000", queryDownload("com.game.xi", 4));

		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.game.xi", false);
		assertEquals("2,1000", queryDownload("com.game.xi", 4));
		assertFalse(apk("com.game.xi", 4).exists());
		assertEquals("com.game.xi", lastEvent("installed").segmentation.get("code"));

		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.game.xi", true);   // an update: removed, then added again
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.game.xi", true);
		assertEquals("2,1000", queryDownload("com.game.xi", 4));
		assertTrue(data.exists());

		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.game.xi", false);
		assertNull(queryDownload("com.game.xi", 4));
		assertFalse(data.exists());
		assertFalse(record.exists());
		assertEquals("com.game.xi", lastEvent("uninstalled").segmentation.get("code"));
	}
}
