/*
 * Handles a push payload that asks for a server sync: in the receive context, with non-empty
 * content and a stored push token, it requests a sync and logs an executed-push analytics event.
 */
package com.seltavio.cca.ui.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.core.sync.ServerSync;

import unnamed.LogHelper;

public class SyncDeviceRequest extends PushPayload {

    @Override
    public boolean run(RunContext context, Context appContext) {
        LogHelper.logDebug(this, "Received synchronize request payload");

        if (sequence == 0L) {
            sequence = id + 1;
        }

        // Only the receive context does any work, and any other context returns false; every later
        // path, including the ignored ones, returns true.
        if (context != RunContext.PUSH_CONTEXT_RECEIVE) {
            return false;
        }

        if (TextUtils.isEmpty(content)) {
            LogHelper.logDebug(this, "Synchronize request is empty. Ignoring.");
            return true;
        }

        if (TextUtils.isEmpty(Preferences.Option.INTERNAL_PUSH_NOTIFICATION_TOKEN.getString())) {
            LogHelper.logDebug(this, "We don't have FCM token, we can't deliver information without the token.");
            return true;
        }

        LogHelper.logDebug(this, "Processing Synchronize request payload");
        // Unlike the purchase-token payload, no online check is made before requesting the sync.
        ServerSync.requestSync();

        Bundle p = new Bundle();
        p.putString("Payload Type", "" + type);
        Analytics.logEvent(this, Analytics.Event.PUSH_NOTIFICATION_EXECUTED, p);

        return true;
    }
}
