/*
 * Sends app analytics to Google Analytics. initialize configures the shared GoogleAnalytics
 * instance, and startSession and endSession report activity start and stop. logEvent sends a
 * screen view named after the caller's class, and logEventWithReason turns each Analytics.Event
 * into a category, an action and an optional label, built from string resources and the Bundle.
 * Every hit goes through one Tracker held in the tracker field, which getTracker creates on first
 * use while holding the object's lock. Debuggable builds run in dry-run mode, so hits are built
 * but not sent.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.stat.Analytics;

public class AnalyticsTracker implements AnalyticsProvider {
    /**
     * Stays null until the first getTracker call and is then reused for every hit; code must go
     * through getTracker rather than read this field directly.
     */
    Tracker tracker = null;

    @Override
    public void initialize() {
        // The same debuggable flag decides dry run here and exception reporting in getTracker.
        boolean isDryRun = AppContext.isDebuggable();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(AppContext.getContext());
        analytics.setDryRun(isDryRun);

        // Queued hits are dispatched in batches every 180 seconds instead of one network request
        // per hit.
        analytics.setLocalDispatchPeriod(180);
    }

    @Override
    public void startSession(Object context) {
        // Only an Activity can be reported, so any other context type, and null, is ignored.
        if(context instanceof Activity) {
            GoogleAnalytics.getInstance(AppContext.getContext()).reportActivityStart((Activity) context);
        }
    }

    @Override
    public void logEvent(Object context, Bundle data) {
        // A null context has no class to name the screen after, so nothing is sent; the Bundle is
        // never read by this method.
        if(context==null) return;
        // The screen name is set on the shared tracker, so it stays in place for later hits sent
        // through the same tracker.
        getTracker().setScreenName(context.getClass().getSimpleName());
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void logEventWithReason(Object context, Analytics.Event event, PhoneNumberFilter.Reason reason, Bundle data) {
        // Ignored events return before the context lookup and before any resource strings are
        // read.
        if(Analytics.ignoredEvents.contains(event)) {
            return;
        }

        // Every category, action and resource label comes from getString, so without an
        // application context no hit can be built.
        Context appContext = AppContext.getContext();
        if(appContext == null) {
            LogHelper.logError(this, "Application context is lost. Skipping.");
            return;
        }

        // The builder is created before the switch because the push-notification cases add a
        // custom metric to it while choosing their texts.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

        // Any field that a case leaves unset stays null; a null or empty label is left off the hit
        // further down.
        String category = null;
        String action   = null;
        String label    = null;

        // Each case picks category, action and label. Cases that read the Bundle expect the key
        // names used here, and the blocking cases take their label from reason.
        switch (event) {
            case INCOMING_CALL:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_incoming);
                label    = appContext.getString(AppResources.StringRes.a_call);
                break;
            case INCOMING_SMS:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_incoming);
                label    = appContext.getString(AppResources.StringRes.a_sms);
                break;
            case INCOMING_MMS:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_incoming);
                label    = appContext.getString(AppResources.StringRes.a_mms);
                break;
            case BLOCKED_CALL:
                category = appContext.getString(AppResources.StringRes.a_blocking);
                action   = appContext.getString(AppResources.StringRes.a_calls);
                // The label is the name of the filter reason's enum constant, so blocked calls are
                // grouped by the reason the filter gave.
                label    = reason.name();
                break;
            case BLOCKED_SMS:
                category = appContext.getString(AppResources.StringRes.a_blocking);
                action   = appContext.getString(AppResources.StringRes.a_sms);
                label    = reason.name();
                break;
            case BLOCKED_MMS:
                category = appContext.getString(AppResources.StringRes.a_blocking);
                action   = appContext.getString(AppResources.StringRes.a_mms);
                label    = reason.name();
                break;
            case NUMBER_DIALED:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_number_dialed);
                break;
            case PURCHASE:
                category = appContext.getString(AppResources.StringRes.a_purchase);
                // A missing Personification or Origin entry is replaced by the literal ERR, so a
                // purchase hit always carries both action and label.
                action   = data.getString("Personification");
                label    = data.getString("Origin");
                if(action == null) {
                    action = "ERR";
                }
                if(label == null) {
                    label = "ERR";
                }
                break;
            case LEGACY_MODE_ENABLE:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_settings);
                label    = appContext.getString(AppResources.StringRes.a_dialer_mode_disable);
                break;
            case LEGACY_MODE_DISABLE:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_settings);
                label    = appContext.getString(AppResources.StringRes.a_dialer_mode_enable);
                break;
            case INSTALL:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_install);
                break;
            case FRESH_START:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_fresh_start);
                break;
            case TOS_ACCEPTED:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_tos_accepted);
                break;
            // Both events share one mapping, with action and label copied straight from the
            // Bundle; either may be null.
            case LEAVE_REVIEW:
            case CHANGE_BLOCK_MODE:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = data.getString("Personification");
                label    = data.getString("Response");
                break;
            case LOOKUP_NODATA:
                category = appContext.getString(AppResources.StringRes.a_lookup);
                // The Personification value is inserted into the a_lookup_action format string
                // through getString's format arguments. The three lookup cases differ only in
                // label.
                action   = appContext.getString(AppResources.StringRes.a_lookup_action, data.getString("Personification"));
                label    = appContext.getString(AppResources.StringRes.a_lookup_nodata);
                break;
            case LOOKUP_OK:
                category = appContext.getString(AppResources.StringRes.a_lookup);
                action   = appContext.getString(AppResources.StringRes.a_lookup_action, data.getString("Personification"));
                label    = appContext.getString(AppResources.StringRes.a_lookup_ok);;
                break;
            case LOOKUP_FAILURE:
                category = appContext.getString(AppResources.StringRes.a_lookup);
                action   = appContext.getString(AppResources.StringRes.a_lookup_action, data.getString("Personification"));
                label    = appContext.getString(AppResources.StringRes.a_lookup_failure);
                break;
            case LANGUAGE_CHANGE:
                category = appContext.getString(AppResources.StringRes.a_language);

                String lto = data.getString("Language TO");
                // An empty or missing target language is reported as the automatic-language text,
                // and the source language below gets the same fallback.
                if(TextUtils.isEmpty(lto)) {
                    lto = appContext.getString(AppResources.StringRes.a_automatic);
                }
                action = appContext.getString(AppResources.StringRes.a_language_to, lto);

                label = data.getString("Language FROM");
                if(TextUtils.isEmpty(label)) {
                    label = appContext.getString(AppResources.StringRes.a_automatic);
                }
                break;
            case LANGUAGE_SYSTEM:
                category = appContext.getString(AppResources.StringRes.a_language);
                action   = appContext.getString(AppResources.StringRes.a_language_system);
                label    = data.getString("Setup Language");
                break;
            case VERSION_UPGRADE_SUGGESTED:
            case VERSION_UPGRADE_FORCED:
                category = appContext.getString(AppResources.StringRes.a_version_status);
                // The action is the current version status as text, and the label comes from the
                // resource id carried by the event itself, so suggested and forced upgrades differ
                // only in label.
                action   = AppContext.getVersionStatus().toString();
                label    = appContext.getString(event.getLabelResId());
                break;
            case PUSH_NOTIFICATION_ENABLE:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_settings);
                label    = appContext.getString(AppResources.StringRes.a_push_notification_enable);
                break;
            case PUSH_NOTIFICATION_DISABLE:
                category = appContext.getString(AppResources.StringRes.a_general);
                action   = appContext.getString(AppResources.StringRes.a_settings);
                label    = appContext.getString(AppResources.StringRes.a_push_notification_disable);
                break;
            case PUSH_NOTIFICATION_TOKEN_RECEIVED:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_token);
                label    = appContext.getString(AppResources.StringRes.a_push_notification_token_received);
                break;
            case PUSH_NOTIFICATION_TOKEN_SENT:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_token);
                label    = appContext.getString(AppResources.StringRes.a_push_notification_token_sent);
                break;
            case PUSH_NOTIFICATION_TOKEN_REQUESTED:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_token);
                label    = appContext.getString(AppResources.StringRes.a_push_notification_token_requested);
                break;
            case PUSH_NOTIFICATION_TOKEN_FAILED:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_token);
                label    = appContext.getString(AppResources.StringRes.a_push_notification_token_failed);
                break;
            case PUSH_NOTIFICATION_TOKEN_FAILED_SERVER:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_token);
                label    = appContext.getString(AppResources.StringRes.a_push_notification_token_failed_server);
                break;
            case PUSH_NOTIFICATION_RECEIVED_PAYLOAD:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_action_received);
                label    = data.getString("Payload Type");
                // Adds 1 to custom metric index 1 alongside the event; each of the four payload
                // cases does the same.
                eventBuilder.setCustomMetric(1, 1.0f);
                break;
            case PUSH_NOTIFICATION_EXECUTED:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_action_executed);
                label    = data.getString("Payload Type");
                eventBuilder.setCustomMetric(1, 1.0f);
                break;
            case PUSH_NOTIFICATION_SHOWN:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_action_shown);
                label    = data.getString("Payload Type");
                eventBuilder.setCustomMetric(1, 1.0f);
                break;
            case PUSH_NOTIFICATION_ACTED:
                category = appContext.getString(AppResources.StringRes.a_push_notification);
                action   = appContext.getString(AppResources.StringRes.a_action_acted);
                label    = data.getString("Payload Type");
                eventBuilder.setCustomMetric(1, 1.0f);
                break;
            case SETTING_DYNAMICS:
                category = appContext.getString(AppResources.StringRes.a_category_setting_dynamics);
                // The option is read back as a Serializable; if it is absent the case ends at once
                // and action stays null.
                Preferences.Option o = (Preferences.Option)data.getSerializable("Value");
                if(o == null) {
                    break;
                }
                switch (o) {
                    case GENERAL_NOTIFY_BLOCKED: action = appContext.getString(AppResources.StringRes.a_label_setting_dynamics_blocked_call_notification); break;
                    case GENERAL_NOTIFY_MISSED: action = appContext.getString(AppResources.StringRes.a_label_setting_dynamics_missed_call_notification); break;
                    case GENERAL_BLOCK_SIMILAR_NUMBERS: action = appContext.getString(AppResources.StringRes.a_action_setting_dynamics_blocking_similar_numbers); break;
                    // An option with no dedicated resource is reported under a title-cased form of
                    // its constant name, made by formatName.
                    default: action = formatName(o.name()); break;
                }
                break;
            case SETTING_DYNAMICS_USERS:
                category = appContext.getString(AppResources.StringRes.a_category_setting_dynamics);
                action   = appContext.getString(AppResources.StringRes.a_action_setting_dynamics_total);
                Preferences.Option option = (Preferences.Option) data.getSerializable("Value");
                // No option in the Bundle counts as a free user. Of the options, only the two
                // listed below set a label; any other leaves it null.
                if(option == null) {
                    label = appContext.getString(AppResources.StringRes.a_label_setting_dynamics_free);
                } else {
                    switch (option) {
                        case IS_ENHANCED_CALLER_ID_ENABLED: label = appContext.getString(AppResources.StringRes.a_label_setting_dynamics_premium_enh); break;
                        case IS_PREMIUM_SERVICE_ENABLED:    label = appContext.getString(AppResources.StringRes.a_label_setting_dynamics_premium_not_enh); break;
                    }
                }
                break;
            case SETTING_DYNAMICS_LANGUAGE:
                category = appContext.getString(AppResources.StringRes.a_category_setting_dynamics);
                action   = appContext.getString(AppResources.StringRes.a_language);
                label    = data.getString("Value");
                break;
            case SETTING_DYNAMICS_BLOCKING_L1:
                category = appContext.getString(AppResources.StringRes.a_category_setting_dynamics);
                action   = appContext.getString(AppResources.StringRes.a_action_setting_dynamics_blocking_l1);
                // A missing block mode is labelled with the unknown text rather than left out; the
                // L2 and conflict-priority cases follow the same pattern.
                Constants.BlockMode l1 = (Constants.BlockMode) data.getSerializable("Value");
                if(l1 != null) {
                    label = formatName(l1.name());
                } else {
                    label = appContext.getString(AppResources.StringRes.a_unknown);
                }
                break;
            case SETTING_DYNAMICS_BLOCKING_L2:
                category = appContext.getString(AppResources.StringRes.a_category_setting_dynamics);
                action   = appContext.getString(AppResources.StringRes.a_action_setting_dynamics_blocking_l2);
                Constants.BlockMode l2 = (Constants.BlockMode) data.getSerializable("Value");
                if(l2 != null) {
                    label = formatName(l2.name());
                } else {
                    label = appContext.getString(AppResources.StringRes.a_unknown);
                }
                break;
            case SETTING_DYNAMICS_BLOCKING_CONFLICT_PRIORITY:
                category = appContext.getString(AppResources.StringRes.a_category_setting_dynamics);
                action   = appContext.getString(AppResources.StringRes.a_action_setting_dynamics_blocking_conflict_priority);
                Constants.BlockingPriority prio = (Constants.BlockingPriority) data.getSerializable("Value");
                if(prio != null) {
                    label = formatName(prio.name());
                } else {
                    label = appContext.getString(AppResources.StringRes.a_unknown);
                }
                break;
            case SETTING_DYNAMICS_MESSAGING_APP:
                category = appContext.getString(AppResources.StringRes.a_category_setting_dynamics);
                action   = appContext.getString(AppResources.StringRes.a_action_setting_dynamics_messaging_app);
                break;
            case SETTING_DYNAMICS_PHONE_APP:
                category = appContext.getString(AppResources.StringRes.a_category_setting_dynamics);
                action   = appContext.getString(AppResources.StringRes.a_action_setting_dynamics_phone_app);
                break;
            case MISSED_CALL_OVERLAY_DISPLAYED_MISSED:
                category        = appContext.getString(AppResources.StringRes.a_category_missed_call_overlay);
                action          = appContext.getString(AppResources.StringRes.a_action_missed_call_overlay_displayed_missed);
                Preferences.Option mo = (Preferences.Option)data.getSerializable("Value");

                // The label is premium only when an option is present and its boolean is true; a
                // missing option or false gives the free label.
                if(mo != null && mo.getBoolean() == true) {
                    label   = appContext.getString(AppResources.StringRes.a_label_missed_call_overlay_premium);
                } else {
                    label   = appContext.getString(AppResources.StringRes.a_label_missed_call_overlay_free);
                }

                break;
            case MISSED_CALL_OVERLAY_DISPLAYED_BLOCKED:
                category        = appContext.getString(AppResources.StringRes.a_category_missed_call_overlay);
                action          = appContext.getString(AppResources.StringRes.a_action_missed_call_overlay_displayed_blocked);
                mo = (Preferences.Option)data.getSerializable("Value");

                if(mo != null && mo.getBoolean() == true) {
                    label   = appContext.getString(AppResources.StringRes.a_label_missed_call_overlay_premium);
                } else {
                    label   = appContext.getString(AppResources.StringRes.a_label_missed_call_overlay_free);
                }
            break;
            case MISSED_CALL_OVERLAY_ACTION_TAKEN:
                category = appContext.getString(AppResources.StringRes.a_category_missed_call_overlay);
                action   = appContext.getString(AppResources.StringRes.a_action_missed_call_overlay_action_taken);
                // Value is expected to hold a string resource id. When it is absent, getInt falls
                // back to the id of the unknown text, so the label reads unknown.
                label    = appContext.getString(data.getInt("Value", AppResources.StringRes.a_unknown));
                break;
            case CCH_SYNC_BEGIN:
            case CCH_SYNC_FINISHED:
                category = appContext.getString(AppResources.StringRes.a_category_cch);
                action   = appContext.getString(AppResources.StringRes.a_action_synchronization);
                // The two sync events share category and action and differ only in the label,
                // which is chosen by comparing against CCH_SYNC_BEGIN.
                label    = event.equals(Analytics.Event.CCH_SYNC_BEGIN) ? appContext.getString(AppResources.StringRes.a_label_sync_started) : appContext.getString(AppResources.StringRes.a_label_sync_finished);
                break;
            case CCH_DEVICE_ACTIVATION:
                category = appContext.getString(AppResources.StringRes.a_category_cch);
                action   = appContext.getString(AppResources.StringRes.a_action_cch_device_activation);
                break;
            case CCH_DEVICE_DYNAMICS:
                category = appContext.getString(AppResources.StringRes.a_category_cch);
                action   = appContext.getString(AppResources.StringRes.a_action_cch_device_dynamics);
                // The integer is turned into text by concatenating it with an empty string; a
                // missing key reads as 0 from the Bundle.
                label    = data.getInt("Value") + "";
                break;
            case CCH_SETTINGS_DYNAMICS:
                category = appContext.getString(AppResources.StringRes.a_category_cch);
                action   = appContext.getString(AppResources.StringRes.a_action_cch_setting_dynamics);
                // value2 gathers a text form of whatever type Value holds; it stays empty when
                // Value is absent or of a type not checked below.
                String value2 = "";


                // The type is tested with instanceof before each cast because this one key may
                // carry a Preferences option, a restriction mode or a plain string.
                if(data.getSerializable("Value") instanceof Preferences.Option) {
                    Preferences.Option option1 = (Preferences.Option) data.getSerializable("Value");
                    if (option1 != null) {
                        switch (option1) {
                            case GENERAL_NOTIFY_BLOCKED: value2 = appContext.getString(AppResources.StringRes.a_label_setting_dynamics_blocked_call_notification); break;
                            case GENERAL_NOTIFY_MISSED: value2 = appContext.getString(AppResources.StringRes.a_label_setting_dynamics_missed_call_notification); break;
                            default: value2 = option1.name(); break;
                        }
                    }

                } else if(data.getSerializable("Value") instanceof CCHDevice.AllowedCallersRestrictionModes) {
                    CCHDevice.AllowedCallersRestrictionModes m = (CCHDevice.AllowedCallersRestrictionModes) data.getSerializable("Value");
                    if(m != null) {
                        value2 = m.name();
                    }
                } else if(data.getSerializable("Value") instanceof String) {
                    value2 = (String)data.getSerializable("Value");
                }
                // An empty value gives no label; otherwise the name is title-cased, so a name such
                // as SOME_MODE becomes Some Mode.
                label = TextUtils.isEmpty(value2) ? null : formatName(value2);
            break;
        }

        // setCategory returns the builder, so the action is set in the same chain.
        eventBuilder.setCategory(category)
                    .setAction(action);

        // Only a non-empty label is attached, so events without one are sent with category and
        // action alone.
        if(label != null && label.length() > 0) {
            eventBuilder.setLabel(label);
        }

        // Sending goes through getTracker, which creates the tracker on the first call.
        getTracker().send(eventBuilder.build());
    }

    /**
     * Turns an enum constant name into title-case words. GENERAL_ is removed, BLOCKING_ becomes
     * Block_, and then each underscore-separated word is capitalised and the words are joined with
     * spaces. For example, GENERAL_NOTIFY_MISSED becomes NOTIFY_MISSED, then Notify and Missed,
     * giving Notify Missed.
     */
    private String formatName(String l2) {
        String name = l2;
        // replace works on every occurrence in the name, not only on a leading prefix.
        name = name.replace("GENERAL_", "");
        name = name.replace("BLOCKING_", "Block_");
        String[] words = name.split("_");
        for(int i=0; i<words.length; i++) {
            // The first character of each word is upper-cased and the rest lower-cased, so BLOCK
            // becomes Block.
            words[i] = words[i].substring(0,1).toUpperCase() + words[i].substring(1).toLowerCase();
        }
        name = TextUtils.join(" ", words);
        return name;
    }

    @Override
    public void shutdown() {}

    @Override
    public void endSession(Object context) {
        // Mirrors startSession: only an Activity is reported as stopped, and any other context is
        // ignored.
        if(context instanceof Activity) {
            GoogleAnalytics.getInstance(AppContext.getContext()).reportActivityStop((Activity)context);
        }
    }

    /**
     * Default tracker.
     */
    synchronized Tracker getTracker() {
        // Because the method is synchronized, callers racing on the first use share one Tracker
        // instead of each creating its own.
        if(tracker == null) {
            boolean isDryRun = AppContext.isDebuggable();
            tracker = GoogleAnalytics.getInstance(AppContext.getContext()).newTracker("UA-XXXXXXX-X");
            // Uncaught-exception reporting is turned on only in debuggable builds.
            tracker.enableExceptionReporting(isDryRun);
            // Advertising-id collection and automatic activity tracking are off, so screens and
            // activity lifecycles are reported only through the explicit calls in this class.
            tracker.enableAdvertisingIdCollection(false);
            tracker.enableAutoActivityTracking(false);
        }

        return tracker;
    }

}
