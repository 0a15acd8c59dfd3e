package com.seltavio.cca.core.data;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Do-not-disturb: a weekly schedule (one time slot a day, Monday first), or no calls at all
 * around the clock, and who may still call while it is on: the allowed list, the chosen contact
 * groups, all contacts, and callers who call again shortly after their first call.
 */
public class DnD {

	private static final String PREFIX = "dnd_";
	private static final String KEY_SLOT = PREFIX + "slot_";
	private static final String KEY_NO_CALL = PREFIX + "no_call";
	private static final String KEY_REPEATED = PREFIX + "repeated_calls";
	private static final String KEY_EXPLICIT = PREFIX + "allow_explicit";
	private static final String KEY_GROUPS = PREFIX + "use_groups";
	private static final String KEY_CONTACTS = PREFIX + "allow_contacts";

	/** A second call within this time of the first gets through when repeated calls are allowed. */
	public static final long REPEATED_CALL_WINDOW_MS = 15 * 60 * 1000L;

	/**
	 * One day's window in minutes of the day. A start after the end runs over midnight into the
	 * next day.
	 */
	public static class TimeSlot {
		public int start;
		public int end;
		public boolean enabled;

		public TimeSlot(int start, int end, boolean enabled) {
			this.start = start;
			this.end = end;
			this.enabled = enabled;
		}
	}

	private DnD() {
	}

	private static SharedPreferences store() {
		return Preferences.getStore();
	}

	/** The slot of a day, 0 = Monday; 22:00 to 07:00, off, when none is stored. */
	public static TimeSlot getDayRange(int day) {
		String stored = store().getString(KEY_SLOT + day, null);
		if (stored != null) {
			String[] parts = stored.split(",");
			if (parts.length == 3) {
				return new TimeSlot(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), "1".equals(parts[2]));
			}
		}
		return new TimeSlot(22 * 60, 7 * 60, false);
	}

	public static void setDayRange(int day, int start, int end, boolean enabled) {
		store().edit().putString(KEY_SLOT + day, start + "," + end + "," + (enabled ? 1 : 0)).apply();
	}

	public static boolean isNoCallEnabled() {
		return store().getBoolean(KEY_NO_CALL, false);
	}

	public static void setNoCallEnabled(boolean enabled) {
		store().edit().putBoolean(KEY_NO_CALL, enabled).apply();
	}

	public static boolean isRepeatedCallsAllowed() {
		return store().getBoolean(KEY_REPEATED, false);
	}

	public static void setRepeatedCallsAllowed(boolean allowed) {
		store().edit().putBoolean(KEY_REPEATED, allowed).apply();
	}

	/** Numbers of the allowed list may call. */
	public static boolean isAllowedExplicitly() {
		return store().getBoolean(KEY_EXPLICIT, true);
	}

	public static void setAllowExplicit(boolean allowed) {
		store().edit().putBoolean(KEY_EXPLICIT, allowed).apply();
	}

	/** Contacts of the chosen groups may call. */
	public static boolean isGroupsAllowed() {
		return store().getBoolean(KEY_GROUPS, false);
	}

	public static void setUseGroups(boolean use) {
		store().edit().putBoolean(KEY_GROUPS, use).apply();
	}

	/** All contacts may call (where the phone has no contact groups). */
	public static boolean isContactsAllowed() {
		return store().getBoolean(KEY_CONTACTS, false);
	}

	public static void setGroupsEnabled(boolean enabled) {
		store().edit().putBoolean(KEY_CONTACTS, enabled).apply();
	}

	/** The chosen groups, as the group picker (GroupsAdapter) keeps them. */
	public static Integer[] getGroupIds() {
		String stored = Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.getString();
		List<Integer> ids = new ArrayList<>();
		for (String id : TextUtils.split(stored, ";")) {
			if (!id.isEmpty()) ids.add(Integer.valueOf(id));
		}
		return ids.toArray(new Integer[0]);
	}

	public static void setGroupIds(Integer[] ids) {
		Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.set(TextUtils.join(";", ids));
	}

	/** On around the clock or on some day of the week. */
	public static boolean isEnabled() {
		if (isNoCallEnabled()) return true;
		for (int day = 0; day < 7; day++) {
			if (getDayRange(day).enabled) return true;
		}
		return false;
	}

	/** Whether do-not-disturb holds at the given time (ms). */
	public static boolean isActive(long time) {
		if (isNoCallEnabled()) return true;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		// Calendar counts from Sunday = 1; the schedule from Monday = 0.
		int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		TimeSlot today = getDayRange(day);
		if (today.enabled) {
			if (today.start <= today.end ? minute >= today.start && minute < today.end : minute >= today.start) {
				return true;
			}
		}
		TimeSlot yesterday = getDayRange((day + 6) % 7);
		return yesterday.enabled && yesterday.start > yesterday.end && minute < yesterday.end;
	}

	/**
	 * Puts the settings, each under its key here, among the settings the server keeps; the chosen
	 * groups go under their Option's key, so a restore takes them back with the Options.
	 */
	public static void putSettings(JSONObject settings) throws JSONException {
		for (int day = 0; day < 7; day++) {
			TimeSlot slot = getDayRange(day);
			settings.put(KEY_SLOT + day, slot.start + "," + slot.end + "," + (slot.enabled ? 1 : 0));
		}
		settings.put(KEY_NO_CALL, isNoCallEnabled()).put(KEY_REPEATED, isRepeatedCallsAllowed())
				.put(KEY_EXPLICIT, isAllowedExplicitly()).put(KEY_GROUPS, isGroupsAllowed()).put(KEY_CONTACTS, isContactsAllowed())
				.put(Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.getKey(), Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.getString());
	}

	/** Takes back the settings that putSettings gave the server. */
	public static void takeSettings(JSONObject settings) {
		SharedPreferences.Editor editor = store().edit();
		for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (key.startsWith(KEY_SLOT)) editor.putString(key, settings.optString(key));
			else if (key.startsWith(PREFIX)) editor.putBoolean(key, settings.optBoolean(key));
		}
		editor.apply();
	}

	/** All the settings in one string: it changes whenever a setting does, so a change can be synced. */
	public static String getSyncKey() {
		StringBuilder key = new StringBuilder();
		for (int day = 0; day < 7; day++) {
			TimeSlot slot = getDayRange(day);
			key.append(slot.start).append('-').append(slot.end).append('-').append(slot.enabled ? 1 : 0).append(';');
		}
		key.append(isNoCallEnabled() ? 1 : 0).append(isRepeatedCallsAllowed() ? 1 : 0)
				.append(isAllowedExplicitly() ? 1 : 0).append(isGroupsAllowed() ? 1 : 0)
				.append(isContactsAllowed() ? 1 : 0).append(';').append(TextUtils.join(",", getGroupIds()));
		return key.toString();
	}
}
