/*
 * Each public method builds a fresh segmentation map with the item or app fields and passes it to
 * record under an event key. record adds the device fields and hands the event to Countly with a
 * count of 1.
 */
package com.talsavia.ptgame.utils;

import com.talsavia.ptgame.constants.PtReportContants;
import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.impl.PtCommImpl;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.Countly;

/**
 * Analytics events of the download manager and the installer. Each event carries the device's
 * model and serial; nothing is sent before the engine has handed over its context.
 */
public class Report {

	public static String getModel() {
		return PtCommImpl.getModel();
	}

	public static String getSerial() {
		return PtCommImpl.getSerial();
	}

	/**
	 * Item-level event under a caller-chosen key; the overload below carries this app's own
	 * version code and name instead.
	 */
	public static void reportSystem(String key, String code, int version, String title) {
		Map<String, String> segmentation = new HashMap<String, String>();
		segmentation.put(PtReportContants.CODE, code);
		segmentation.put(PtReportContants.VERSION, String.valueOf(version));
		segmentation.put(PtReportContants.TITLE, title);
		record(key, segmentation);
	}

	public static void reportSystem(String key, int versionCode, String versionName) {
		Map<String, String> segmentation = new HashMap<String, String>();
		segmentation.put(PtReportContants.VERSIONCODE, String.valueOf(versionCode));
		segmentation.put(PtReportContants.VERSIONNAME, versionName);
		record(key, segmentation);
	}

	public static void reportDownloadError(String code, int version, int error, String title) {
		Map<String, String> segmentation = new HashMap<String, String>();
		segmentation.put(PtReportContants.CODE, code);
		segmentation.put(PtReportContants.VERSION, String.valueOf(version));
		segmentation.put(PtReportContants.TITLE, title);
		segmentation.put(PtReportContants.ERROR, String.valueOf(error));
		record(PtReportContants.DOWNLOADERROR, segmentation);
	}

	public static void reportDownloadSuccess(String code, int version, String title) {
		Map<String, String> segmentation = new HashMap<String, String>();
		segmentation.put(PtReportContants.CODE, code);
		segmentation.put(PtReportContants.VERSION, String.valueOf(version));
		segmentation.put(PtReportContants.TITLE, title);
		record(PtReportContants.DOWNLOADED, segmentation);
	}

	public static void reportUnzip(String code, int version, int state, String key) {
		Map<String, String> segmentation = new HashMap<String, String>();
		segmentation.put(PtReportContants.CODE, code);
		segmentation.put(PtReportContants.VERSION, String.valueOf(version));
		// The unzip state is stored under the ERROR key, the same key reportDownloadError uses for
		// its error code.
		segmentation.put(PtReportContants.ERROR, String.valueOf(state));
		record(key, segmentation);
	}

	private static void record(String key, Map<String, String> segmentation) {
		// Returns before touching the map, so such events are lost rather than kept for later.
		if (Common.mainContext == null) {
			return;
		}
		// Added last, so these two keys hold the device values even if a caller had set them.
		segmentation.put(PtReportContants.MODEL, getModel());
		segmentation.put(PtReportContants.SERIAL, getSerial());
		try {
			// Any exception from Countly is caught and printed, so an analytics failure never
			// reaches the caller.
			Countly.sharedInstance().recordEvent(key, segmentation, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
