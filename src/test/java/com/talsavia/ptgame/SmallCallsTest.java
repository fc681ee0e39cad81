/*
 * Covers the small calls the game makes through HaxeAndroidImpl, PtCommImpl, Report and the
 * utilities: device facts, first-start tracking, screen class, Countly reports, the web page
 * activity, the media button and sd card receivers, and catalog record parsing. Reports are
 * checked through last(), which requires each event to carry the current model and serial and
 * compares the rest of its segmentation. setUp fixes the Android id that the serial falls back to,
 * and clears recorded events so each test sees only its own.
 */
package com.talsavia.ptgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.talsavia.ptgame.WebView.PtWebView;
import com.talsavia.ptgame.async.ImageService;
import com.talsavia.ptgame.downloaddb.GrapeSdcardReceiver;
import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.impl.PtCommImpl;
import com.talsavia.ptgame.model.MetaData;
import com.talsavia.ptgame.receiver.RemoteControlReceiver;
import com.talsavia.ptgame.utils.Constants;
import com.talsavia.ptgame.utils.Display;
import com.talsavia.ptgame.utils.IsFirst;
import com.talsavia.ptgame.utils.Report;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.count.android.api.Countly;

import org.haxe.extension.Extension;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/** Device facts, reports, web page, media button, catalog records, sd card receiver. */
@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {
	/**
	 * getUDID must return this id, and the expected serial falls back to it when no wired or
	 * wireless MAC is found.
	 */
	private static final String ANDROID_ID = "0123456789abcdef";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Countly.sharedInstance().events.clear();
	}

	@Test
	public void deviceFactsComeFromTheHostAndTheLaunch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("extra", "iid=7")).setup().get();
		// registerStats takes total, free and available blocks; the space calls read total and
		// available, so the free counts 20 and 5 are ignored. With 4096-byte blocks, sd gives
		// 409600 total and 40960 free bytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 50, 5, 3);

		String model = HaxeAndroidImpl.getModel();
		// The model ends in "@" plus the lower-cased device model and has no upper case at all.
		assertTrue(model, model.endsWith("@" + Build.MODEL.toLowerCase()));
		assertEquals(model.toLowerCase(), model);
		assertEquals(model, PtCommImpl.getModel());
		assertEquals(expectedSerial(), HaxeAndroidImpl.getSerial());
		assertEquals(expectedSerial(), PtCommImpl.getSerial());
		assertEquals(ANDROID_ID, HaxeAndroidImpl.getUDID());
		assertEquals("1.0", HaxeAndroidImpl.getVersion());
		assertEquals("1.0", HaxeAndroidImpl.getVersionName());
		// PtCommImpl.getVersion gives the version code 1, where HaxeAndroidImpl.getVersion gives
		// the name 1.0.
		assertEquals("1", PtCommImpl.getVersion());
		assertEquals("1.0", PtCommImpl.getVersionName());
		assertEquals("iid=7", HaxeAndroidImpl.getExtra());
		assertEquals(String.valueOf(100L * ShadowStatFs.BLOCK_SIZE), HaxeAndroidImpl.getSdcardSpace());
		assertEquals(String.valueOf(10L * ShadowStatFs.BLOCK_SIZE), HaxeAndroidImpl.getSdcardFreeSpace());
		assertEquals(String.valueOf(50L * ShadowStatFs.BLOCK_SIZE), HaxeAndroidImpl.getSystemSpace());
		assertEquals(String.valueOf(3L * ShadowStatFs.BLOCK_SIZE), HaxeAndroidImpl.getSystemFreeSpace());

		// the launch told the first start; the next check is not first, an upgrade is first again
		assertTrue(IsFirst.haxeisFirst());
		assertEquals(map("versioncode", "1", "versionname", "1.0"), last("first"));
		assertFalse(IsFirst.check());
		assertFalse(IsFirst.haxeisFirst());
		// Setting the stored versionCode to 0 makes the app's code 1 look new, as after an
		// upgrade, so check and haxeisFirst turn true again.
		activity.getSharedPreferences(Constants.DownloadPath.PREFERENCE_FIRST, 0)
				.edit().putInt("versionCode", 0).commit();
		assertTrue(IsFirst.check());
		assertTrue(IsFirst.haxeisFirst());
	}

	@Test
	public void displayMetricsFollowTheScreen() {
		// 1920 by 1080 at mdpi gives METRICS 1; the later getWidth reads the 1280 by 720
		// configuration and recomputes it to 2. isBigSize answers true when given no activity.
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-mdpi");
		Robolectric.buildActivity(MainActivity.class).setup(); // the start sizes the screen
		assertEquals(1, Display.METRICS); // a 1920 screen with more than 512 MB (the host's)
		assertTrue(Display.isBigSize(Extension.mainActivity));
		RuntimeEnvironment.setQualifiers("w1280dp-h720dp-mdpi");
		Display.getWidth(); // the game's call, on the engine's activity
		assertEquals(2, Display.METRICS);
		assertFalse(Display.isBigSize(Extension.mainActivity));
		assertTrue(Display.isBigSize(null));
	}

	@Test
	public void reportsRecordTheirFieldsWithModelAndSerial() {
		HaxeAndroidImpl.setContext(app);
		Extension.mainContext = app;
		// A JSON array of JSON strings, each holding a game's code, version and title;
		// reportDownloadError gets only code, version and error, so the title Race in its event
		// comes from this table.
		ImageService.XMAPPING = "[\"{\\\"code\\\":\\\"abc\\\",\\\"version\\\":3,\\\"title\\\":\\\"Race\\\"}\"]";

		// The value splits at commas into code, version and title; an empty part drops its key, as
		// in "abc,,Race", and null gives an empty segmentation.
		HaxeAndroidImpl.report("launch", "abc,3,Race");
		assertEquals(map("code", "abc", "version", "3", "title", "Race"), last("launch"));
		HaxeAndroidImpl.report("detail", "abc,,Race");
		assertEquals(map("code", "abc", "title", "Race"), last("detail"));
		HaxeAndroidImpl.report("setup_view", null);
		assertEquals(map(), last("setup_view"));
		HaxeAndroidImpl.reportSystem("download", "abc", 3, "Race");
		assertEquals(map("code", "abc", "version", "3", "title", "Race"), last("download"));
		HaxeAndroidImpl.reportPackage("package", "a.b,c.d");
		assertEquals(map("apps", "a.b,c.d"), last("package"));
		HaxeAndroidImpl.reportLoaded("loaded", "10");
		assertEquals(map("sync", "10"), last("loaded"));
		HaxeAndroidImpl.reportHaxe("start", "2");
		assertEquals(map("version", "2"), last("start"));
		HaxeAndroidImpl.reportDownloadError("abc", 3, 13);
		assertEquals(map("code", "abc", "version", "3", "title", "Race", "error", "13"), last("downloaderror"));

		Report.reportSystem("download", "xyz", 4, "Kart");
		assertEquals(map("code", "xyz", "version", "4", "title", "Kart"), last("download"));
		Report.reportSystem("first", 5, "5.0");
		assertEquals(map("versioncode", "5", "versionname", "5.0"), last("first"));
		Report.reportDownloadError("xyz", 4, 12, "Kart");
		assertEquals(map("code", "xyz", "version", "4", "title", "Kart", "error", "12"), last("downloaderror"));
		Report.reportDownloadSuccess("xyz", 4, "Kart");
		assertEquals(map("code", "xyz", "version", "4", "title", "Kart"), last("downloaded"));
		Report.reportUnzip("xyz", 4, 21, "unziperror");
		assertEquals(map("code", "xyz", "version", "4", "error", "21"), last("unziperror"));

		// With both contexts null, neither report is recorded, so the count is unchanged.
		int recorded = Countly.sharedInstance().events.size();
		HaxeAndroidImpl.setContext(null);
		Extension.mainContext = null;
		HaxeAndroidImpl.report("launch", "abc,3,Race");
		Report.reportDownloadSuccess("xyz", 4, "Kart");
		assertEquals(recorded, Countly.sharedInstance().events.size());
	}

	@Test
	public void webPageLoadsKeepsLinksAndGoesBackThenCloses() {
		// The page loads web_url, and its client loads link targets itself and returns true, so
		// the WebView does not take them.
		PtWebView page = Robolectric.buildActivity(PtWebView.class,
				new Intent(app, PtWebView.class).putExtra("web_url", "http://127.0.0.1/a")).setup().get();
		WebView view = page.findViewById(app.getResources().getIdentifier("pt_webview_id", "id", app.getPackageName()));
		ShadowWebView web = shadowOf(view);
		assertEquals("http://127.0.0.1/a", web.getLastLoadedUrl());
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/b"));
		assertEquals("http://127.0.0.1/b", web.getLastLoadedUrl());

		// Back goes back while history allows it and finishes the activity otherwise.
		web.setCanGoBack(true);
		back(page);
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(page.isFinishing());
		web.setCanGoBack(false);
		back(page);
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(page.isFinishing());

		// Without web_url the portal address loads; a gamepad URL clears the cache.
		PtWebView portal = Robolectric.buildActivity(PtWebView.class).setup().get();
		assertEquals("http://www.game-portal.example/", shadowOf((WebView) portal.findViewById(view.getId())).getLastLoadedUrl());
		PtWebView pad = Robolectric.buildActivity(PtWebView.class,
				new Intent(app, PtWebView.class).putExtra("web_url", "http://127.0.0.1/gamepad")).setup().get();
		assertTrue(shadowOf((WebView) pad.findViewById(view.getId())).wasClearCacheCalled());
	}

	@Test
	public void mediaButtonBringsTheAppForwardAndSdcardReceiverIsRegistered() {
		// A media key event brings the running MainActivity forward through REORDER_TO_FRONT; an
		// unrelated action starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		new RemoteControlReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(shadowOf(app).getNextStartedActivity());

		// The sd card receiver is both declared in the manifest for MEDIA_MOUNTED with a file URI
		// and registered at run time; the broadcast is then sent and the looper idled to run it.
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
		assertEquals(GrapeSdcardReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(mounted, 0).get(0).activityInfo.name);
		assertTrue(shadowOf(app).getReceiversForIntent(mounted).get(0) instanceof GrapeSdcardReceiver);
		app.sendBroadcast(mounted);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void catalogRecordsBecomeJson() throws Exception {
		// Records arrive as a list of byte fields; an item record has 18 of them. toJson takes a
		// callback that may add keys, here w.
		MetaData item = MetaData.parseFromBytes(bytes("5", "i", "1", "race", "1024", "1.2", "1.5", "en", "4", "abc",
				"v", "3", "1", "2", "19", "1", "0", "1"));
		assertEquals("{\"iid\":5,\"subtype\":\"i\",\"tags\":\"race\",\"filesize\":1024,\"code\":\"abc\",\"vary\":\"v\","
				+ "\"version\":3,\"versionname\":\"1.2\",\"timestamp\":1.5,\"language\":\"en\",\"score\":4,\"gamepad\":1,"
				+ "\"player\":2,\"sdk\":19,\"remote\":1,\"am\":0,\"mobile\":1,\"kind\":1,\"w\":1}",
				item.toJson(json -> json.put("w", 1)).toString());
		// In category and album records, the last field packs game ids as big-endian unsigned
		// 16-bit pairs: {0,5} is 5, {1,2} is 1×256+2 = 258, and {0xff,0xfe} is 255×256+254 =
		// 65534.
		List<byte[]> category = bytes("6", "c", "top");
		category.add(new byte[] {0, 5, 1, 2, (byte) 0xff, (byte) 0xfe});
		assertEquals("{\"iid\":6,\"subtype\":\"c\",\"intro\":\"top\",\"iids\":[5,258,65534]}",
				MetaData.parseFromBytes(category).toJson(json -> {}).toString());
		List<byte[]> album = bytes("7", "a", "best", "a.png", "2");
		album.add(new byte[] {0, 9});
		assertEquals("{\"iid\":7,\"subtype\":\"a\",\"intro\":\"best\",\"picture\":\"a.png\",\"template\":2,\"iids\":[9]}",
				MetaData.parseFromBytes(album).toJson(json -> {}).toString());
		assertEquals("{\"iid\":8,\"subtype\":\"p\",\"intro\":\"ad\",\"picture\":\"p.png\",\"url\":\"x.html\"}",
				MetaData.parseFromBytes(bytes("8", "p", "ad", "p.png", "x.html")).toJson(json -> {}).toString());
		// A lone id, an unknown subtype or null input all give null rather than a record.
		assertNull(MetaData.parseFromBytes(bytes("9")));
		assertNull(MetaData.parseFromBytes(bytes("9", "x", "intro")));   // a subtype none of the four
		assertNull(MetaData.parseFromBytes(null));
	}

	/**
	 * A back press is sent as a down event followed by an up event.
	 */
	private static void back(PtWebView page) {
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Fields use the platform charset, which covers these ASCII values.
	 */
	private static List<byte[]> bytes(String... fields) {
		List<byte[]> list = new ArrayList<byte[]>();
		for (String field : fields) {
			list.add(field.getBytes());
		}
		return list;
	}

	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** The last event under key, without the model and serial every event must carry. */
	private Map<String, String> last(String key) {
		// Keeps the last matching event from a copy of the list; model and serial are asserted and
		// removed so callers compare only the fields the report adds.
		Countly.Event found = null;
		for (Countly.Event event : new ArrayList<Countly.Event>(Countly.sharedInstance().events)) {
			found = event.key.equals(key) ? event : found;
		}
		assertNotNull(key, found);
		Map<String, String> seg = new HashMap<String, String>(found.segmentation);
		assertEquals(HaxeAndroidImpl.getModel(), seg.remove("model"));
		assertEquals(expectedSerial(), seg.remove("serial"));
		return seg;
	}

	/** MAC of the host's first wired/wireless interface as plain hex, else the Android id. */
	private static String expectedSerial() {
		// Takes the first interface named wlan… or eth… and writes its hardware address as two
		// lower-case hex digits a byte, so a byte of -1 gives ff. It falls back to the Android id
		// when none matches or the address is empty; any exception, including one from a null
		// address, fails the test.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String name = ni.getName().toLowerCase();
				if (name.startsWith("wlan") || name.startsWith("eth")) {
					StringBuilder mac = new StringBuilder();
					for (byte b : ni.getHardwareAddress()) {
						mac.append(String.format("%02x", b));
					}
					return mac.length() > 0 ? mac.toString() : ANDROID_ID;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return ANDROID_ID;
	}
}
