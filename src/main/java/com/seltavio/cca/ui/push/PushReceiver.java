package com.seltavio.cca.ui.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;

/**
 * Hands the data of a received push message (the messaging service's RECEIVE broadcast) to
 * PushPayload, which runs the payload it names, and keeps the token that the messaging service's
 * REGISTRATION broadcast gives: the payloads answer the server under it.
 */
public class PushReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE.equals(intent.getAction()) && intent.getExtras() != null)
			PushPayload.receive(context.getApplicationContext(), intent.getExtras());
		else if (ACTION_REGISTRATION.equals(intent.getAction()) && !TextUtils.isEmpty(intent.getStringExtra(EXTRA_REGISTRATION_ID)))
			Preferences.Option.INTERNAL_PUSH_NOTIFICATION_TOKEN.set(intent.getStringExtra(EXTRA_REGISTRATION_ID));
	}
}
