/*
 * Stand-in for the Countly analytics client (an analytics service is not rebuilt here).
 * It keeps each recorded event, so a run can read what the app reported.
 */
package ly.count.android.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Countly {
	private static final Countly instance = new Countly();

	public static class Event {
		public final String key;
		public final Map<String, String> segmentation;
		public final int count;

		Event(String key, Map<String, String> segmentation, int count) {
			this.key = key;
			this.segmentation = segmentation == null ? null : new HashMap<String, String>(segmentation);
			this.count = count;
		}
	}

	public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

	public static Countly sharedInstance() {
		return instance;
	}

	public void recordEvent(String key, Map<String, String> segmentation, int count) {
		events.add(new Event(key, segmentation, count));
	}
}
