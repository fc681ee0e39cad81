/*
 * Small working replacement for the push client library core.push (not served by any registry).
 * Writes the client's log lines to the Android log.
 */
package core.push;

import android.util.Log;

public class PushLog {
	public static void log(String tag, String message) {
		Log.i(tag, message);
	}
}
