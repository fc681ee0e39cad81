/*
 * Checks that SyncResourceService and HttpLoader fetch files and text from a local ContentServer
 * and report each outcome to a HaxeObject as a recorded call. setUp starts the activity, creates
 * man/thumbs while noting each folder it had to make, and starts a fresh server; tearDown stops it
 * and deletes what was noted. Each test sends a request, then awaitCall pumps the main looper
 * until exactly one call arrives and returns it for comparison with the expected name and
 * arguments, followed by a check of the bytes on disk.
 */
package com.talsavia.ptgame.async;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talsavia.ptgame.MainActivity;
import com.talsavia.ptgame.downloadimpl.HttpLoader;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.haxe.nme.HaxeObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ContentServer;

/** Picture sync and HTTP text, fetched from the content stand-in, reach the game's object. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSyncTest {
	/** The literal folder ResourceSync writes to; the catalog sync makes man/thumbs, so the test does here. */
	private static final File MAN = new File("/data/data/com.talsavia.ptgame/man");
	/** getInstance keeps the first callback for the sandbox, so every test hands in this one. */
	private static final HaxeObject GAME = new HaxeObject();
	private final List<File> made = new ArrayList<File>(); // deleted in order at the end
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup(); // sets Sync.mainContext, read by ResourceSync
		// Walks upward while each folder is absent, so made lists the deepest folder first; if
		// only /data/data exists, made becomes thumbs, man, com.talsavia.ptgame, and tearDown
		// removes each child before its parent.
		for (File d = new File(MAN, "thumbs"); !d.exists(); d = d.getParentFile()) {
			made.add(d);
		}
		new File(MAN, "thumbs").mkdirs();
		server = new ContentServer();
		server.start();
		// GAME outlives each test because getInstance keeps it, so calls left by an earlier test
		// are cleared here.
		GAME.calls.clear();
	}

	@After
	public void tearDown() {
		server.stop();
		for (File f : made) {
			f.delete(); // folders only go if empty, so files others left stay
		}
	}

	@Test
	public void beginSyncStoresThumbAndReportsItsPath() throws Exception {
		byte[] png = ContentServer.png("img/t1.png");
		server.putFile("pic/t1.png", png);
		// track puts the file at the front of made, so it is deleted before the folders that hold
		// it.
		File thumb = track(new File(MAN, "thumbs/t1.p"));

		// The request is three fields joined by "||": an id, the URL and a trailing value; the
		// expected success call echoes the id and the trailing value around the stored path, which
		// is the id plus ".p" under man/thumbs.
		SyncResourceService.getInstance(GAME).beginSync("t1||" + server.getBaseUrl() + "pic/t1.png||x9");

		assertEquals(Arrays.asList("onSuccess", "t1||" + MAN + "/thumbs/t1.p||x9"), awaitCall(GAME));
		assertArrayEquals(png, Files.readAllBytes(thumb.toPath()));
	}

	@Test
	public void beginSyncPicStoresUnderUrlMd5InFolder() throws Exception {
		byte[] jpg = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
		server.putFile("pic/p.jpg", jpg);
		String url = server.getBaseUrl() + "pic/p.jpg";
		// The expected name is the MD5 of the URL's UTF-8 bytes as 32 uppercase hex digits; %032X
		// restores the leading zeros that BigInteger drops.
		String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest(url.getBytes(StandardCharsets.UTF_8))));
		File folder = new File(MAN, "posters");
		File pic = new File(folder, md5 + ".p");
		if (!folder.exists()) {
			// Inserted at the front before track(pic) runs, so made ends up as pic, posters, then
			// the setUp folders.
			made.add(0, folder);
		}
		track(pic);

		// Here the third field names a folder under man instead of being echoed back, and the
		// success call carries the id and the full file path.
		SyncResourceService.getInstance(GAME).beginSyncPic("p1||" + url + "||posters");

		assertEquals(Arrays.asList("onSuccess", "p1||" + pic), awaitCall(GAME));
		assertArrayEquals(jpg, Files.readAllBytes(pic.toPath()));
	}

	@Test
	public void httpGetGivesEachCallbackItsOwnBody() throws Exception {
		server.putFile("text/news.txt", "hello game".getBytes(StandardCharsets.UTF_8));
		server.putFile("text/scores.txt", "top ten".getBytes(StandardCharsets.UTF_8));
		HaxeObject game = new HaxeObject(), other = new HaxeObject();

		HttpLoader.httpGet(server.getBaseUrl() + "text/news.txt", game);
		HttpLoader.httpGet(server.getBaseUrl() + "text/scores.txt", other);   // both in flight

		// awaitCall requires exactly one call per object, so a body delivered to the wrong
		// callback fails either the count or the text.
		assertEquals(Arrays.asList("httpData", "hello game"), awaitCall(game));
		assertEquals(Arrays.asList("httpData", "top ten"), awaitCall(other));

		HttpLoader.httpGet(server.getBaseUrl() + "text/news.txt", game);   // the last body stays for getByteAry
		awaitCall(game);
		assertArrayEquals("hello game".getBytes(StandardCharsets.UTF_8), HttpLoader.getByteAry());
	}

	@Test
	public void leavingTheFolderAndServerErrorsAreFailures() throws Exception {
		server.putFile("pic/e.png", ContentServer.png("img/e.png"));
		String url = server.getBaseUrl() + "pic/e.png";
		SyncResourceService sync = SyncResourceService.getInstance(GAME);

		// An id of "../../esc" would place esc.p two levels above thumbs; the test expects
		// onFailure with 200 and no such file beside man.
		sync.beginSync("../../esc||" + url + "||x");
		assertEquals(Arrays.asList("onFailure", 200), awaitCall(GAME));
		assertFalse(new File(MAN.getParentFile(), "esc.p").exists());

		sync.beginSyncPic("e||" + url + "||../shared");
		assertEquals(Arrays.asList("onFailure", 200), awaitCall(GAME));
		assertFalse(new File(MAN.getParentFile(), "shared").exists());

		// A path the server does not hold gives 404, which arrives as the onFailure argument for
		// both kinds of sync.
		sync.beginSync("gone||" + server.getBaseUrl() + "pic/none.png||x");
		assertEquals(Arrays.asList("onFailure", 404), awaitCall(GAME));
		sync.beginSyncPic("gone||" + server.getBaseUrl() + "pic/none.png||posters");
		assertEquals(Arrays.asList("onFailure", 404), awaitCall(GAME));

		// failPath makes the server answer this path with 500; only the call's name is checked.
		server.failPath("text/news.txt", 500);
		HaxeObject game = new HaxeObject();
		HttpLoader.httpGet(server.getBaseUrl() + "text/news.txt", game);
		assertEquals("httpError", awaitCall(game).get(0));
	}

	private File track(File f) {
		made.add(0, f);
		return f;
	}

	/** Runs the main looper (loopj answers through it) until the game gets a call; returns and clears it. */
	private static List<Object> awaitCall(HaxeObject game) throws InterruptedException {
		// At most 200 rounds of idle plus a 50 ms sleep, about ten seconds; if nothing arrives,
		// the size assertion then fails with zero.
		for (int i = 0; i < 200 && game.calls.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(1, game.calls.size());
		return game.calls.remove(0);
	}
}
