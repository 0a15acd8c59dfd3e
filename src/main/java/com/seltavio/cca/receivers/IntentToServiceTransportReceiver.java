package com.seltavio.cca.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltavio.cch.util.CCHSyncIntentService;

/**
 * Hands the weekly reminder alarm that CCHSyncIntentService schedules back to that service, which
 * shows the reminder notification.
 */
public class IntentToServiceTransportReceiver extends BroadcastReceiver {
	public static final String ACTION_CCH_SHOW_NOTIFICATION = IntentToServiceTransportReceiver.class.getName() + ".ACTION_CCH_SHOW_NOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_CCH_SHOW_NOTIFICATION.equals(intent.getAction())) {
			Intent service = new Intent(context, CCHSyncIntentService.class);
			service.setAction("com.seltavio.cch.intent.ACTION_SHOW_NOTIFICATION");
			service.putExtras(intent);
			context.startService(service);
		}
	}
}
