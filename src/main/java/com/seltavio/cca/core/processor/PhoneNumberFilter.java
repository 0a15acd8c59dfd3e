package com.seltavio.cca.core.processor;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.DnD;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.zentatix.android.everycallcontrol.R;

import java.util.Arrays;

import unnamed.BlacklistEntry;
import unnamed.BlacklistEntry2;
import unnamed.CallLogEntry;
import unnamed.ContactLookup;

/**
 * Decides whether a call or message from a number is let through or blocked, and why: from the
 * block and allow rules, do-not-disturb, the contacts, the blocking settings and the community
 * list.
 */
public class PhoneNumberFilter {

	/**
	 * Why a call or message was let through or blocked. The order is stored in the call log:
	 * new reasons go at the end.
	 */
	public enum Reason {
		NONE(R.string.phone_filter_none, false),
		BLACK_LIST(R.string.phone_filter_black, true),
		BLACK_LIST_MASK(R.string.phone_filter_black, true),
		WHITE_LIST(R.string.phone_filter_white, false),
		PRIVATE_CALL(R.string.phone_filter_private, true),
		UNKNOWN_CALL(R.string.phone_filter_unknown, true),
		FAKE_CALLER(R.string.phone_filter_fake, true),
		NON_NUMERIC_CALLER(R.string.phone_filter_non_numeric, true),
		EMAILED_TEXT_MESSAGE(R.string.phone_filter_emailed, true),
		TOLL_FREE_NUMBER(R.string.phone_filter_toll_free, true),
		CONTACT(R.string.phone_filter_contact, false),
		COMMUNITY_BLACKLIST(R.string.phone_filter_community, true),
		DND(R.string.phone_filter_dnd, true),
		VOICE_MAILED_ANDROID(R.string.phone_filter_voicemailed, true),
		EMERGENCY_NUMBER(R.string.phone_filter_emergency_number, false),
		REPEATED_CALL(R.string.phone_filter_repeated_call, false),
		SIMILAR_NUMBER(R.string.phone_filter_similar_number, true),
		NOT_IN_ALLOWED(R.string.phone_filter_reason_not_in_allowed, true),
		CCH_SIMILAR_NUMBER(R.string.phone_filter_reason_similar_number, true),
		CCH_CARRIER_MARKED_CALL(R.string.phone_filter_reason_carrier_marked, true),
		ATTORNEY(R.string.phone_filter_reason_attorney, false),
		SUSPECTED_SPAM(R.string.phone_filter_community, false);

		private final int titleRes;
		private final boolean blocking;

		Reason(int titleRes, boolean blocking) {
			this.titleRes = titleRes;
			this.blocking = blocking;
		}

		public int getTitleRes() {
			return titleRes;
		}

		/** Whether a call or message with this reason is blocked. */
		public boolean isBlocking() {
			return blocking;
		}
	}

	/**
	 * The verdict on a number: the reason, and whether it came from an entry of the block or
	 * allow list for exactly this number (a FULL rule, or the rule of its contact) rather than from
	 * a mask or a setting.
	 */
	public static class Resolution {
		public final boolean fromList;
		public final Reason reason;
		/** The community caller type of a COMMUNITY_BLACKLIST verdict, else null. */
		public Integer categoryId;
		/** What is done with the call: the block rule's mode, else DEFAULT. */
		public Constants.BlockMode blockMode = Constants.BlockMode.DEFAULT;

		public Resolution(boolean fromList, Reason reason) {
			this.fromList = fromList;
			this.reason = reason;
		}

		public boolean isBlocked() {
			return reason.isBlocking();
		}
	}

	private PhoneNumberFilter() {
	}

	/** The verdict on a call (CALL) or message (SMS, MMS) from the number now. */
	public static Resolution resolve(TelephoneNumber number, Constants.ContentType type) {
		return resolve(number, type, System.currentTimeMillis());
	}

