/*
 * Passes only call, SMS, MMS, dialling and blocking events, with their filter reason, to an
 * EventReporter; every other callback does nothing.
 */
package unnamed;

import android.os.Bundle;

import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.stat.Analytics;

import java.util.EnumSet;

public class SelectedEventTracker implements AnalyticsProvider {

    /**
     * Events that are passed on to the event reporter.
     */
    private static EnumSet<Analytics.Event> reportableEvents = EnumSet.of(
        Analytics.Event.INCOMING_CALL,
        Analytics.Event.INCOMING_SMS,
        Analytics.Event.INCOMING_MMS,
        Analytics.Event.NUMBER_DIALED,
        Analytics.Event.BLOCKED_CALL,
        Analytics.Event.BLOCKED_SMS,
        Analytics.Event.BLOCKED_MMS
    );

    @Override
    public void initialize() {}

    /**
     * Not interested.
     */
    @Override
    public void startSession(Object context) {}

    /**
     * Not interested.
     */
    @Override
    public void logEvent(Object context, Bundle data) {}

    @Override
    public void logEventWithReason(Object context, Analytics.Event event, PhoneNumberFilter.Reason reason, Bundle data) {
        // Events outside reportableEvents are dropped. For each event that passes, a new
        // EventReporter is created and given the event and its reason.
        if(reportableEvents.contains(event)) {
            EventReporter manager = new EventReporter();
            manager.report(event, reason);
        }
    }

    @Override
    public void shutdown() {}

    /**
     * Not interested.
     */
    @Override
    public void endSession(Object context) {}
}
