package com.seltavio.cca.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.seltavio.cca.core.configuration.Constants.ContentType;
import com.seltavio.cca.core.configuration.Preferences.Option;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;

import unnamed.AppContext;

/**
 * The settings store: defaults, typed access across stored types, snapshots and the unseen-items
 * and trial rules built on it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
	}

	@Test
	public void unsetOptionsGiveTheirDefaults() {
		assertFalse(Option.GENERAL_ENABLE_CALL_CONTROL.isSet());
		assertTrue(Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean());
		assertTrue(Option.INTERNAL_IS_FIRST_RUN.getBoolean());
		assertFalse(Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean());
		assertEquals(-1, Option.INTERNAL_WIDGET_ACTION.getInt());
		assertEquals(0L, Option.INTERNAL_RULES_MODIFIEDAT.getLong());
		assertEquals(16f, Option.INTERNAL_MESSAGES_FONT_SIZE.floatValue(), 0f);
		assertEquals("", Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.getString());
		assertEquals(0, Preferences.getAll().length);
	}

	@Test
	public void valuesAreStoredInTheOptionsOwnType() {
		// an int setting given a long, a long setting given an int, a float given an int
		Option.INTERNAL_WIDGET_ACTION.set(4L);
		Option.INTERNAL_LAST_SYNC_TIME.set(7);
		Option.INTERNAL_MESSAGES_FONT_SIZE.set(20);
		Option.BLOCKING_PRIVATE_CALLS.set(true);
		Option.INTERNAL_OS_VERSION.set("abc");

		assertEquals(4, Preferences.getStore().getInt("INTERNAL_WIDGET_ACTION", 0));
		assertEquals(7L, Preferences.getStore().getLong("INTERNAL_LAST_SYNC_TIME", 0));
		assertEquals(20f, Preferences.getStore().getFloat("INTERNAL_MESSAGES_FONT_SIZE", 0), 0f);
		assertEquals(Integer.valueOf(4), Option.INTERNAL_WIDGET_ACTION.getValue());
		assertEquals(7, Option.INTERNAL_LAST_SYNC_TIME.getInt());
		assertEquals("true", Option.BLOCKING_PRIVATE_CALLS.getString());
		assertTrue(Option.INTERNAL_WIDGET_ACTION.getBoolean());
		assertTrue(Option.BLOCKING_PRIVATE_CALLS.isSet());
		assertEquals(5, Preferences.getAll().length);

		// a value left by another type falls back to the default
		Preferences.getStore().edit().putString("INTERNAL_DEEP_LINK", "x").commit();
		assertEquals(-1, Option.INTERNAL_DEEP_LINK.getInt());
	}

	@Test
	public void snapshotsFollowOnlyTheirSettings() {
		String server = Option.getServerSyncState();
		String device = Option.getDeviceState();

		Option.INTERNAL_LAST_SELECTED_TAB.set(3);
		assertEquals(server, Option.getServerSyncState());
		assertEquals(device, Option.getDeviceState());

		Option.GENERAL_NOTIFY_MISSED.set(false);
		assertNotEquals(server, Option.getServerSyncState());
		assertEquals(device, Option.getDeviceState());

		Option.BLOCKING_NON_NUMERIC_SENDER_ID.set(true);
		assertNotEquals(device, Option.getDeviceState());
	}

	@Test
	public void newItemsAreKeptPerKindUntilViewed() {
		assertFalse(Preferences.hasUnread(ContentType.CALL));

		Preferences.addNewItem(ContentType.CALL, true);
		Preferences.addNewItem(ContentType.SMS, false);
		assertTrue(Preferences.hasItems(ContentType.CALL, true));
		assertFalse(Preferences.hasItems(ContentType.CALL, false));
		assertTrue(Preferences.hasUnread(ContentType.SMS));
		assertFalse(Preferences.hasUnread(ContentType.MMS));

		Preferences.markViewed(ContentType.CALL);
		assertFalse(Preferences.hasUnread(ContentType.CALL));
		assertTrue(Preferences.hasItems(ContentType.SMS, false));
	}

	@Test
	public void trialDaysCountABegunDayAndEndWithTheTrial() {
		Option.INTERNAL_TRIAL_END_TIME.set(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS);
		assertEquals(0, Preferences.getTrialDaysLeft());

		Option.IS_TRIAL_ENABLED.set(true);
		assertEquals(2, Preferences.getTrialDaysLeft());

		Option.INTERNAL_TRIAL_END_TIME.set(System.currentTimeMillis() - 1);
		assertEquals(0, Preferences.getTrialDaysLeft());
	}

	@Test
	public void setupAndUpdateStatus() {
		assertTrue(Preferences.isOnboarding());
		Preferences.markSetupDone();
		assertFalse(Preferences.isOnboarding());

		assertTrue(Preferences.isUpToDate());
		Option.INTERNAL_APP_UPDATE_STATUS.set(AppContext.VersionStatus.UPDATE_AVAILABLE.ordinal());
		assertFalse(Preferences.isUpToDate());
		assertFalse(Preferences.isUpdateMandatory());
		Option.INTERNAL_APP_UPDATE_STATUS.set(AppContext.VersionStatus.UPDATE_REQUIRED.ordinal());
		assertTrue(Preferences.isUpdateMandatory());
	}

	@Test
	public void contentTypesMakeAMaskAndBack() {
		EnumSet<ContentType> types = EnumSet.of(ContentType.CALL, ContentType.MMS);
		assertEquals(0b101, ContentType.toMask(types));
		assertEquals(types, ContentType.fromMask(0b101));
		assertEquals(0, ContentType.toMask(null));
	}

	@Test
	public void blockReasonsComeFromTheStoredCallerTypes() {
		assertEquals(0, Preferences.getBlockReasons().size());

		Option.INTERNAL_CALLER_TYPES.set("[{\"id\": 2, \"label\": \"Scam\"}, {\"id\": 6, \"label\": \"Robocall\"}]");
		assertEquals(2, Preferences.getBlockReasons().size());
		assertEquals("Robocall", Preferences.getBlockReasons().get(6).label);
		assertEquals(2, Preferences.getBlockReasons(true).size());
		assertEquals(0, Preferences.getBlockReasons(false).size());

		Option.INTERNAL_CALLER_TYPES.set("not json");
		assertEquals(0, Preferences.getBlockReasons().size());
	}
}
