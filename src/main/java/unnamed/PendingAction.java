package unnamed;

import com.zentatix.android.everycallcontrol.ui.activities.missedcall.MissedCallActivity;

/**
 * An action of the missed-call card. perform() queues it; the card runs the queue when it closes
 * or when a report is asked for. The value identifies the action in analytics.
 */
public enum PendingAction {
    CALL(1),
    SAVE_TO_CONTACTS(2),
    REPORT(3),
    BLOCK(4),
    ALLOW(5),
    BLOCK_ALPHANUMERIC(6),
    UNBLOCK_ALPHANUMERIC(7),
    BLOCK_PRIVATE(8),
    UNBLOCK_PRIVATE(9),
    BLOCK_UNKNOWN(10),
    UNBLOCK_UNKNOWN(11),
    SEND_SMS(12),
    PURCHASE(13);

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
