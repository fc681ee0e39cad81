/*
 * Starts the game activity, gives the download bridge this activity and a main-thread handler,
 * runs one-time display and first-launch helpers, then starts the download and app background
 * services. The handler's status codes land in a static field shared with the game layer.
 */
package com.talsavia.ptgame;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talsavia.ptgame.async.ImageService;
import com.talsavia.ptgame.downloadimpl.HaxeAndroidImpl;
import com.talsavia.ptgame.service.AppService;
import com.talsavia.ptgame.service.DownloadService;
import com.talsavia.ptgame.utils.Display;
import com.talsavia.ptgame.utils.IsFirst;

import org.haxe.nme.GameActivity;

public class MainActivity extends GameActivity {

	/**
	 * Message 12 (HaxeAndroidImpl.asyncResource) starts a catalog sync; its result messages
	 * (7 failure, 10 success, 11 upgrade, 14 server error, 15 disk error) become the status that
	 * querySync returns.
	 */
	private final Handler mHaxeHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12:
				// The handler itself, not the activity, is handed to the image service.
				new ImageService().asyncBegin(this);
				break;
			case 7:
			case 10:
			case 11:
			case 14:
			case 15:
				// The code is stored as text, so message 14 becomes "14"; other codes leave STATUS
				// as it was.
				GameActivity.STATUS = String.valueOf(msg.what);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is set before the bridge is built and initialised, so both steps see this
		// activity.
		HaxeAndroidImpl.setContext(this);
		new HaxeAndroidImpl(mHaxeHandler);
		HaxeAndroidImpl.init();
		Display.getWidth(this);
		IsFirst.check();
		startService(new Intent(this, DownloadService.class));
		startService(new Intent(this, AppService.class));
	}
}
