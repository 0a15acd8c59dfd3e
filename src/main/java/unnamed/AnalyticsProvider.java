/*
 * Contract that FlurryAnalytics implements: setup and teardown, session start and end that take an
 * optional Context, and logging of plain events or typed events with a filter reason.
 */
package unnamed;

import android.os.Bundle;

import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.stat.Analytics;

public interface AnalyticsProvider {

    void initialize();

    void startSession(Object v);

    void logEvent(Object eventName, Bundle params);

    void logEventWithReason(Object preferenceName, Analytics.Event eventType, PhoneNumberFilter.Reason reason, Bundle params);

    void shutdown();

    void endSession(Object v);
}
