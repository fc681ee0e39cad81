/*
 * Forwards download results to a Haxe object by calling Sync.haxeCallback with a callback name
 * from BaseExtension.HaxeCallBackEnum and a single argument. Thumbnail and picture results both
 * use the onSuccess and onFailure names, so the Haxe side cannot tell them apart by name. Progress
 * is sent as onStateChanged.
 */
package com.talsavia.ptgame.async;

import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.extension.Sync;

import org.haxe.nme.HaxeObject;

public class HaxeListenerImpl implements IListener {
	private HaxeObject callback = null;

	public HaxeListenerImpl(HaxeObject callback) {
		this.callback = callback;
	}

	@Override
	public void onProgressChanged(int status, int progress) {
		// Packs both numbers into one comma-joined string. For example, status 2 and progress 40
		// give "2,40".
		String status_str = status + "," + progress;
		Sync.haxeCallback(callback,
				BaseExtension.HaxeCallBackEnum.onStateChanged.getName(),
				new Object[] { status_str });
	}

	@Override
	public void thumbsSuccess(String path) {
		Sync.haxeCallback(callback,
				BaseExtension.HaxeCallBackEnum.onSuccess.getName(),
				new Object[] { path });
	}

	@Override
	public void thumbsFailure(int statusCode) {
		Sync.haxeCallback(callback,
				BaseExtension.HaxeCallBackEnum.onFailure.getName(),
				new Object[] { statusCode });
		
	}

	@Override
	public void pictureSuccess(String path) {
		Sync.haxeCallback(callback,
				BaseExtension.HaxeCallBackEnum.onSuccess.getName(),
				new Object[] { path });
	}

	@Override
	public void pictureFailure(int statusCode) {
		Sync.haxeCallback(callback,
				BaseExtension.HaxeCallBackEnum.onFailure.getName(),
				new Object[] { statusCode });
		
	}
}
