/*
 * Receives a broadcast and reads its action, but does nothing further with it.
 */
package com.talsavia.ptgame.downloaddb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GrapeSdcardReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		intent.getAction();
	}
}
