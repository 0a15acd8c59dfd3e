package com.seltavio.cca.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.CallLog;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.List;

import unnamed.AppContext;
import unnamed.CallLogEntry;
import unnamed.CcaDatabase;

/**
 * The picker offers each number once, by its latest call or message of the chosen sources, newest
 * first; picking a row hands on its number and closes the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsAndMessagesPickerTest {

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		Preferences.getStore().edit().clear().commit();
		new CcaDatabase(app);
	}

	private static void log(String number, long date, Constants.ContentType kind) {
		CallLogEntry entry = new CallLogEntry();
		entry.number = new TelephoneNumber(number, "US");
		entry.date = date;
		entry.type = CallLog.Calls.INCOMING_TYPE;
		entry.contentTypes = EnumSet.of(kind);
		assertTrue(entry.save());
	}

	@Test
	public void eachNumberShowsOnceByItsLatestEntry() {
		log("+12125550101", 1000, Constants.ContentType.CALL);
		log("+12125550102", 2000, Constants.ContentType.CALL);
		log("+12125550101", 3000, Constants.ContentType.CALL);
		log("+12125550103", 4000, Constants.ContentType.SMS);
		log("+12125550101", 5000, Constants.ContentType.SMS);

		List<CallLogEntry> calls = RecentCallsAndMessagesPicker.loadEntries(EnumSet.of(RecentCallsAndMessagesPicker.Options.RECENT_CALLS));
		assertEquals(2, calls.size());
		assertEquals("+12125550101", calls.get(0).number.toString());
		assertEquals(3000, calls.get(0).date);
		assertEquals("+12125550102", calls.get(1).number.toString());

		List<CallLogEntry> all = RecentCallsAndMessagesPicker.loadEntries(EnumSet.allOf(RecentCallsAndMessagesPicker.Options.class));
		assertEquals(3, all.size());
		assertEquals(5000, all.get(0).date);
		assertEquals("+12125550103", all.get(1).number.toString());
		assertEquals("+12125550102", all.get(2).number.toString());
	}
}
