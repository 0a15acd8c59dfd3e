package com.seltavio.cca.core.stat;

import android.os.Bundle;

import com.seltavio.cca.core.processor.PhoneNumberFilter;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AnalyticsProvider;
import unnamed.AppResources;

/**
 * The app's analytics: events and sessions are handed to every registered AnalyticsProvider
 * (Google Analytics, Flurry and the local event counters). The providers are registered where
 * the app starts.
 */
public class Analytics {

	/**
	 * The events the app logs. Each has the string that labels it in reports.
	 */
	public enum Event {
		INSTALL(AppResources.StringRes.a_install),
		FRESH_START(AppResources.StringRes.a_fresh_start),
		TOS_ACCEPTED(AppResources.StringRes.a_tos_accepted),
		IDENTIFICATION_CHANGED(AppResources.StringRes.a_general),
		INCOMING_CALL(AppResources.StringRes.a_call),
		INCOMING_SMS(AppResources.StringRes.a_sms),
		INCOMING_MMS(AppResources.StringRes.a_mms),
		BLOCKED_CALL(AppResources.StringRes.a_calls),
		BLOCKED_SMS(AppResources.StringRes.a_sms),
		BLOCKED_MMS(AppResources.StringRes.a_mms),
		NUMBER_DIALED(AppResources.StringRes.a_number_dialed),
		PURCHASE(AppResources.StringRes.a_purchase),
		LEGACY_MODE_ENABLE(AppResources.StringRes.a_dialer_mode_disable),
		LEGACY_MODE_DISABLE(AppResources.StringRes.a_dialer_mode_enable),
		LEAVE_REVIEW(AppResources.StringRes.a_leave_review_N_blocked_calls),
		CHANGE_BLOCK_MODE(AppResources.StringRes.a_promt_to_change_blockmode),
		LOOKUP_OK(AppResources.StringRes.a_lookup_ok),
		LOOKUP_NODATA(AppResources.StringRes.a_lookup_nodata),
		LOOKUP_FAILURE(AppResources.StringRes.a_lookup_failure),
		LANGUAGE_CHANGE(AppResources.StringRes.a_language),
		LANGUAGE_SYSTEM(AppResources.StringRes.a_language_system),
		VERSION_UPGRADE_SUGGESTED(AppResources.StringRes.a_version_upgrade_suggested),
		VERSION_UPGRADE_FORCED(AppResources.StringRes.a_version_upgrade_forced),
		PUSH_NOTIFICATION_ENABLE(AppResources.StringRes.a_push_notification_enable),
		PUSH_NOTIFICATION_DISABLE(AppResources.StringRes.a_push_notification_disable),
		PUSH_NOTIFICATION_TOKEN_RECEIVED(AppResources.StringRes.a_push_notification_token_received),
		PUSH_NOTIFICATION_TOKEN_SENT(AppResources.StringRes.a_push_notification_token_sent),
		PUSH_NOTIFICATION_TOKEN_REQUESTED(AppResources.StringRes.a_push_notification_token_requested),
		PUSH_NOTIFICATION_TOKEN_FAILED(AppResources.StringRes.a_push_notification_token_failed),
		PUSH_NOTIFICATION_TOKEN_FAILED_SERVER(AppResources.StringRes.a_push_notification_token_failed_server),
		PUSH_NOTIFICATION_RECEIVED_PAYLOAD(AppResources.StringRes.a_push_notification_received_payload),
		PUSH_NOTIFICATION_EXECUTED(AppResources.StringRes.a_push_notification_executed),
		PUSH_NOTIFICATION_SHOWN(AppResources.StringRes.a_push_notification_shown),
		PUSH_NOTIFICATION_ACTED(AppResources.StringRes.a_push_notification_acted),
		SETTING_DYNAMICS(AppResources.StringRes.a_category_setting_dynamics),
		SETTING_DYNAMICS_USERS(AppResources.StringRes.a_action_setting_dynamics_total),
		SETTING_DYNAMICS_LANGUAGE(AppResources.StringRes.a_language),
		SETTING_DYNAMICS_BLOCKING_L1(AppResources.StringRes.a_action_setting_dynamics_blocking_l1),
		SETTING_DYNAMICS_BLOCKING_L2(AppResources.StringRes.a_action_setting_dynamics_blocking_l2),
		SETTING_DYNAMICS_BLOCKING_CONFLICT_PRIORITY(AppResources.StringRes.a_action_setting_dynamics_blocking_conflict_priority),
		SETTING_DYNAMICS_MESSAGING_APP(AppResources.StringRes.a_action_setting_dynamics_messaging_app),
		SETTING_DYNAMICS_PHONE_APP(AppResources.StringRes.a_action_setting_dynamics_phone_app),
		THIRD_PARTY_APPS_MESSAGE_NAV(AppResources.StringRes.a_action_setting_dynamics_messaging_app),
		MISSED_CALL_OVERLAY_DISPLAYED_MISSED(AppResources.StringRes.a_action_missed_call_overlay_displayed_missed),
		MISSED_CALL_OVERLAY_DISPLAYED_BLOCKED(AppResources.StringRes.a_action_missed_call_overlay_displayed_blocked),
		MISSED_CALL_OVERLAY_ACTION_TAKEN(AppResources.StringRes.a_action_missed_call_overlay_action_taken),
		CCH_SYNC_BEGIN(AppResources.StringRes.a_label_sync_started),
		CCH_SYNC_FINISHED(AppResources.StringRes.a_label_sync_finished),
		CCH_DEVICE_ACTIVATION(AppResources.StringRes.a_action_cch_device_activation),
		CCH_DEVICE_DYNAMICS(AppResources.StringRes.a_action_cch_device_dynamics),
		CCH_SETTINGS_DYNAMICS(AppResources.StringRes.a_action_cch_setting_dynamics);

