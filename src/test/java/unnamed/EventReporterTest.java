package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.stat.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

/**
 * The event counters behind the review prompt and the device info.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		new CcaDatabase(app);
	}

	private static Map<Analytics.Event, Integer> read(Cursor cursor) {
		Map<Analytics.Event, Integer> counts = new EnumMap<>(Analytics.Event.class);
		while (cursor.moveToNext()) {
			EventReporter row = new EventReporter().fromCursor(cursor);
			counts.put(row.type, row.count);
		}
		cursor.close();
		return counts;
	}

	@Test
	public void countsEachEventOnceARowAndFiltersByEvent() {
		SelectedEventTracker tracker = new SelectedEventTracker();
		tracker.logEventWithReason(this, Analytics.Event.BLOCKED_CALL, PhoneNumberFilter.Reason.NONE, null);
		tracker.logEventWithReason(this, Analytics.Event.BLOCKED_CALL, PhoneNumberFilter.Reason.NONE, null);
		tracker.logEventWithReason(this, Analytics.Event.NUMBER_DIALED, PhoneNumberFilter.Reason.NONE, null);
		// not a counted event
		tracker.logEventWithReason(this, Analytics.Event.LOOKUP_OK, PhoneNumberFilter.Reason.NONE, null);

		Map<Analytics.Event, Integer> all = read(new EventReporter().query());
		assertEquals(2, all.size());
		assertEquals(2, (int) all.get(Analytics.Event.BLOCKED_CALL));
		assertEquals(1, (int) all.get(Analytics.Event.NUMBER_DIALED));

		Map<Analytics.Event, Integer> calls = read(new EventReporter().query(new int[]{
				Analytics.Event.INCOMING_CALL.ordinal(), Analytics.Event.BLOCKED_CALL.ordinal()}));
		assertEquals(1, calls.size());
		assertEquals(2, (int) calls.get(Analytics.Event.BLOCKED_CALL));
	}
}
