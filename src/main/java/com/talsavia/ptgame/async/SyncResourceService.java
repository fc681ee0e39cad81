/*
 * Android Service that keeps a lazily created singleton. The singleton owns a ResourceSync wired
 * to a Haxe callback, and beginSync and beginSyncPic pass request strings to it. Only the callback
 * from the first getInstance call is kept; callbacks passed to later calls are ignored.
 */
package com.talsavia.ptgame.async;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.haxe.nme.HaxeObject;

public class SyncResourceService extends Service {
	private static SyncResourceService _instance = null;
	private ResourceSync resourceSync;
	private HaxeObject callBack = null;

	public SyncResourceService() {
	}

	public SyncResourceService(HaxeObject callBack) {
		this.callBack = callBack;
		this.resourceSync = new ResourceSync(new HaxeListenerImpl(callBack));
	}

	public static SyncResourceService getInstance(HaxeObject callBack) {
		if (_instance == null) {
			_instance = new SyncResourceService(callBack);
		}
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("PPJ", "onCreate...!!!");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound.
		return null;
	}

	public void beginSync(String iden) {
		resourceSync.syncImage(iden);
	}

	public void beginSyncPic(String iden) {
		resourceSync.syncPicture(iden);
	}
}
