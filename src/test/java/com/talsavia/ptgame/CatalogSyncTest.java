/*
 * Robolectric tests that run the game's catalog sync and self-update against a local ContentServer
 * and check what lands under the app's data folder. Each test starts from an emptied folder, a
 * fresh server and a new activity; sync() polls the status the game polls until it leaves the
 * in-progress form, and joinFetches waits for download threads that outlive a sync.
 */
package com.talsavia.ptgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talsavia.ptgame.download.FileInfo;
import com.talsavia.ptgame.download.FileThreadFetch;
import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.entity.FileBean;
import com.talsavia.ptgame.entity.UpdateBean;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ContentServer;

/** The catalog sync the game asks for, and the self-update it finds, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {
	static final File APP = new File("/data/data/com.talsavia.ptgame"), MAN = new File(APP, "man"), UPDATE = new File(APP, "update");
	ContentServer server;
	MainActivity activity;

	/** AppModel.HOST is read once: the first server picks a free port, later ones take the same. */
	static ContentServer serve(ContentServer s) throws IOException {
		// Null only before the first server of the run; after that it holds the base URL set
		// below.
		String host = System.getProperty("ptgame.api.host");
		s.start(host == null ? 0 : URI.create(host).getPort());
		System.setProperty("ptgame.api.host", s.getBaseUrl());
		return s;
	}

	/** Runs a sync as the game does; returns each querySync() value seen, ending with the result. */
	static List<String> sync() throws InterruptedException {
		List<String> seen = new ArrayList<>();
		HaxeAndroidImpl.asyncResource();
		// Polls every 10 ms for at most 30 seconds; if time runs out the list ends on an
		// in-progress value and the tests' checks on the last value fail.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			String status = HaxeAndroidImpl.querySync();
			if (seen.isEmpty() || !status.equals(seen.get(seen.size() - 1))) seen.add(status);
			// Any value not starting with 1, ends the loop: 10 starts with 1 but has no comma, so
			// it counts as a final result.
			if (!status.startsWith("1,")) break;
		}
		return seen;
	}

	static void delete(File f) {
		File[] kids = f.listFiles();
		// Depth first, so each folder is empty before its own delete; listFiles gives null for a
		// plain file or a missing path, which skips the loop.
		for (int i = 0; kids != null && i < kids.length; i++) delete(kids[i]);
		f.delete();
	}

	static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	static String text(String name) throws IOException {
		return new String(bytes(MAN + "/" + name), "UTF-8");
	}

	static Map<Integer, JSONObject> byIid(String name) throws Exception {
		JSONArray items = new JSONArray(text(name));
		Map<Integer, JSONObject> map = new HashMap<>();
		for (int i = 0; i < items.length(); i++) map.put(items.getJSONObject(i).getInt("iid"), items.getJSONObject(i));
		return map;
	}

	/** Removes what syncs write under the app's literal data folder, and /data/data and /data when left empty. */
	static void clean() {
		delete(APP);
		APP.getParentFile().delete();
		new File("/data").delete();
	}

	@Before
	public void setUp() throws Exception {
		clean();
		server = serve(new ContentServer());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		clean();
	}

	@Test
	public void firstSyncWritesTheServedCatalogAndEndsWithSuccess() throws Exception {
		List<String> seen = sync();
		// At least three distinct values: an in-progress first one, the final 10 and at least one
		// more between them.
		assertTrue(seen.toString(), seen.size() > 2 && seen.get(0).startsWith("1,"));
		assertEquals("10", seen.get(seen.size() - 1));
		assertTrue(server.tokens().contains(HaxeAndroidImpl.getToken()));

		String base = server.getBaseUrl();
		// A sync writes its results as .new files; the plain names are what a later sync finds in
		// place, as the rename below sets up.
		JSONArray index = new JSONArray(text("index.j.new"));
		assertEquals(2, index.length());
		assertEquals("Action", index.getJSONObject(0).getString("title"));
		assertEquals("[101,102]", index.getJSONObject(0).getJSONArray("iids").toString());
		assertEquals("[103]", index.getJSONObject(1).getJSONArray("iids").toString());
		assertArrayEquals(ContentServer.png("img/icon-1-l.png"), bytes(index.getJSONObject(0).getString("iconlight")));
		// The binary index keeps the icon as a full URL on the base, with its fields joined by ||.
		assertTrue(text("index.b.new").startsWith("1||Action||0||" + base + "img/icon-1.png||"));
		assertArrayEquals(new byte[] { 0, 101, 0, 5, 0, 5, 0, 5, 0, 102, 0, 3, 0, 4, 0, 5, 0, 103, 0, 1, 0, 1, 0, 1 }, bytes(MAN + "/mapping.b.new"));

		Map<Integer, JSONObject> items = byIid("mapping.j.new");
		assertEquals(3, items.size());
		JSONObject runner = items.get(102);
		assertEquals("Demo Runner", runner.getString("title"));
		assertEquals("com.example.demo.runner", runner.getString("code"));
		assertEquals(7, runner.getInt("version"));
		assertEquals(12, runner.getInt("thumboffset"));
		assertArrayEquals(ContentServer.png("img/thumb-102.png"), bytes(runner.getString("thumb")));

		JSONObject cover = new JSONArray(text("cover.j.new")).getJSONObject(0);
		assertEquals(base + "page/cover-1", cover.getString("url"));
		assertArrayEquals(ContentServer.png("img/cover-1.png"), bytes(cover.getString("poster")));
		JSONObject topic = new JSONArray(text("topic.j.new")).getJSONObject(0);
		assertEquals("Weekend Picks", topic.getString("title"));
		assertEquals(102, topic.getInt("iid"));
		assertArrayEquals(ContentServer.png("img/topic-1.png"), bytes(topic.getString("poster")));
		assertEquals(1, new JSONObject(text("upgrade.j.new")).getInt("version"));
	}

	@Test
	public void syncWithMappingInPlaceFetchesOnlyChangedIds() throws Exception {
		assertEquals("10", last(sync()));
		// Promotes the first sync's mapping files to their plain names so the second sync starts
		// with a mapping in place.
		for (String name : new String[] { "mapping.b", "mapping.j" }) new File(MAN, name + ".new").renameTo(new File(MAN, name));
		// Item 101 changes its first number and title, 102 its second number and 103 its third;
		// the blocks line changes too, yet no request with a dat part is expected for it.
		server.setCatalog(ContentServer.defaultCatalog().replace("item|101|5|5|5|Demo Racer", "item|101|6|5|5|Demo Racer II")
				.replace("item|102|3|4|5", "item|102|3|6|5").replace("item|103|1|1|1", "item|103|1|1|2").replace("blocks|tv|1|", "blocks|tv|2|"));
		server.clearRequests();

		assertEquals("10", last(sync()));
		Map<String, String> asked = new TreeMap<>();
		// Only requests carrying a dat part count; TreeMap sorts them by path so the string
		// comparison is stable.
		for (ContentServer.Request r : server.requests()) {
			byte[] dat = r.parts.get("dat");
			if (dat != null) asked.put(r.path, Arrays.toString(dat));
		}
		// One request per changed item, its path chosen by which field changed and the id sent as
		// two bytes, high first: 0 and 103 make 103.
		assertEquals("{asset/metas/=[0, 103], asset/thumbx/=[0, 102], asset/titlex/=[0, 101]}", asked.toString());
		Map<Integer, JSONObject> items = byIid("mapping.j.new");
		assertEquals(3, items.size());
		// The merged mapping keeps all three items: 101 takes its new title, and 103 its new
		// version while keeping its old title.
		assertEquals("Demo Racer II", items.get(101).getString("title"));
		assertEquals(2, items.get(103).getInt("version"));
		assertEquals("Demo Blocks", items.get(103).getString("title"));
	}

	@Test
	public void catalogWithoutTopicsStillWritesTheMapping() throws Exception {
		// The multiline regex blanks every line starting with topic|, leaving empty lines in its
		// place.
		server.setCatalog(ContentServer.defaultCatalog().replaceAll("(?m)^topic\\|.*$", ""));
		assertEquals("10", last(sync()));
		assertEquals(3, byIid("mapping.j.new").size());
		assertTrue(new File(MAN, "mapping.b.new").isFile());
	}

	@Test
	public void indexIdsEndingInAPipeOrCrByteStillSync() throws Exception {
		String catalog = ContentServer.defaultCatalog();
		server.setCatalog(catalog.replace("|101,102\n", "|101,124\n").replace("|103\n", "|103,124\n"));   // 124 is '|'
		// Written as two bytes, these ids have a low byte equal to a separator, and the sync must
		// still keep them as ids.
		assertEquals("10", last(sync()));
		assertEquals("[101,124]", new JSONArray(text("index.j.new")).getJSONObject(0).getJSONArray("iids").toString());
		assertEquals("[103,124]", new JSONArray(text("index.j.new")).getJSONObject(1).getJSONArray("iids").toString());
		server.setCatalog(catalog.replace("|103\n", "|103,13\n"));   // 13 is CR, here the body's last byte
		assertEquals("10", last(sync()));
		assertEquals("[103,13]", new JSONArray(text("index.j.new")).getJSONObject(1).getJSONArray("iids").toString());
	}

	@Test
	public void serverErrorAndUnreachableServerEndWithTheirCodes() throws Exception {
		// With every request failing, the sync ends on 14; with the server stopped, it ends on 7.
		server.failAll(true);
		assertEquals("14", last(sync()));
		server.stop();
		assertEquals("7", last(sync()));
	}

	@Test
	public void newerVersionIsFetchedCheckedAndHandedToTheInstaller() throws Exception {
		// 14 bytes, so the full fetch asks for bytes=0-13 below, the end being inclusive.
		byte[] apk = "stand-in apk 2".getBytes("UTF-8");
		server.setUpgrade(2, "2.0", apk);
		assertEquals("10", last(sync()));
		// The update fetch runs on its own threads and may still be writing after sync returns, so
		// wait for them.
		joinFetches();
		File fetched = new File(UPDATE, "ptgame-2.apk");
		assertArrayEquals(apk, bytes(fetched.getPath()));
		// The .tmp name holds only the part being fetched; once the fetch has been checked, only
		// the .apk stays.
		assertFalse(new File(UPDATE, "ptgame-2.tmp").exists());
		assertTrue(server.requests().toString().contains("GET upgrade/ptgame-2.apk [bytes=0-13] -> 206"));
		assertEquals(fetched.getPath(), new JSONObject(text("upgrade.j.new")).getString("file"));
		Set<PosixFilePermission> dir = Files.getPosixFilePermissions(UPDATE.toPath());   // the installer may pass and read, no other app write
		assertFalse(dir.toString(), dir.contains(PosixFilePermission.OTHERS_WRITE));
		assertTrue(dir.contains(PosixFilePermission.OTHERS_EXECUTE) && Files.getPosixFilePermissions(fetched.toPath()).contains(PosixFilePermission.OTHERS_READ));

		// Hands the path to the game's upgrade call, which must start a view intent on a file URI
		// with the apk MIME type.
		HaxeAndroidImpl.upgradeApk(fetched.getPath());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(fetched), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// Announces version 3 with the same bytes, then serves 8 different bytes at its path: the
		// fetch reads bytes 0-7, yet since they differ from what was announced, neither .apk nor
		// .tmp is kept.
		server.setUpgrade(3, "3.0", apk);
		server.putFile("upgrade/ptgame-3.apk", "tampered".getBytes("UTF-8"));
		assertEquals("10", last(sync()));
		joinFetches();
		assertTrue(server.requests().toString().contains("GET upgrade/ptgame-3.apk [bytes=0-7] -> 206"));
		assertFalse(new File(UPDATE, "ptgame-3.apk").exists());
		assertFalse(new File(UPDATE, "ptgame-3.tmp").exists());
	}

	@Test
	public void updateFetchStoppedOrRefusedKeepsItsPartForTheNextTry() throws Exception {
		byte[] apk = new byte[3000];
		Arrays.fill(apk, (byte) 'a');
		server.setUpgrade(2, "2.0", apk);
		UpdateBean up = new UpdateBean();
		up.sign = server.getUpgradeSign();
		// Fetches in one part straight into ptgame-2.tmp, the name the self-update gives its
		// unfinished file.
		FileBean bean = new FileBean(server.getUpgradeUrl(), UPDATE.getPath(), "ptgame-2.tmp", 1);
		File tmp = new File(UPDATE, "ptgame-2.tmp");
		UPDATE.mkdirs();
		new FileInfo(bean, up).siteStop();   // stopped before it ran

		server.throttle(1000);
		FileInfo fetch = new FileInfo(bean, up);
		fetch.start();
		// Waits up to 500 rounds of 20 ms, 10 seconds, for the first bytes before stopping.
		for (int i = 0; i < 500 && tmp.length() == 0; i++) Thread.sleep(20);
		fetch.siteStop();
		joinFetches();
		long part = tmp.length();
		assertTrue(part + " of 3000", part > 0 && part < 3000);

		server.failPath("upgrade/ptgame-2.apk", 500);   // the next try meets a server error
		new FileInfo(bean, up).start();
		joinFetches();
		// A resume that meets a server error must leave the part untouched, neither cut nor grown.
		assertEquals(part, tmp.length());

		server.failPath("upgrade/ptgame-2.apk", 0);
		server.throttle(0);
		new FileInfo(bean, up).start();
		joinFetches();
		// With the error and throttle cleared, the next try ends with all 3000 bytes in
		// ptgame-2.apk.
		assertArrayEquals(apk, bytes(new File(UPDATE, "ptgame-2.apk").getPath()));
	}

	static String last(List<String> seen) {
		return seen.get(seen.size() - 1);
	}

	static void joinFetches() throws InterruptedException {
		// Joins every live FileInfo or FileThreadFetch thread, waiting at most 10 seconds for
		// each; threads started after this snapshot are not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof FileInfo || t instanceof FileThreadFetch) t.join(10000);
	}
}
