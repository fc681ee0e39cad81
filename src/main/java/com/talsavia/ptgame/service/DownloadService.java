/*
 * Startup of the download manager: onCreate wires the shared managers in order, copies the saved
 * downloads into the in-memory list and registers a private receiver for the queue-removal action.
 * Each broadcast names a code and version, and the receiver asks DownloadTaskManager to drop that
 * entry. The context sits in a static field for code that has none of its own.
 */
package com.talsavia.ptgame.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.extension.IEventDispatcher;
import com.talsavia.ptgame.info.DownloadItemInfo;
import com.talsavia.ptgame.manager.DownloadAppMemoryManager;
import com.talsavia.ptgame.manager.DownloadDBManager;
import com.talsavia.ptgame.manager.DownloadSharePreferanceManager;
import com.talsavia.ptgame.manager.DownloadTaskManager;
import com.talsavia.ptgame.manager.PtStorageManager;

/**
 * Sets up the download manager (preferences, download folder, database, memory list) and takes
 * the broadcast with which a finished or failed DownloadThread leaves the queue.
 */
public class DownloadService extends Service {
	public static final String ACTION_REMOVE_DOWNLOADQUEUE = "com.talsavia.ptgame.remove.downloadqueue";
	private static Context mContext = null;
	private final IEventDispatcher mEventDispatcher = new BaseExtension();

	private final BroadcastReceiver mQueueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing version extra reads as 0.
			DownloadTaskManager.getInstance().dequeueDownload(intent.getStringExtra("code"),
					intent.getIntExtra("version", 0));
		}
	};

	public static Context getContext() {
		return mContext;
	}

	public IEventDispatcher getEventDispatcher() {
		return mEventDispatcher;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the managers below start; it is not cleared in onDestroy.
		mContext = this;
		DownloadSharePreferanceManager.init(this);
		PtStorageManager.createDownloadDir();
		DownloadDBManager.init(this);
		// The database is set up before its rows are read; each row is keyed by package name
		// followed directly by version, so name com.example.app and version 3 give
		// com.example.app3.
		for (DownloadItemInfo info : DownloadDBManager.updateFromDB().values()) {
			DownloadAppMemoryManager.getDownloadAppMemoryList()
					.put(info.getPackage_name() + info.getPackage_version(), info);
		}
		DownloadAppMemoryManager.setService(this);
		IntentFilter filter = new IntentFilter(ACTION_REMOVE_DOWNLOADQUEUE);
		// RECEIVER_NOT_EXPORTED exists from API 33 on; with it, broadcasts from other apps do not
		// reach the receiver, while older releases take the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mQueueReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mQueueReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(mQueueReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
