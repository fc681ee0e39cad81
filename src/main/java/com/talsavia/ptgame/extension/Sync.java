package com.talsavia.ptgame.extension;

import org.haxe.extension.Extension;
import org.haxe.nme.HaxeObject;

/**
 * Extension for the sync calls; its mainContext is the one the engine hands to Extension.
 */
public class Sync extends Extension {

	/**
	 * Calls the named function on the game's object; nothing happens without an object.
	 */
	public static void haxeCallback(HaxeObject callback, String function, Object[] args) {
		if (callback != null) {
			callback.call(function, args);
		}
	}
}
