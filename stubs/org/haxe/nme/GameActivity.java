/*
 * Stand-in for the Haxe NME engine's activity (the engine and its renderer are not rebuilt here).
 * It hands itself to the extensions, keeps its intent, and holds the sync status the game polls.
 */
package org.haxe.nme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.haxe.extension.Extension;

public class GameActivity extends Activity {
	public static String STATUS = "0";
	public static Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Extension.mainActivity = this;
		Extension.mainContext = this;
		mIntent = getIntent();
	}

	public static Context getContext() {
		return Extension.mainContext;
	}
}
