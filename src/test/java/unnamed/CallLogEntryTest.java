package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.provider.CallLog;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The app's log: rows saved and read back, the grouped and filtered queries of the lists, and the
 * lookup flags.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogEntryTest {

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		Preferences.getStore().edit().clear().commit();
		new CcaDatabase(app);
	}

	private static CallLogEntry entry(String number, long date, int type, boolean blocked, Constants.ContentType kind) {
		CallLogEntry entry = new CallLogEntry();
		entry.number = new TelephoneNumber(number, "US");
		entry.date = date;
		entry.type = type;
		entry.blocked = blocked;
		entry.contentTypes = EnumSet.of(kind);
		assertTrue(entry.save());
		return entry;
	}

	private static List<CallLogEntry> read(Cursor cursor) {
		List<CallLogEntry> rows = new ArrayList<>();
		while (cursor.moveToNext()) rows.add(new CallLogEntry().fromCursor(cursor));
		cursor.close();
		return rows;
	}

	@Test
	public void aSavedEntryReadsBackWithItsFields() {
		CallLogEntry saved = new CallLogEntry().init(4, new TelephoneNumber("+12125550123", "US"), 1000L,
				PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST, true, false);
		saved.reasonId = 9;
		saved.name = "Spam Inc";
		saved.body = null;
		assertTrue(saved.save());

		CallLogEntry loaded = new CallLogEntry().loadById(String.valueOf(saved.id));
		assertEquals(saved.id, loaded.id);
		assertEquals("+12125550123", loaded.number.toString());
		assertEquals(Long.valueOf(4), loaded.cchId);
		assertEquals(1000L, loaded.date);
		assertTrue(loaded.blocked);
		assertEquals(CallLog.Calls.BLOCKED_TYPE, loaded.type);
		assertEquals(PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST, loaded.reason);
		assertEquals(Integer.valueOf(9), loaded.reasonId);
		assertEquals("Spam Inc", loaded.name);
		assertTrue(loaded.isRead());
		assertNull(loaded.contactId);
		assertEquals(Constants.ContentType.CALL, loaded.getContentType());

		// an unknown id leaves a new record
		CallLogEntry missing = new CallLogEntry().loadById("999");
		assertEquals(0, missing.id);

		new CallLogEntry().deleteByDevice(4);
		assertEquals(0, new CallLogEntry().loadById(String.valueOf(saved.id)).id);
	}

	@Test
	public void groupedQueriesGiveEachNumbersLatestRowAndItsCount() {
		entry("+12125550001", 100, CallLog.Calls.INCOMING_TYPE, false, Constants.ContentType.CALL);
		entry("+12125550001", 300, CallLog.Calls.MISSED_TYPE, false, Constants.ContentType.CALL);
		entry("+12125550002", 200, CallLog.Calls.INCOMING_TYPE, true, Constants.ContentType.CALL);
		entry("+12125550003", 400, CallLog.Calls.INCOMING_TYPE, false, Constants.ContentType.SMS);

		List<CallLogEntry> calls = read(new CallLogEntry().queryRecent(false));
		assertEquals(2, calls.size());
		assertEquals("+12125550001", calls.get(0).number.toString());
		assertEquals(300, calls.get(0).date);
		assertEquals(2, calls.get(0).count);
		assertEquals(1, calls.get(1).count);
		List<CallLogEntry> messages = read(new CallLogEntry().queryRecent(true));
		assertEquals(1, messages.size());
		assertEquals("+12125550003", messages.get(0).number.toString());

		// missed calls without blocked ones; blocked ones only
		List<CallLogEntry> missed = read(new CallLogEntry().query(CallLog.Calls.MISSED_TYPE, true, true, false));
		assertEquals(1, missed.size());
		assertEquals(300, missed.get(0).date);
		List<CallLogEntry> blocked = read(new CallLogEntry().query(null, false, false, true));
		assertEquals(1, blocked.size());
		assertEquals("+12125550002", blocked.get(0).number.toString());

		new CallLogEntry().clearBlocked();
		assertEquals(0, read(new CallLogEntry().query(null, false, false, true)).size());
		new CallLogEntry().clearRecent();
		assertEquals(0, read(new CallLogEntry().queryAll(false)).size());
		assertEquals(1, read(new CallLogEntry().queryAll(true)).size());
	}

	@Test
	public void lookupFlagsMarkWhatWaitsForTheServer() {
		CallLogEntry first = entry("+12125550001", 100, CallLog.Calls.INCOMING_TYPE, false, Constants.ContentType.CALL);
		entry("+12125550002", 200, CallLog.Calls.INCOMING_TYPE, false, Constants.ContentType.CALL);
		assertTrue(first.needsLookup());
		assertEquals(2, read(new CallLogEntry().query()).size());

		new CallLogEntry().updateFlags(0, new String[]{"+12125550002"});
		List<CallLogEntry> pending = read(new CallLogEntry().query());
		assertEquals(1, pending.size());
		assertEquals("+12125550001", pending.get(0).number.toString());

		first.setSpamLevel(1);
		assertTrue(first.save());
		assertEquals(0, read(new CallLogEntry().query()).size());
		assertTrue(new CallLogEntry().loadById(String.valueOf(first.id)).isSpam());
		assertFalse(new CallLogEntry().loadById(String.valueOf(first.id)).needsLookup());
	}
}
