/*
 * Reacts to media-button broadcasts. When the action is ACTION_MEDIA_BUTTON it logs to stderr,
 * brings the app's launch activity forward, and logs the key code carried in EXTRA_KEY_EVENT.
 */
package com.talsavia.ptgame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

//媒体按键广播接收端：打印日志并把应用拉到前台
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			System.err.println("I can receive it");

			Intent appStart = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// REORDER_TO_FRONT moves an existing instance of the launch activity to the top
			// instead of stacking a second copy.
			appStart.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);        
	        context.startActivity(appStart);
			
			KeyEvent keyEvent = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			System.err.println("Key code found" + keyEvent.getKeyCode());
	        if(KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode()){
	        }

		}
	}

}
