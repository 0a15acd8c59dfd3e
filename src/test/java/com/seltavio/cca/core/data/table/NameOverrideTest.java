package com.seltavio.cca.core.data.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppContext;
import unnamed.CallLogEntry;
import unnamed.CcaDatabase;

/**
 * Caller names set for numbers: a user's name is never replaced by a name from a lookup, and an
 * applied name shows in the log.
 */
@RunWith(RobolectricTestRunner.class)
public class NameOverrideTest {

	private static final TelephoneNumber NUMBER = new TelephoneNumber("+12125550123", "US");

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		Preferences.getStore().edit().clear().commit();
		new CcaDatabase(app);
	}

	@Test
	public void aUsersNameStaysAndAppliesToTheLog() {
		assertNull(new NameOverride().withName(NUMBER, null).name);
		assertTrue(new NameOverride().withName(NUMBER, "Lookup Name", NameOverride.OverrideType.OVERRIDE_AUTO).save());
		assertTrue(new NameOverride().withName(NUMBER, "Mum").save());
		// an automatic name does not replace the user's
		new NameOverride().withName(NUMBER, "Spam Co", NameOverride.OverrideType.OVERRIDE_AUTO).save();
		NameOverride stored = new NameOverride().withName(NUMBER, null);
		assertEquals("Mum", stored.name);
		assertEquals(NameOverride.OverrideType.OVERRIDE_USER, stored.type);

		CallLogEntry entry = new CallLogEntry();
		entry.number = NUMBER;
		assertTrue(entry.save());
		stored.apply();
		assertEquals("Mum", new CallLogEntry().loadById(String.valueOf(entry.id)).name);
	}
}
