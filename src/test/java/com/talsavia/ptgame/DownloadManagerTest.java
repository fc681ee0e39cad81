/*
 * Exercises the download manager through its static calls on a Robolectric device whose sd card
 * and data volume are mounted and sized, fetching bodies from a local content server. Tests queue
 * downloads, then poll the rows of getDownloads (code, version, a written count at index 3, a
 * status at index 4, storage path) until a status shows. They then check the saved files, the
 * order and Range headers of server requests, and the events passed to a recording game listener.
 * Setup must start the activity and create its services before any download call.
 */
package com.talsavia.ptgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.impl.DownloadImpl;
import com.talsavia.ptgame.manager.DownloadTaskManager;
import com.talsavia.ptgame.service.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.haxe.nme.HaxeObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.ContentServer;

/** The download manager (DownloadImpl) and the storage choice, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * Set as the extension's event listener in setup; lastEvent reads its recorded calls as lists
	 * that start with event type and code.
	 */
	private final HaxeObject game = new HaxeObject();
	private ContentServer server;
	private Application app;
	private String sd, data;

	/**
	 * Robolectric only records the services the activity starts, so setup creates each one from
	 * its intent; the cast is unchecked because the class is loaded by name. Stats are registered
	 * first so the start sees both volumes with room.
	 */
	@Before
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory().getPath();
		data = app.getFilesDir().getParent();
		ShadowStatFs.registerStats(sd, 100000, 90000, 90000);    // 390 MB, 351 MB free
		ShadowStatFs.registerStats(data, 50000, 40000, 40000);   // 195 MB, 156 MB free
		server = new ContentServer("");
		server.start();
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
		}
		BaseExtension.addEventListener(game);
	}

	/**
	 * Unthrottling first lets a transfer that is still running finish fast; stopping the server
	 * under it would end that task with 11, as aResponseThatEndsEarlyGivesEleven shows.
	 */
	@After
	public void stop() throws Exception {
		server.throttle(0);
		await(() -> DownloadTaskManager.getInstance().isDownloadQueueEmpty());
		server.stop();
	}

	/**
	 * Waiting on gb alone is enough: the request order checked below shows gb is fetched only
	 * after ga completes. The ga row reads code, version, 1, 1, status 5 and the storage path, and
	 * the in-memory list holds {code, version, size}.
	 */
	@Test
	public void twoQueuedDownloadsCompleteOneAfterTheOtherAndReachTheGame() throws Exception {
		byte[] apk = bytes(300000, 1), ptk = zip(bytes(1000, 2));
		// A return of 1 means queued; the arguments are URL, code, version, expected length, md5
		// and a title, which comes back last in the Downloading event.
		assertEquals(1, DownloadImpl.download(put("ga.apk", apk), "ga", 3, apk.length, ContentServer.md5(apk), "Game A"));
		assertEquals(1, DownloadImpl.download(put("gb.ptk", ptk), "gb", 2, ptk.length, ContentServer.md5(ptk).toLowerCase(), "Game B"));
		await(() -> "5".equals(field("gb", 4)));

		String path = sd + "/ptgame/download/ga!!3.apk";
		assertEquals(path, DownloadImpl.getDownloadPath("ga", 3));
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(path + ".tmp").exists());
		assertEquals(Arrays.asList("ga", "3", "1", "1", "5", sd), Arrays.asList(row("ga")).subList(0, 6));
		assertTrue(new File(DownloadImpl.getDownloadPath("gb", 2)).isFile());
		assertTrue(Arrays.asList(DownloadImpl.getDownloadsInMemory()).stream()
				.anyMatch(r -> Arrays.equals(r, new String[] { "ga", "3", "300000" })));
		assertEquals(Arrays.asList("Downloading", "ga", "3", "1", "1", "5", sd, "Game A"), lastEvent("Downloading", "ga"));
		// The second started only after the first was fetched in full.
		List<String> fetched = new ArrayList<String>();
		for (ContentServer.Request r : server.requests()) fetched.add(r.path);
		assertEquals(Arrays.asList("files/ga.apk", "files/gb.ptk"), fetched);
		// INTENT_DOWNLOADED reached DownloadedReceiver: the apk went to the installer, the ptk to the install queue.
		List<Uri> installed = new ArrayList<Uri>();
		// Activities started by DownloadedReceiver are drained here, and the apk's file URI must
		// be among them; the ptk is unpacked instead, as the wait for an UnzipingPtk event whose
		// third field reaches 1000 shows.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) installed.add(started.getData());
		assertTrue(installed.contains(Uri.fromFile(new File(path))));
		await(() -> lastEvent("UnzipingPtk", "gb") != null && "1000".equals(lastEvent("UnzipingPtk", "gb").get(2)));
	}

	/**
	 * getStorages rows are {path, free MB, flag}: 1 marks the storage in use, 0 the other, and 2
	 * one that is chosen but not yet in use, since setStoragePath's choice applies only once
	 * DownloadService is created again. Free MB comes from available blocks: 40000 × 4096 bytes =
	 * 163,840,000 bytes, about 156 MB.
	 */
	@Test
	public void storagesListMountedPathsAndAChosenPathBecomesCurrentAtTheNextStart() {
		assertArrayEquals(new String[][] { { data, "156", "0" }, { sd, "351", "1" } }, DownloadImpl.getStorages(app));
		assertEquals(sd, DownloadImpl.getStoragePath());
		// A folder inside the sd storage already in use answers 0; switching to the data path
		// answers 1.
		assertEquals(0, DownloadImpl.setStoragePath(new File(sd, "ptgame").getPath(), app));
		assertEquals(1, DownloadImpl.setStoragePath(data, app));
		assertEquals("2", DownloadImpl.getStorages(app)[0][2]);
		assertEquals(sd, DownloadImpl.getStoragePath());

		Robolectric.buildService(DownloadService.class).create();   // the next start
		assertEquals(data, DownloadImpl.getStoragePath());
		assertArrayEquals(new String[][] { { data, "156", "1" }, { sd, "351", "0" } }, DownloadImpl.getStorages(app));
		assertEquals(351, DownloadImpl.getStorageAvailable());
		assertEquals(390, DownloadImpl.getStorageTotal());
		assertEquals(195, DownloadImpl.getDeviceTotal());
		// 12800 × 4096 bytes = 52,428,800 bytes, exactly 50 MB.
		ShadowStatFs.registerStats("/data/data", 25600, 12800, 12800);
		assertEquals(50, DownloadImpl.getDeviceAvailable());
	}

	@Test
	public void badMd5GivesFourteenAndRetryFetchesAfreshNoSpaceTwelveNoNetworkEleven() throws Exception {
		byte[] good = bytes(200000, 3), bad = good.clone();
		// One changed byte keeps the length at 200000, so the transfer completes and only the md5
		// check fails, giving 14 and deleting the .tmp.
		bad[100]++;
		String url = put("gc.apk", bad);
		assertEquals(1, DownloadImpl.download(url, "gc", 1, good.length, ContentServer.md5(good), "C"));
		await(() -> "14".equals(field("gc", 4)) && !new File(sd, "ptgame/download/gc!!1.apk.tmp").exists());
		assertEquals("14", lastEvent("Downloading", "gc").get(5));

		put("gc.apk", good);
		server.clearRequests();
		// Retry waits for the failed task to leave the queue; its Range of bytes=0-200000 shows it
		// fetches from the start.
		await(() -> DownloadTaskManager.getInstance().isDownloadQueueEmpty());
		assertEquals(1, DownloadImpl.retryDownload("gc", 1));
		await(() -> "5".equals(field("gc", 4)));
		assertEquals("bytes=0-200000", server.requests().get(0).range);
		assertArrayEquals(good, Files.readAllBytes(new File(DownloadImpl.getDownloadPath("gc", 1)).toPath()));

		// 10 available blocks are 40,960 bytes, below the 200000-byte body, so gd ends at 12; with
		// no active network, ge ends at 11.
		ShadowStatFs.registerStats(sd, 100000, 10, 10);
		DownloadImpl.download(put("gd.apk", good), "gd", 1, good.length, ContentServer.md5(good), "D");
		await(() -> "12".equals(field("gd", 4)));

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		DownloadImpl.download(put("ge.apk", good), "ge", 1, good.length, ContentServer.md5(good), "E");
		await(() -> "11".equals(field("ge", 4)));
		assertEquals("11", lastEvent("Downloading", "ge").get(5));
	}

	/**
	 * 3 << 20 is 3,145,728 bytes, throttled so the task is still running when it is paused. After
	 * the pause the status is 3, and the .tmp length must hold through a second of unthrottled
	 * serving. Continue must then ask for a Range past 0. Status 2 marks a running task; both
	 * remove and stop drop the row, and remove also deletes the file.
	 */
	@Test
	public void pauseThenContinueResumesFromTheStoredCountStopAndRemoveDropTheRow() throws Exception {
		byte[] big = bytes(3 << 20, 4);
		server.throttle(256 * 1024);
		DownloadImpl.download(put("gf.apk", big), "gf", 1, big.length, ContentServer.md5(big), "F");
		await(() -> !"0".equals(field("gf", 3)));   // a first part is written and counted
		assertEquals(1, DownloadImpl.pauseDownload("gf", 1));
		File tmp = new File(sd, "ptgame/download/gf!!1.apk.tmp");
		long written = tmp.length();
		server.throttle(0);
		Thread.sleep(1000);
		assertEquals("the paused thread read on", written, tmp.length());
		assertEquals("3", field("gf", 4));
		assertEquals("3", lastEvent("Downloading", "gf").get(5));
		server.clearRequests();
		assertEquals(1, DownloadImpl.continueDownload("gf", 1));
		await(() -> "5".equals(field("gf", 4)));
		String range = server.requests().get(0).range;
		assertFalse(range, range.startsWith("bytes=0-"));
		String path = DownloadImpl.getDownloadPath("gf", 1);
		assertArrayEquals(big, Files.readAllBytes(new File(path).toPath()));

		assertEquals(1, DownloadImpl.removeDownload("gf", 1));
		assertNull(row("gf"));
		assertFalse(new File(path).exists());

		server.throttle(512 * 1024);
		DownloadImpl.download(put("gg.apk", big), "gg", 1, big.length, ContentServer.md5(big), "G");
		await(() -> "2".equals(field("gg", 4)));
		assertEquals(1, DownloadImpl.stopDownload("gg", 1));
		assertNull(row("gg"));
		assertTrue(DownloadTaskManager.getInstance().isDownloadQueueEmpty());
	}

	/**
	 * 9 << 20 is 9,437,184 bytes, served unthrottled so reads arrive as fast as the local server
	 * writes; the file must still arrive whole.
	 */
	@Test
	public void moreThanEightMegabytesReadWithinTwoSecondsStillComplete() throws Exception {
		byte[] big = bytes(9 << 20, 6);
		DownloadImpl.download(put("gh.apk", big), "gh", 1, big.length, ContentServer.md5(big), "H");
		await(() -> "5".equals(field("gh", 4)));
		assertArrayEquals(big, Files.readAllBytes(new File(DownloadImpl.getDownloadPath("gh", 1)).toPath()));
	}

	@Test
	public void aResponseThatEndsEarlyGivesEleven() throws Exception {
		byte[] big = bytes(3 << 20, 7);
		server.throttle(256 * 1024);
		DownloadImpl.download(put("gi.apk", big), "gi", 1, big.length, ContentServer.md5(big), "I");
		await(() -> !"0".equals(field("gi", 3)));
		// Stopping the server mid-transfer cuts the response short, which must end the task with
		// 11, as a lost network does.
		server.stop();
		await(() -> "11".equals(field("gi", 4)));
		assertEquals("11", lastEvent("Downloading", "gi").get(5));
	}

	@Test
	public void aQueuedDownloadStoppedBeforeItsTurnIsNeverFetched() throws Exception {
		byte[] a = bytes(1000, 8), b = bytes(1000, 9);
		DownloadImpl.download(put("gj.apk", a), "gj", 1, a.length, ContentServer.md5(a), "J");
		DownloadImpl.download(put("gk.apk", b), "gk", 1, b.length, ContentServer.md5(b), "K");
		// gk is stopped while gj still holds the queue, so no request for gk may reach the server.
		assertEquals(1, DownloadImpl.stopDownload("gk", 1));
		await(() -> "5".equals(field("gj", 4)) && DownloadTaskManager.getInstance().isDownloadQueueEmpty());
		for (ContentServer.Request r : server.requests()) assertNotEquals("files/gk.apk", r.path);
	}

	@Test
	public void stoppingAPausedDownloadDropsItFromMemory() throws Exception {
		byte[] big = bytes(3 << 20, 10);
		server.throttle(512 * 1024);
		DownloadImpl.download(put("gl.apk", big), "gl", 1, big.length, ContentServer.md5(big), "L");
		await(() -> "2".equals(field("gl", 4)));
		assertEquals(1, DownloadImpl.pauseDownload("gl", 1));
		// Stopping a paused task must still drop it from the in-memory list, which may come back
		// null when nothing is held.
		assertEquals(1, DownloadImpl.stopDownload("gl", 1));
		String[][] memory = DownloadImpl.getDownloadsInMemory();
		assertTrue(memory == null || Arrays.stream(memory).noneMatch(r -> r[0].equals("gl")));
	}

	private String put(String name, byte[] body) {
		server.putFile("files/" + name, body);
		return server.getBaseUrl() + "files/" + name;
	}

	private static String[] row(String code) {
		for (String[] r : DownloadImpl.getDownloads()) if (r[0].equals(code)) return r;
		return null;
	}

	private static String field(String code, int i) {
		String[] r = row(code);
		return r == null ? null : r[i];
	}

	private List<Object> lastEvent(String type, String code) {
		List<Object> last = null;
		// Copies the calls before scanning, since download threads may add to them meanwhile;
		// keeps the last match, or null.
		for (List<Object> c : new ArrayList<List<Object>>(game.calls)) if (c.get(0).equals(type) && c.get(1).equals(code)) last = c;
		return last;
	}

	/**
	 * Seeded so each body is the same on every run.
	 */
	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * A ptk here is a zip holding a 500-byte game.dat and the given apk as game.apk.
	 */
	private static byte[] zip(byte[] apk) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry("game.dat"));
			z.write(bytes(500, 5));
			z.putNextEntry(new ZipEntry("game.apk"));
			z.write(apk);
		}
		return out.toByteArray();
	}

	/**
	 * Runs pending main-looper work before each check, since events and receivers are posted
	 * there; polls every 20 ms and fails after 30 s.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
