package com.seltavio.cca.ui.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.seltavio.cca.core.stat.Analytics;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;

import org.json.JSONObject;

import unnamed.LogHelper;

/**
 * A push message shown as a notification. Its content is {"title", "text", "url"}; the
 * notification opens the app with an intent naming this payload, and when the app handles that
 * intent, the url (if any) is opened.
 */
public class PushNotification extends PushPayload {
	public static final String EXTRA_PUSH_ID = PushNotification.class.getName() + ".PUSH_ID";
	static final String CHANNEL_ID = "push";

	private String title = "";
	private String text = "";
	private String url = "";

	private void parseContent() {
		try {
			JSONObject json = new JSONObject(content);
			title = json.optString("title");
			text = json.optString("text");
			url = json.optString("url");
		} catch (Throwable e) {
			text = content == null ? "" : content;
		}
	}

	/**
	 * Shows the notification when received; it stays pending until the app handles the
	 * notification's intent.
	 */
	@Override
	public boolean run(RunContext context, Context appContext) {
		if (context != RunContext.PUSH_CONTEXT_RECEIVE)
			return false;
		parseContent();
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
			LogHelper.logDebug(this, "Notification without text. Ignoring.");
			return true;
		}
		android.app.NotificationManager manager = (android.app.NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appContext.getString(R.string.app_name),
					android.app.NotificationManager.IMPORTANCE_DEFAULT));
		// The app's main screen handles the intent (MainActivity.onNewIntent).
		Intent open = new Intent(appContext, MainActivity.class);
		open.putExtra(EXTRA_PUSH_ID, getHeader().getId());
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, getHeader().getId(), open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		manager.notify(CHANNEL_ID, getHeader().getId(), builder.build());
		Bundle params = new Bundle();
		params.putString("Payload Type", "" + type);
		Analytics.logEvent(this, Analytics.Event.PUSH_NOTIFICATION_SHOWN, params);
		return false;
	}

	/** Acts on the intent when it comes from this payload's notification; the payload is then finished. */
	public void handleIntent(Activity activity, Intent intent) {
		if (intent == null || intent.getIntExtra(EXTRA_PUSH_ID, -1) != getHeader().getId())
			return;
		parseContent();
		finished = true;
		Bundle params = new Bundle();
		params.putString("Payload Type", "" + type);
		Analytics.logEvent(this, Analytics.Event.PUSH_NOTIFICATION_ACTED, params);
		if (!TextUtils.isEmpty(url))
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Keeps an intent the activity holds from acting again: its push id is removed, so when the
	 * activity replays its intent (on resume) no notification is handled twice.
	 */
	public static void storeIntent(Intent intent) {
		if (intent != null)
			intent.removeExtra(EXTRA_PUSH_ID);
	}
}