	/** The verdict on a call or message from the number at the given time (ms). */
	public static Resolution resolve(TelephoneNumber number, Constants.ContentType type, long time) {
		if (!Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean()) {
			return new Resolution(false, Reason.NONE);
		}
		if (number == null || number.isPrivate()) {
			return verdict(Preferences.Option.BLOCKING_PRIVATE_CALLS.getBoolean(), Reason.PRIVATE_CALL);
		}
		if (number.isUnknown()) {
			return verdict(Preferences.Option.BLOCKING_UNKNOWN_CALLS.getBoolean(), Reason.UNKNOWN_CALL);
		}
		if (number.isSpecial()) {
			return new Resolution(false, Reason.EMERGENCY_NUMBER);
		}

		BlacklistEntry2 black = null;
		BlacklistEntry2 white = null;
		Cursor rules = new BlacklistEntry2().query(number);
		if (rules != null) {
			// Narrowest mask first: the first rule of each list is the one that counts.
			while (rules.moveToNext() && (black == null || white == null)) {
				BlacklistEntry2 rule = new BlacklistEntry2().fromCursor(rules);
				if (!rule.channels.contains(type)) continue;
				if (rule.listType == Constants.PermissionType.BLACK_LIST && black == null) black = rule;
				if (rule.listType == Constants.PermissionType.WHITE_LIST && white == null) white = rule;
			}
			rules.close();
		}
		// The contact's own rule covers its numbers for the channels it names: after the rules of
		// the number itself, before the masks.
		ContactLookup person = ContactLookup.findByNumber(number);
		if (person != null && person.channels.contains(type)) {
			BlacklistEntry2 own = new BlacklistEntry2();
			own.listType = person.listType;
			own.action = person.blockAction;
			if (own.listType == Constants.PermissionType.BLACK_LIST && (black == null || black.maskType != TelephoneNumber.Mask.FULL)) black = own;
			if (own.listType == Constants.PermissionType.WHITE_LIST && (white == null || white.maskType != TelephoneNumber.Mask.FULL)) white = own;
		}
		if (black != null && (white == null || Constants.BlockingPriority.getCurrent() == Constants.BlockingPriority.BLOCK_LIST)) {
			boolean full = black.maskType == TelephoneNumber.Mask.FULL;
			Resolution blocked = new Resolution(full, full ? Reason.BLACK_LIST : Reason.BLACK_LIST_MASK);
			blocked.blockMode = black.action;
			return blocked;
		}

		boolean contact = person != null;
		if (DnD.isActive(time)) {
			if (white != null && DnD.isAllowedExplicitly()) {
				return new Resolution(white.maskType == TelephoneNumber.Mask.FULL, Reason.WHITE_LIST);
			}
			if (contact && (DnD.isContactsAllowed() || (DnD.isGroupsAllowed() && isInGroups(number, DnD.getGroupIds())))) {
				return new Resolution(false, Reason.CONTACT);
			}
			if (type == Constants.ContentType.CALL && DnD.isRepeatedCallsAllowed() && isRepeatedCall(number, time)) {
				return new Resolution(false, Reason.REPEATED_CALL);
			}
			return new Resolution(false, Reason.DND);
		}
		if (white != null) {
			return new Resolution(white.maskType == TelephoneNumber.Mask.FULL, Reason.WHITE_LIST);
		}
		if (contact) {
			return new Resolution(false, Reason.CONTACT);
		}

		if (number.isAlphanumeric()) {
			boolean emailed = number.toString().contains("@");
			if (emailed && Preferences.Option.BLOCKING_EMAILED_TEXT_MESSAGE.getBoolean()) {
				return new Resolution(false, Reason.EMAILED_TEXT_MESSAGE);
			}
			return verdict(Preferences.Option.BLOCKING_NON_NUMERIC_SENDER_ID.getBoolean(), Reason.NON_NUMERIC_CALLER);
		}
		if (Preferences.Option.BLOCKING_TOLL_FREE_NUMBERS.getBoolean()
				&& number.getType() == PhoneNumberUtil.PhoneNumberType.TOLL_FREE) {
			return new Resolution(false, Reason.TOLL_FREE_NUMBER);
		}
		if (Preferences.Option.BLOCKING_FAKE_CALLER_ID.getBoolean() && !number.isValid() && !number.isShortCode()) {
			return new Resolution(false, Reason.FAKE_CALLER);
		}
		if (Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean() && isCommunityListed(number)) {
			Resolution community = new Resolution(false, Reason.COMMUNITY_BLACKLIST);
			community.categoryId = new BlacklistEntry().load(number.toString(), false).type;
			return community;
		}
		Preferences.SixDigitBlock similar = Preferences.SixDigitBlock.getInstance();
		if (similar.enabled && similar.matches(number)) {
			return new Resolution(false, Reason.SIMILAR_NUMBER);
		}
		return new Resolution(false, Reason.NONE);
	}

	private static Resolution verdict(boolean block, Reason reason) {
		return new Resolution(false, block ? reason : Reason.NONE);
	}

	/**
	 * On the community list, with a caller type the user chose to block (all types while none
	 * is chosen).
	 */
	private static boolean isCommunityListed(TelephoneNumber number) {
		BlacklistEntry entry = new BlacklistEntry().load(number.toString(), false).find();
		if (entry == null) return false;
		String chosen = Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString();
		return TextUtils.isEmpty(chosen) || Arrays.asList(chosen.split(",")).contains(String.valueOf(entry.type));
	}

	private static boolean isInGroups(TelephoneNumber number, Integer[] groupIds) {
		ContactLookup contact = ContactLookup.findByNumber(number);
		return contact != null && contact.isInGroups(groupIds);
	}

	/** The number called before within the repeated-call window. */
	private static boolean isRepeatedCall(TelephoneNumber number, long time) {
		return new CallLogEntry().count(CallLogEntry.NUMBER + " = ? AND " + CallLogEntry.DATE + " >= ? AND "
						+ CallLogEntry.DATE + " < ?",
				new String[]{number.toString(), String.valueOf(time - DnD.REPEATED_CALL_WINDOW_MS), String.valueOf(time)}) > 0;
	}
}
