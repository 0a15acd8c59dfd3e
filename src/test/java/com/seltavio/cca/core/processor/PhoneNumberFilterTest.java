package com.seltavio.cca.core.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.DnD;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter.Reason;
import com.seltavio.cca.core.processor.PhoneNumberFilter.Resolution;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.EnumSet;

import unnamed.AppContext;
import unnamed.BlacklistEntry;
import unnamed.BlacklistEntry2;
import unnamed.CallLogEntry;
import unnamed.CcaDatabase;
import unnamed.ContactLookup;

/**
 * The number filter's verdicts and reasons: rules with masks and channels, list priority,
 * do-not-disturb and who may still call, contacts, the community list, similar numbers, and
 * withheld and unknown callers.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFilterTest {

	private static final TelephoneNumber CALLER = new TelephoneNumber("+12125550123", "US");
	private static final Constants.ContentType CALL = Constants.ContentType.CALL;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		Preferences.getStore().edit().clear().commit();
		new CcaDatabase(app);
		Preferences.SixDigitBlock.getInstance().enabled = false;
	}

	private static BlacklistEntry2 rule(String number, TelephoneNumber.Mask mask, Constants.PermissionType list,
			EnumSet<Constants.ContentType> channels) {
		BlacklistEntry2 rule = new BlacklistEntry2();
		rule.number = new TelephoneNumber(number, "US");
		if (mask == TelephoneNumber.Mask.ARBITRARY) rule.number.setArbitrary(number);
		rule.maskType = mask;
		rule.listType = list;
		rule.channels = channels;
		assertTrue(rule.save());
		return rule;
	}

	private static void assertVerdict(Reason reason, boolean fromList, Resolution resolution) {
		assertEquals(reason, resolution.reason);
		assertEquals(fromList, resolution.fromList);
	}

	private static ContactLookup contact(String number) {
		ContactLookup contact = new ContactLookup();
		contact.id = 7;
		contact.name = "Ann";
		contact.numberList = "," + number + ",";
		assertTrue(contact.save());
		return contact;
	}

	private static long at(int dayOfWeek, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(2026, Calendar.DECEMBER, 14, hour, 0, 0); // a Monday
		while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek) calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}

	@Test
	public void rulesBlockByTheirMaskAndTheListPriorityDecidesConflicts() {
		rule("+12125550000", TelephoneNumber.Mask.AREA_CODE, Constants.PermissionType.BLACK_LIST, EnumSet.allOf(Constants.ContentType.class));
		assertVerdict(Reason.BLACK_LIST_MASK, false, PhoneNumberFilter.resolve(CALLER, CALL));
		assertTrue(PhoneNumberFilter.resolve(CALLER, CALL).isBlocked());
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(new TelephoneNumber("+13125550123", "US"), CALL));

		rule("+12125550123", TelephoneNumber.Mask.FULL, Constants.PermissionType.WHITE_LIST, EnumSet.allOf(Constants.ContentType.class));
		Constants.BlockingPriority.setCurrent(Constants.BlockingPriority.BLOCK_LIST);
		assertVerdict(Reason.BLACK_LIST_MASK, false, PhoneNumberFilter.resolve(CALLER, CALL));
		Constants.BlockingPriority.setCurrent(Constants.BlockingPriority.ALLOW_LIST);
		Resolution allowed = PhoneNumberFilter.resolve(CALLER, CALL);
		assertVerdict(Reason.WHITE_LIST, true, allowed);
		assertFalse(allowed.isBlocked());
	}

	@Test
	public void aRuleCoversOnlyItsChannelsAndPatterns() {
		rule("+12125550123", TelephoneNumber.Mask.FULL, Constants.PermissionType.BLACK_LIST, EnumSet.of(Constants.ContentType.SMS));
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(CALLER, CALL));
		assertVerdict(Reason.BLACK_LIST, true, PhoneNumberFilter.resolve(CALLER, Constants.ContentType.SMS));

		rule("+1212555*", TelephoneNumber.Mask.ARBITRARY, Constants.PermissionType.BLACK_LIST, EnumSet.of(CALL));
		assertVerdict(Reason.BLACK_LIST_MASK, false, PhoneNumberFilter.resolve(CALLER, CALL));
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(new TelephoneNumber("+12125560123", "US"), CALL));
	}

	@Test
	public void aContactsOwnRuleCountsForTheChannelsItNamesBetweenTheNumbersRulesAndTheMasks() {
		ContactLookup ann = contact(CALLER.toString());
		ann.listType = Constants.PermissionType.BLACK_LIST;
		ann.channels = EnumSet.of(CALL);
		ann.blockAction = Constants.BlockMode.VOICE_MAIL;
		assertTrue(ann.save());
		Resolution blocked = PhoneNumberFilter.resolve(CALLER, CALL);
		assertVerdict(Reason.BLACK_LIST, true, blocked);
		assertEquals(Constants.BlockMode.VOICE_MAIL, blocked.blockMode);
		assertVerdict(Reason.CONTACT, false, PhoneNumberFilter.resolve(CALLER, Constants.ContentType.SMS));

		// narrower than an area code: the contact's block mode counts; the number's own rule comes first
		rule("+12125550000", TelephoneNumber.Mask.AREA_CODE, Constants.PermissionType.BLACK_LIST, EnumSet.allOf(Constants.ContentType.class));
		assertEquals(Constants.BlockMode.VOICE_MAIL, PhoneNumberFilter.resolve(CALLER, CALL).blockMode);
		BlacklistEntry2 own = rule(CALLER.toString(), TelephoneNumber.Mask.FULL, Constants.PermissionType.BLACK_LIST, EnumSet.of(CALL));
		own.action = Constants.BlockMode.IGNORE;
		assertTrue(own.save());
		assertEquals(Constants.BlockMode.IGNORE, PhoneNumberFilter.resolve(CALLER, CALL).blockMode);

		// an allowed contact is let through over the mask while the allow list comes first
		assertTrue(own.delete());
		ann.listType = Constants.PermissionType.WHITE_LIST;
		ann.channels = EnumSet.allOf(Constants.ContentType.class);
		assertTrue(ann.save());
		Constants.BlockingPriority.setCurrent(Constants.BlockingPriority.ALLOW_LIST);
		assertVerdict(Reason.WHITE_LIST, true, PhoneNumberFilter.resolve(CALLER, Constants.ContentType.SMS));
		Constants.BlockingPriority.setCurrent(Constants.BlockingPriority.BLOCK_LIST);
		assertVerdict(Reason.BLACK_LIST_MASK, false, PhoneNumberFilter.resolve(CALLER, CALL));
	}

	@Test
	public void withheldAndUnknownCallersFollowTheirSettings() {
		TelephoneNumber withheld = new TelephoneNumber("", "US");
		TelephoneNumber unknown = new TelephoneNumber("-1", "US");
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(withheld, CALL));
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(unknown, CALL));
		Preferences.Option.BLOCKING_PRIVATE_CALLS.set(true);
		assertVerdict(Reason.PRIVATE_CALL, false, PhoneNumberFilter.resolve(withheld, CALL));
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(unknown, CALL));
		Preferences.Option.BLOCKING_UNKNOWN_CALLS.set(true);
		assertVerdict(Reason.UNKNOWN_CALL, false, PhoneNumberFilter.resolve(unknown, CALL));

		// with call control off nothing is blocked, rules included
		rule("+12125550123", TelephoneNumber.Mask.FULL, Constants.PermissionType.BLACK_LIST, EnumSet.allOf(Constants.ContentType.class));
		Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(false);
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(withheld, CALL));
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(CALLER, CALL));
	}

	@Test
	public void doNotDisturbLetsThroughOnlyWhoIsAllowed() {
		TelephoneNumber friend = new TelephoneNumber("+12125550177", "US");
		TelephoneNumber stranger = new TelephoneNumber("+13125550100", "US");
		rule("+12125550123", TelephoneNumber.Mask.FULL, Constants.PermissionType.WHITE_LIST, EnumSet.allOf(Constants.ContentType.class));
		contact(friend.toString());
		// outside do-not-disturb a contact is let through as such
		assertVerdict(Reason.CONTACT, false, PhoneNumberFilter.resolve(friend, CALL));

		DnD.setNoCallEnabled(true);
		DnD.setAllowExplicit(true);
		assertVerdict(Reason.DND, false, PhoneNumberFilter.resolve(stranger, CALL));
		assertVerdict(Reason.WHITE_LIST, true, PhoneNumberFilter.resolve(CALLER, CALL));
		assertVerdict(Reason.DND, false, PhoneNumberFilter.resolve(friend, CALL));
		DnD.setGroupsEnabled(true);
		assertVerdict(Reason.CONTACT, false, PhoneNumberFilter.resolve(friend, CALL));
		DnD.setAllowExplicit(false);
		assertVerdict(Reason.DND, false, PhoneNumberFilter.resolve(CALLER, CALL));

		// a second call within the window gets through, a message does not
		DnD.setRepeatedCallsAllowed(true);
		CallLogEntry earlier = new CallLogEntry();
		earlier.number = stranger;
		earlier.date = System.currentTimeMillis() - 5 * 60 * 1000L;
		assertTrue(earlier.save());
		assertVerdict(Reason.REPEATED_CALL, false, PhoneNumberFilter.resolve(stranger, CALL));
		assertVerdict(Reason.DND, false, PhoneNumberFilter.resolve(stranger, Constants.ContentType.SMS));
	}

	@Test
	public void doNotDisturbSlotsHoldOnlyWithinTheirWindowIncludingOverMidnight() {
		// Monday 22:00 to 07:00, Wednesday 09:00 to 17:00
		DnD.setDayRange(0, 22 * 60, 7 * 60, true);
		DnD.setDayRange(2, 9 * 60, 17 * 60, true);
		assertTrue(DnD.isActive(at(Calendar.MONDAY, 23)));
		assertTrue(DnD.isActive(at(Calendar.TUESDAY, 3)));
		assertFalse(DnD.isActive(at(Calendar.TUESDAY, 8)));
		assertFalse(DnD.isActive(at(Calendar.MONDAY, 3)));
		assertTrue(DnD.isActive(at(Calendar.WEDNESDAY, 12)));
		assertFalse(DnD.isActive(at(Calendar.WEDNESDAY, 17)));
		assertEquals(Reason.DND, PhoneNumberFilter.resolve(CALLER, CALL, at(Calendar.TUESDAY, 3)).reason);
		assertEquals(Reason.NONE, PhoneNumberFilter.resolve(CALLER, CALL, at(Calendar.TUESDAY, 12)).reason);

		DnD.setDayRange(2, 9 * 60, 17 * 60, false);
		assertFalse(DnD.isActive(at(Calendar.WEDNESDAY, 12)));
	}

	@Test
	public void communityListBlocksTheChosenCallerTypesWhileSwitchedOn() {
		BlacklistEntry entry = new BlacklistEntry();
		entry.setNumber(CALLER);
		entry.type = 5;
		assertTrue(entry.save());
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(CALLER, CALL));

		Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.set(true);
		Resolution spam = PhoneNumberFilter.resolve(CALLER, CALL);
		assertVerdict(Reason.COMMUNITY_BLACKLIST, false, spam);
		assertEquals(Integer.valueOf(5), spam.categoryId);

		Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.set("3,4");
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(CALLER, CALL));
		Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.set("3,5");
		assertVerdict(Reason.COMMUNITY_BLACKLIST, false, PhoneNumberFilter.resolve(CALLER, CALL));

		// a contact is never community spam
		contact(CALLER.toString());
		assertVerdict(Reason.CONTACT, false, PhoneNumberFilter.resolve(CALLER, CALL));
	}

	@Test
	public void similarNumbersShareTheFirstSixNationalDigits() {
		Preferences.SixDigitBlock similar = Preferences.SixDigitBlock.getInstance();
		similar.add(new TelephoneNumber("+12125550999", "US"));
		similar.enabled = true;
		assertEquals("+1212555*", similar.getNumberLabel());
		assertVerdict(Reason.SIMILAR_NUMBER, false, PhoneNumberFilter.resolve(CALLER, CALL));
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(new TelephoneNumber("+12125560123", "US"), CALL));
		similar.enabled = false;
		assertVerdict(Reason.NONE, false, PhoneNumberFilter.resolve(CALLER, CALL));
	}
}
