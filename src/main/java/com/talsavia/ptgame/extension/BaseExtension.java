package com.talsavia.ptgame.extension;

import org.haxe.extension.Extension;
import org.haxe.nme.HaxeObject;

/**
 * Base of the extensions the game calls. The game registers one HaxeObject with
 * addEventListener; every dispatcher sends its events to that object.
 */
public class BaseExtension extends Extension implements IEventDispatcher {

	public enum EventType {
		Downloading, UnzipingPtk;

		public String getName() {
			return name();
		}
	}

	public enum HaxeCallBackEnum {
		onStateChanged, onSuccess, onFailure;

		public String getName() {
			return name();
		}
	}

	private static HaxeObject mListener = null;

	public static void addEventListener(HaxeObject listener) {
		mListener = listener;
	}

	protected static HaxeObject getListener() {
		return mListener;
	}

	@Override
	public void dispatchEvent(String type, Object[] data) {
		Sync.haxeCallback(mListener, type, data);
	}
}
