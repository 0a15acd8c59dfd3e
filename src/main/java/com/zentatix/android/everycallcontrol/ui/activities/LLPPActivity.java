/*
 * Shows a transparent, non-interactive window that draws over other apps and the lock screen,
 * while CallActions ends the call passed in the intent extra. onResume registers for
 * LOLLIPOP_HANGUP_COMPLETE and schedules one call-state check 500 ms later; the event or an idle
 * state finishes the activity. onPause unregisters, cancels the check, shuts the executor down and
 * finishes, so the activity never outlives losing the foreground.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.seltavio.cca.core.call.Call;

import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AppContext;
import unnamed.CallActions;
import com.seltavio.cca.core.observer.NotificationManager;

public class LLPPActivity extends Activity implements NotificationManager.EventListener {
	/**
	 * Static, so the executor and pending check are shared between instances; onResume replaces
	 * both and onPause cancels the check and shuts the executor down.
	 */
	public static ScheduledExecutorService executor = null;
	public static ScheduledFuture<?> scheduled = null;

	private void finishActivity() {
		finish();
	}

	private void checkCallState() {
		if (AppContext.CallControl.getState() == TelephonyManager.CALL_STATE_IDLE) {
			// The check runs on the executor thread, so finishing is moved to the UI thread; a
			// non-idle state leaves the activity open for the event to close it.
			runOnUiThread(this::finishActivity);
		}
	}

	@Override
	public void onEvent(NotificationManager.Event event, Class<?> origin, Object data) {
		// Any delivered event finishes the activity; its type, origin and data are not inspected.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		/* Create a new View to display in overlay window */
		final View view = new View(this);

		view.setClickable(false);
		view.setFocusable(false);
		view.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		setContentView(view);
	}

	@Override
	public void onPause() {
		NotificationManager.unregister(this);
		if (scheduled != null) {
			scheduled.cancel(true);
			scheduled = null;
		}
		executor.shutdownNow();
		super.onPause();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		NotificationManager.register(this, EnumSet.of(NotificationManager.Event.LOLLIPOP_HANGUP_COMPLETE));
		// If the extra is absent getParcelableExtra returns null, and that null is what endCall
		// receives.
		CallActions.getInstance().endCall((Call) getIntent().getParcelableExtra("com.seltavio.cca.extra.LLPPC"));

		executor = Executors.newSingleThreadScheduledExecutor();
		if (scheduled != null) {
			// cancel(false) lets a check already running complete, unlike onPause, which
			// interrupts it with cancel(true).
			scheduled.cancel(false);
			scheduled = null;
		}
		scheduled = executor.schedule(this::checkCallState, 500, TimeUnit.MILLISECONDS);
	}
}
