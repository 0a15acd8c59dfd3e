/*
 * Shows a centred dialog-style overlay with community call-blocking statistics, a close button and
 * a purchase button. onCreate registers the screen-lock receiver, creates a single-thread
 * executor, inflates the layout, schedules the stats fetch and binds the views into static fields.
 * The fetch runs on the executor and posts either showStats or dismiss to the main thread. A click
 * on a tagged view runs Action.perform, which records the action and, for TRIAL_PURCHASE,
 * dismisses; dismiss runs the recorded actions, unregisters the receiver and finishes.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import com.seltavio.cca.core.api.Protocol;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.receivers.ScreenLockReceiver;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.CommunityStats;
import unnamed.LogHelper;
import unnamed.NumberFormatter;

public class CommunityStatsNotificationActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Actions chosen by clicks: Action.perform adds to it, and runActions empties it after
	 * launching each one's intent.
	 */
	public final EnumSet<Action> actions = EnumSet.noneOf(Action.class);

	/**
	 * Shared by every instance. Each onCreate replaces it; onDestroy shuts down only the
	 * executor that instance created.
	 */
	public static ScheduledExecutorService executor;

	/**
	 * The executor this instance created; onDestroy stops this one even if a later instance has
	 * replaced the static field.
	 */
	private ScheduledExecutorService instanceExecutor;


	/**
	 * Keeps the overlay's views in static fields so the anonymous loader in loadStats can reach
	 * them; they point at the views of whichever activity called bind last.
	 */
	public static class StatsViews {
		public static LinearLayout statsNotifications;

		public static LinearLayout buyProButton;
		public static TextView callersBlocked;
		public static TextView blockedByType;
		public static TextView blockedByTitle;
		public static TextView reported;
		public static TextView minutesSaved;

		public static void bind(CommunityStatsNotificationActivity activity) {
			statsNotifications = (LinearLayout) activity.findViewById(R.id.stats_notifications);
			buyProButton = (LinearLayout) activity.findViewById(R.id.buy_pro_button);
			callersBlocked = (TextView) activity.findViewById(R.id.callers_blocked);
			blockedByType = (TextView) activity.findViewById(R.id.blocked_by_type);
			blockedByTitle = (TextView) activity.findViewById(R.id.blocked_by_title);
			reported = (TextView) activity.findViewById(R.id.reported);
			minutesSaved = (TextView) activity.findViewById(R.id.minutes_saved);

			// onClick reads this tag to pick the Action, so this button performs TRIAL_PURCHASE.
			buyProButton.setTag(Action.TRIAL_PURCHASE);
			buyProButton.setOnClickListener(activity);
			// Closing goes straight to dismiss, so it runs any queued actions without adding one.
			activity.findViewById(R.id.close_overlay_btn).setOnClickListener(v -> activity.dismiss());
		}
	}

	/**
	 * finishAfter decides whether performing an action dismisses the overlay; replaces names
	 * actions to drop before adding this one, and is null for TRIAL_PURCHASE.
	 */
	public enum Action implements Serializable {
		TRIAL_PURCHASE(true);

		public final boolean finishAfter;
		public final EnumSet<Action> replaces;

		Action(boolean finish) {
			finishAfter = finish;
			replaces = null;
		}

		public static Action[] all() {
			return new Action[] {TRIAL_PURCHASE};
		}

		/**
		 * For TRIAL_PURCHASE nothing is removed, the action is added (EnumSet ignores duplicates)
		 * and logged, and since finishAfter is true dismiss runs it at once.
		 */
		public void perform(CommunityStatsNotificationActivity activity) {
			if (replaces != null) {
				activity.actions.removeAll(replaces);
			}
			activity.actions.add(this);

			LogHelper.logDebug(this, "Current Actions: " + activity.actions);

			if (finishAfter) {
				activity.dismiss();
			}
		}
	}

	/**
	 * Queued actions run first, then the receiver is unregistered and the activity finishes;
	 * onDestroy unregisters the receiver again.
	 */
	private void dismiss() {
		runActions();

		ScreenLockReceiver.unregister(this);

		finish();
	}

	private void loadStats() {
		// Zero delay on the executor keeps the network call off the main thread; both outcomes go
		// back through a main-looper Handler because views may only be touched there.
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				Runnable post;
				try {
					final CommunityStats stats = Protocol.getCommunityStats();
					post = () -> showStats(stats);
				} catch (Protocol.APIException e) {
					post = new Runnable() {
						@Override
						public void run() {
							LogHelper.logInfo(this, e.toString());

							dismiss();
						}
					};
				}

				new Handler(Looper.getMainLooper()).post(post);
			}

			// callersBlocked, blockedByType and minutesSaved are parsed with Long.parseLong, which
			// throws NumberFormatException on a null or non-numeric string; reported goes to the
			// formatter unparsed.
			public final void showStats(CommunityStats stats) {
				final CommunityStats.StatsData data = stats.data;

				StatsViews.statsNotifications.setVisibility(View.VISIBLE);
				StatsViews.callersBlocked.setText(NumberFormatter.format(Long.parseLong(data.callersBlocked)));
				StatsViews.blockedByType.setText(NumberFormatter.format(Long.parseLong(data.blockedByType)));
				// TextUtils.isEmpty covers null and "", and either one makes the label use the
				// community_blacklist string.
				StatsViews.blockedByTitle.setText(
						getResources().getString(
								R.string.stats_label_spammers_reported,
								!TextUtils.isEmpty(data.blockedByTitle) ? data.blockedByTitle : getResources().getString(R.string.community_blacklist)
						)
				);
				StatsViews.reported.setText(NumberFormatter.format(data.reported));
				StatsViews.minutesSaved.setText(NumberFormatter.format(Long.parseLong(data.minutesSaved)));
			}
		}, 0, TimeUnit.SECONDS);
	}

	/**
	 * TRIAL_PURCHASE opens MainActivity in a new task with the service category and an origin
	 * extra. Clearing the set afterwards keeps a second dismiss from launching it again.
	 */
	public final void runActions() {
		for (Action action : actions) {
			switch (action) {
			case TRIAL_PURCHASE: {
				final Intent mainActivity = new Intent(this, MainActivity.class);
				mainActivity.addCategory(CCAService.INTENT_CATEGORY);
				mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainActivity.putExtra(CCAService.EXTRA_ORIGIN, "ORIGIN_MISSED_CALL_OVERLAY_ACTIVITY");
				startActivity(mainActivity);
				break;
			}
			}
		}
		actions.clear();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// A tag may be one Action or an EnumSet of them, and each Action found is performed in the
		// set's order; untagged views and other tag types do nothing.
		final Object tag = v.getTag();
		if (tag != null) {
			if (tag instanceof Action) {
				((Action) tag).perform(this);
			} else if (tag instanceof EnumSet) {
				for (Object e : (EnumSet<?>) tag) {
					if (e instanceof Action) {
						((Action) e).perform(this);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screen Lock Handler
		ScreenLockReceiver.register(this);

		executor = instanceExecutor = Executors.newSingleThreadScheduledExecutor();

		// The window attributes, centred, are passed to setContentView as the root's layout
		// params.
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();

		wmlp.gravity = Gravity.CENTER;

		// Inflating through a Holo light dialog theme wrapper styles the layout with that theme.
		Context context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.community_stats_notification, null);

		// Android requires window features to be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(root, wmlp);

		// The fetch is scheduled before bind, but its result is posted to the main looper and
		// cannot run until onCreate returns, after bind has filled StatsViews.
		loadStats();
		StatsViews.bind(this);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		ScreenLockReceiver.unregister(this);
		// shutdownNow tries to interrupt a fetch still running on this instance's executor.
		instanceExecutor.shutdownNow();
	}

}
