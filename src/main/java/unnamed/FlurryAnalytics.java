/*
 * Sends analytics to Flurry through FlurryAgent. initialize turns on event logging and starts the
 * agent on the application, and startSession and endSession bracket a session on a Context. The
 * two log methods copy a Bundle into a String map before logging. logEvent names the event after
 * the passed object's class, while logEventWithReason names it after the event type, skips types
 * in Analytics.ignoredEvents, adds the filter reason and may add a Personification suffix to the
 * name.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.stat.Analytics;

import java.util.HashMap;
import java.util.Map;

public class FlurryAnalytics implements AnalyticsProvider {
    @Override
    public void initialize() {
        FlurryAgent.setLogEvents(true);
        FlurryAgent.addOrigin("Flurry_Mopub_Android", "5.5.0.r1");


        FlurryAgent.init(AppContext.getApplication(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void startSession(Object v) {
        // An argument that is not a Context, including null, falls back to the application
        // context; endSession applies the same rule.
        FlurryAgent.onStartSession(v instanceof Context ? (Context)v : AppContext.getContext(), "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void logEvent(Object preferenceName, Bundle params) {

        if (preferenceName == null)
            return;

        Map<String, String> logParams = new HashMap<>();

        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                // Bundle.getString yields null for a key whose value is not a String, so such an
                // entry is sent with a null value.
                logParams.put(key, params.getString(key));
            }
        }

        // The name comes from the argument's runtime class, not its content: passing the String
        // "abc" logs an event named "String".
        String eventName = preferenceName.getClass().getSimpleName();
        if (logParams.size() > 0)
            FlurryAgent.logEvent(eventName, logParams);
        else
            FlurryAgent.logEvent(eventName);
    }

    @Override
    public void logEventWithReason(Object v, Analytics.Event eventType, PhoneNumberFilter.Reason reason, Bundle params) {

        // Events in this set are not sent to Flurry.
        if (Analytics.ignoredEvents.contains(eventType))
            return;

        String eventName = eventType.name();
        Map<String, String> logParams = new HashMap<>();

        if (reason != PhoneNumberFilter.Reason.NONE) {
            logParams.put("Reason", reason.name());
        }

        String personificationValue = "";
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                // Personification becomes part of the event name, not a parameter: event type X
                // with Personification "Home" logs "X.Home", and a non-String value there gives
                // "X.null".
                if (key.equals("Personification")) {
                    personificationValue = "." + params.getString(key);
                } else {
                    // Other values become a label: an Enum gives its constant name, a String gives
                    // itself, any other object gives its class simple name, and null stays null;
                    // an Integer 5 is logged as "Integer".
                    Object val = params.get(key);
                    String className = val == null ? null : val.getClass().getSimpleName();
                    if (val instanceof Enum) {
                        className = ((Enum) val).name();
                    }
                    if (val instanceof String) {
                        className = (String) val;
                    }
                    logParams.put(key, className);
                }
            }
        }

        if (logParams.size() > 0) {
            FlurryAgent.logEvent(eventName + personificationValue, logParams);
        } else {
            FlurryAgent.logEvent(eventName + personificationValue);
        }
    }

    @Override
    public void shutdown() {

    }

    @Override
    public void endSession(Object v) {
        FlurryAgent.onEndSession(v instanceof Context ? (Context)v : AppContext.getContext());
    }
}
