package com.talsavia.ptgame.extension;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsavia.ptgame.autobahn.Authenticater;
import com.talsavia.ptgame.autobahn.AutobahnWamp;

/**
 * Extension for the push login. Each step and the login reach the game's registered listener.
 */
public class User extends BaseExtension {
	public static final String PREFERENCE_NAME = "user";

	public static void diconnect() {
		AutobahnWamp.getInstance().disconnect();
	}

	public static void setPre(String key, String value) {
		SharedPreferences.Editor editor = mainContext.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Reports the step and its result (1 success, 0 failure); a successful connect goes on to
	 * authenticate with the same Authenticater.
	 */
	public static void autoConnectCallBack(Authenticater authenticater, String step, int result) {
		Sync.haxeCallback(getListener(), HaxeCallBackEnum.onStateChanged.getName(),
				new Object[] { step, result });
		if ("connect".equals(step) && result == 1 && authenticater != null) {
			AutobahnWamp.getInstance().autoAuthenticate(authenticater);
		}
	}

	public static void resultSuccess(String type, String name, int result) {
		Sync.haxeCallback(getListener(), HaxeCallBackEnum.onSuccess.getName(),
				new Object[] { type, name, result });
	}
}
