package com.talsavia.ptgame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsavia.ptgame.impl.AppImpl;
import com.talsavia.ptgame.manager.AppInstallTaskManager;
import com.talsavia.ptgame.utils.Constants;

/**
 * A finished download: a ptk goes to the install queue, an apk to the package installer.
 */
public class DownloadedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String path = intent.getStringExtra(Constants.INTENT_EXTRA_PATH);
		if (path == null) {
			return;
		}
		if (path.endsWith(".ptk")) {
			AppInstallTaskManager.getInstance().enqueueDownload(path);
		} else if (path.endsWith(".apk")) {
			AppImpl.install(path);
		}
	}
}
