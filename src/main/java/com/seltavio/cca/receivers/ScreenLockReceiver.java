package com.seltavio.cca.receivers;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the app's activities (each registers in onCreate and unregisters when it finishes) and
 * whether the screen is locked. The app's activity in front is the last one registered that is
 * still there; while the screen is locked there is none, so nothing is started over the lock
 * screen.
 */
public class ScreenLockReceiver extends BroadcastReceiver {

	private static final List<WeakReference<Activity>> activities = new ArrayList<>();
	private static boolean locked;
	private static ScreenLockReceiver receiver;

	/**
	 * Starts listening for the screen going off and the user unlocking it; called once by the
	 * Application.
	 */
	public static synchronized void init(Context context) {
		if (receiver != null) return;
		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		locked = keyguard != null && keyguard.isKeyguardLocked();
		receiver = new ScreenLockReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			setLocked(true);
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			setLocked(false);
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			// the screen may come on without a keyguard
			KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			setLocked(keyguard != null && keyguard.isKeyguardLocked());
		}
	}

	private static synchronized void setLocked(boolean value) {
		locked = value;
	}

	/**
	 * An activity of the app was created; it is in front until another registers.
	 */
	public static synchronized void register(Activity activity) {
		remove(activity);
		activities.add(new WeakReference<>(activity));
	}

	/**
	 * An activity of the app finishes.
	 */
	public static synchronized void unregister(Activity activity) {
		remove(activity);
	}

	private static void remove(Activity activity) {
		Iterator<WeakReference<Activity>> it = activities.iterator();
		while (it.hasNext()) {
			Activity registered = it.next().get();
			if (registered == null || registered == activity) it.remove();
		}
	}

	/**
	 * The app's activity in front: the last registered that is not finishing; null when there is
	 * none or the screen is locked.
	 */
	public static synchronized Activity getCurrentActivity() {
		if (locked) return null;
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i).get();
			if (activity != null && !activity.isFinishing()) return activity;
		}
		return null;
	}
}
