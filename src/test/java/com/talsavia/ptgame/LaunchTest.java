/*
 * Checks the app's start and its crash handler. The application installs the crash handler as the
 * default one. Setting up MainActivity resumes it, hands it to HaxeAndroidImpl and Extension as
 * the context, starts DownloadService and AppService, and logs the first-start event. A thrown
 * exception is logged as a crash event and then handed on to the handler that was default before.
 */
package com.talsavia.ptgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talsavia.ptgame.crash.GrapeCrashHandler;
import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.service.AppService;
import com.talsavia.ptgame.service.DownloadService;
import com.talsavia.ptgame.utils.IsFirst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ly.count.android.api.Countly;

import org.haxe.extension.Extension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchInstallsCrashHandlerWiresTheStartAndResumes() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GrapeApplication);
		assertSame(GrapeCrashHandler.getCrashInstance(), Thread.getDefaultUncaughtExceptionHandler());

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		assertTrue(activity.isResumed());
		assertSame(activity, HaxeAndroidImpl.getContext());
		assertSame(activity, Extension.mainActivity);
		assertTrue(IsFirst.haxeisFirst());
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			started.add(intent.getComponent().getClassName());
		}
		assertTrue(started.contains(DownloadService.class.getName()));
		assertTrue(started.contains(AppService.class.getName()));
		assertTrue(hasEvent("first"));
	}

	@Test
	public void uncaughtExceptionIsReportedAsCrashThenPassedOn() {
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		// The recorder is installed before init; the throwable must end up there once, and be the
		// same object.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		GrapeCrashHandler.getCrashInstance().init(RuntimeEnvironment.getApplication());
		RuntimeException boom = new RuntimeException("boom");

		GrapeCrashHandler.getCrashInstance().uncaughtException(Thread.currentThread(), boom);

		Countly.Event crash = lastEvent("crash");
		assertNotNull(crash);
		assertEquals("boom", crash.segmentation.get("message"));
		// The trace holds the stack of the throwable, which was created in this method, so the
		// method name must appear in it.
		assertTrue(crash.segmentation.get("trace").contains("uncaughtExceptionIsReportedAsCrashThenPassedOn"));
		assertEquals(1, passedOn.size());
		assertSame(boom, passedOn.get(0));
	}

	private static boolean hasEvent(String key) {
		return lastEvent(key) != null;
	}

	/**
	 * Scans a copy of the event list and returns the last event with the key, or null.
	 */
	private static Countly.Event lastEvent(String key) {
		Countly.Event found = null;
		for (Countly.Event event : new ArrayList<Countly.Event>(Countly.sharedInstance().events)) {
			if (event.key.equals(key)) {
				found = event;
			}
		}
		return found;
	}
}
