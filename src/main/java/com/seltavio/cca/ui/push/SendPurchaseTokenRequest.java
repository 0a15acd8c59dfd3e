/*
 * Handles a push payload that asks the app to upload its purchase data again. It acts only in the
 * receive context, and only when the payload has content and a push token is stored; it then
 * uploads if online and logs an executed-push analytics event.
 */
package com.seltavio.cca.ui.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.stat.Analytics;

import unnamed.AppContext;
import unnamed.LogHelper;
import unnamed.PurchaseUploader;

public class SendPurchaseTokenRequest extends PushPayload {

    @Override
    public boolean run(RunContext context, Context appContext) {
        LogHelper.logDebug(this, "Received re-send purchase token request payload");

        // A zero sequence falls back to id plus one, so id 7 gives sequence 8.
        if (sequence == 0L) {
            sequence = id + 1;
        }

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

        LogHelper.logDebug(this, "Processing re-send purchase token request payload");
        if (AppContext.isOnline()) {
            try {
                // Upload errors are swallowed, so the analytics event is still logged and true is
                // returned.
                PurchaseUploader.upload();
            } catch (Throwable e) {
            }
        }

        Bundle p = new Bundle();
        p.putString("Payload Type", "" + type);
        Analytics.logEvent(this, Analytics.Event.PUSH_NOTIFICATION_EXECUTED, p);

        return true;
    }
}
