package unnamed;

import com.zentatix.android.everycallcontrol.ui.activities.CallActivity;

/**
 * Keeps the caller-ID display and the in-call notification in step with the call screen: while the
 * screen is shown it is the caller display, and when it closes for good the notification goes with
 * the last call.
 */
public class CallLifecycleHelper {

    private final CallActivity activity;

    public CallLifecycleHelper(CallActivity activity) {
        this.activity = activity;
    }

    public void start() {
        CallerIdPresenter.dismiss();
        StatusBarNotifier notifier = CallManager.getInstance().getStatusBarNotifier();
        if (notifier != null && !CallManager.getInstance().calls.isEmpty()) {
            notifier.refreshNotification();
        }
    }

    public void stop() {
        if (activity.isFinishing() && CallManager.getInstance().calls.isEmpty()) {
            CallManager.getInstance().cancelNotification();
        }
    }
}
