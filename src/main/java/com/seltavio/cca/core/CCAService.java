package com.seltavio.cca.core;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.activities.missedcall.MissedCallActivity;

import unnamed.AppContext;
import unnamed.CompatibilityManager;

/**
 * The app's long-running service. Started with a category saying why: START, REFRESH, RESTART and
 * INTENT_CATEGORY (re)apply the settings, and while GENERAL_ENABLE_CALL_CONTROL is on it follows the
 * phone state for the compatibility mode; STOP ends it. WIDGET_CATEGORY opens the main screen at
 * the widget page. BLOCKED and MISSED come after a call: the notification and the missed-call card
 * the settings ask for. From Android O it runs in the foreground with its status notification.
 */
public class CCAService extends Service {

	private static final String PREFIX = "com.seltavio.cca.";

	public static final String CATEGORY_START = PREFIX + "category.START";
	public static final String CATEGORY_STOP = PREFIX + "category.STOP";
	public static final String CATEGORY_REFRESH = PREFIX + "category.REFRESH";
	public static final String CATEGORY_RESTART = PREFIX + "category.RESTART";
	/** A start from inside the app after a setting changed. */
	public static final String INTENT_CATEGORY = PREFIX + "category.INTENT";
	public static final String WIDGET_CATEGORY = PREFIX + "category.WIDGET";
	/** A blocked call: on the service's intent and on the missed-call card's. */
	public static final String CATEGORY_BLOCKED = PREFIX + "category.BLOCKED_CALL";
	public static final String CATEGORY_MISSED = PREFIX + "category.MISSED_CALL";
	/** Main screen intents: open support, or the purchases (with EXTRA_ORIGIN). */
	public static final String CATEGORY_SUPPORT = PREFIX + "category.SUPPORT";
	public static final String CATEGORY_PURCHASES = PREFIX + "category.PURCHASES";

	public static final String EXTRA_WIDGET_PAGE = PREFIX + "extra.WIDGET_PAGE";
	/** On the main screen's intent from a notification: the ContentType ordinal it is about. */
	public static final String EXTRA_NOTIFICATION_KIND = PREFIX + "extra.NOTIFICATION_KIND";
	public static final String EXTRA_ORIGIN = PREFIX + "extra.ORIGIN";
	public static final String EXTRA_NUMBER = PREFIX + "extra.NUMBER";
	public static final String EXTRA_NAME = PREFIX + "extra.NAME";
	/** The PhoneNumberFilter.Reason ordinal of a call. */
	public static final String EXTRA_LABEL = PREFIX + "extra.LABEL";
	/** An index into Preferences.getBlockReasons(). */
	public static final String EXTRA_BLOCK_REASON = PREFIX + "extra.BLOCK_REASON";
	public static final String EXTRA_CATEGORY_ID = PREFIX + "extra.CATEGORY_ID";
	public static final String EXTRA_TIMESTAMP = PREFIX + "extra.MISSEDCALLNAMESUGGESTIONTIMESTAMP";
	public static final String EXTRA_DEVICE_ID = PREFIX + "extra.DEVICE_ID";
	public static final String EXTRA_URL = PREFIX + "extra.URL";

	private static final String CHANNEL_SERVICE = "cca_service";
	private static final String CHANNEL_CALLS = "cca_calls";
	private static final int NOTIFICATION_SERVICE_ID = 1;

	private BroadcastReceiver phoneStateReceiver;

	public static void start(Context context) {
		startWith(context, CATEGORY_START);
	}

	public static void refresh(Context context) {
		startWith(context, CATEGORY_REFRESH);
	}

