package unnamed;

import com.zentatix.android.everycallcontrol.ui.activities.missedcall.MissedCallActivity;

/**
 * An action of the missed-call card. perform() queues it; the card runs the queue when it closes
 * or when a report is asked for. The value is the string id of its label in analytics.
 */
public enum PendingAction {
    CALL(AppResources.StringRes.a_label_missed_call_overlay_call),
    SAVE_TO_CONTACTS(AppResources.StringRes.a_label_missed_call_overlay_save_to_contacts),
    REPORT(AppResources.StringRes.a_label_missed_call_overlay_report),
    BLOCK(AppResources.StringRes.a_label_missed_call_overlay_block),
    ALLOW(AppResources.StringRes.a_label_missed_call_overlay_allow),
    BLOCK_ALPHANUMERIC(AppResources.StringRes.a_label_missed_call_overlay_block_alphanumeric),
    UNBLOCK_ALPHANUMERIC(AppResources.StringRes.a_label_missed_call_overlay_unblock_alphanumeric),
    BLOCK_PRIVATE(AppResources.StringRes.a_label_missed_call_overlay_block_private),
    UNBLOCK_PRIVATE(AppResources.StringRes.a_label_missed_call_overlay_unblock_private),
    BLOCK_UNKNOWN(AppResources.StringRes.a_label_missed_call_overlay_block_unknown),
    UNBLOCK_UNKNOWN(AppResources.StringRes.a_label_missed_call_overlay_unblock_unknown),
    SEND_SMS(AppResources.StringRes.a_label_missed_call_overlay_sms),
    PURCHASE(AppResources.StringRes.a_label_missed_call_overlay_premium);

    private final int value;

    PendingAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void perform(MissedCallActivity activity) {
        activity.pendingActions.add(this);
    }
}