		private final int labelResId;

		Event(int labelResId) {
			this.labelResId = labelResId;
		}

		public int getLabelResId() {
			return labelResId;
		}
	}

	/**
	 * Events the outside services do not get one by one: every call, message and dial would be a
	 * hit. They are counted on the device instead (EventReporter) and the counts go to the server
	 * with the device info.
	 */
	public static final EnumSet<Event> ignoredEvents = EnumSet.of(
			Event.INCOMING_CALL, Event.INCOMING_SMS, Event.INCOMING_MMS,
			Event.BLOCKED_CALL, Event.BLOCKED_SMS, Event.BLOCKED_MMS,
			Event.NUMBER_DIALED);

	private static final List<AnalyticsProvider> providers = new CopyOnWriteArrayList<>();

	/**
	 * Initializes the provider and hands it every later event and session. It takes the place of
	 * a provider of the same class registered before (each app start registers its providers).
	 */
	public static synchronized void register(AnalyticsProvider provider) {
		provider.initialize();
		for (AnalyticsProvider registered : providers) {
			if (registered.getClass() == provider.getClass())
				providers.remove(registered);
		}
		providers.add(provider);
	}

	/**
	 * A session begins: source is the activity that came to the foreground.
	 */
	public static void start(Object source) {
		for (AnalyticsProvider provider : providers)
			provider.startSession(source);
	}

	public static void stop(Object source) {
		for (AnalyticsProvider provider : providers)
			provider.endSession(source);
	}

	public static void logEvent(Object source, Event event) {
		logEvent(source, event, PhoneNumberFilter.Reason.NONE, null);
	}

	public static void logEvent(Object source, Event event, Bundle params) {
		logEvent(source, event, PhoneNumberFilter.Reason.NONE, params);
	}

	/**
	 * Logs an event about a call or message, with the reason it was blocked (NONE when it was not).
	 */
	public static void logEvent(Object source, Event event, PhoneNumberFilter.Reason reason, Bundle params) {
		for (AnalyticsProvider provider : providers)
			provider.logEventWithReason(source, event, reason, params);
	}
}
