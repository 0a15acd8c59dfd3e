package com.seltavio.cca.ui.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the data of a received push message (the messaging service's RECEIVE broadcast) to
 * PushPayload, which runs the payload it names.
 */
public class PushReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE.equals(intent.getAction()) && intent.getExtras() != null)
			PushPayload.receive(context.getApplicationContext(), intent.getExtras());
	}
}