	private static void startWith(Context context, String category) {
		Intent intent = new Intent(context, CCAService.class);
		intent.addCategory(category);
		AppContext.startService(context, intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showServiceNotification();
		if (intent == null) {
			intent = new Intent(this, CCAService.class);
			intent.addCategory(CATEGORY_RESTART);
		}
		if (intent.hasCategory(CATEGORY_STOP)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (intent.hasCategory(WIDGET_CATEGORY)) {
			openWidgetPage(intent.getIntExtra(EXTRA_WIDGET_PAGE, -1));
		} else if (intent.hasCategory(CATEGORY_BLOCKED)) {
			onCallNotified(intent, true);
		} else if (intent.hasCategory(CATEGORY_MISSED)) {
			onCallNotified(intent, false);
		}
		if (!Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean()) {
			unregisterPhoneState();
			stopSelf();
			return START_NOT_STICKY;
		}
		registerPhoneState();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterPhoneState();
		super.onDestroy();
	}

	/** The compatibility modes that don't get the calls from the in-call service follow the phone state. */
	private void registerPhoneState() {
		if (phoneStateReceiver != null) {
			return;
		}
		phoneStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CompatibilityManager.getCurrentMode().handleIntent(intent);
			}
		};
		registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	private void unregisterPhoneState() {
		if (phoneStateReceiver != null) {
			unregisterReceiver(phoneStateReceiver);
			phoneStateReceiver = null;
		}
	}

	private android.app.NotificationManager getNotificationManager() {
		android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_SERVICE) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE,
					getString(R.string.notification_channel_service), android.app.NotificationManager.IMPORTANCE_MIN));
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_CALLS,
					getString(R.string.notification_channel_calls), android.app.NotificationManager.IMPORTANCE_DEFAULT));
		}
		return manager;
	}

	private PendingIntent openMain(int requestCode, Constants.ContentType kind) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (kind != null) {
			intent.putExtra(EXTRA_NOTIFICATION_KIND, kind.ordinal());
		}
		return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Android O lets a service started in the foreground live only with a notification; where the
	 * status icon is turned off it is taken away again at once.
	 */
	private void showServiceNotification() {
		boolean on = Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
				.setSmallIcon(android.R.drawable.ic_menu_call)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(on ? R.string.notification_call_control_on : R.string.notification_call_control_off))
				.setContentIntent(openMain(NOTIFICATION_SERVICE_ID, null))
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_MIN);
		getNotificationManager();
		startForeground(NOTIFICATION_SERVICE_ID, builder.build());
		if (!Preferences.Option.GENERAL_SHOW_STATUS_NOTIFICATION_ICON.getBoolean() && Build.VERSION.SDK_INT < 26) {
			stopForeground(true);
		}
	}

	/** The widget's buttons open the main screen, which shows the page stored here. */
	private void openWidgetPage(int page) {
		if (page < 0) {
			return;
		}
		Preferences.Option.INTERNAL_WIDGET_ACTION.set(page);
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * After a blocked or missed call: its notification (GENERAL_NOTIFY_BLOCKED/_MISSED), counting
	 * the calls since the user last looked, and the missed-call card
	 * (GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS; from Android 10 only with the overlay
	 * permission, without which a service may not open a screen).
	 */
	private void onCallNotified(Intent intent, boolean blocked) {
		String number = intent.getStringExtra(EXTRA_NUMBER);
		int count = AppContext.CallControl.countCall(blocked);
		if ((blocked ? Preferences.Option.GENERAL_NOTIFY_BLOCKED : Preferences.Option.GENERAL_NOTIFY_MISSED).getBoolean()) {
			String title = count > 1
					? getString(blocked ? R.string.notification_blocked_calls : R.string.notification_missed_calls, count)
					: getString(blocked ? R.string.notification_blocked_call : R.string.notification_missed_call);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
					.setSmallIcon(blocked ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.sym_call_missed)
					.setContentTitle(title)
					.setContentText(AppContext.numberParser.parse(number).getFormatted())
					.setContentIntent(openMain(blocked ? AppContext.CallControl.NOTIFICATION_BLOCKED_ID : AppContext.CallControl.NOTIFICATION_MISSED_ID, Constants.ContentType.CALL))
					.setAutoCancel(true);
			getNotificationManager().notify(blocked ? AppContext.CallControl.NOTIFICATION_BLOCKED_ID : AppContext.CallControl.NOTIFICATION_MISSED_ID, builder.build());
		}
		if (Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.getBoolean()
				&& (Build.VERSION.SDK_INT <= 28 || Settings.canDrawOverlays(this))) {
			Intent card = new Intent(this, MissedCallActivity.class);
			card.putExtras(intent);
			if (blocked) {
				card.addCategory(CATEGORY_BLOCKED);
			}
			card.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(card);
		}
	}
}
