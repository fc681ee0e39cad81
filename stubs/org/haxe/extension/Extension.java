/*
 * Stand-in for the Haxe NME engine's extension base class (the engine is not rebuilt here).
 * It only holds the activity and context that the engine hands to its extensions.
 */
package org.haxe.extension;

import android.app.Activity;
import android.content.Context;

public class Extension {
	public static Activity mainActivity;
	public static Context mainContext;
}
