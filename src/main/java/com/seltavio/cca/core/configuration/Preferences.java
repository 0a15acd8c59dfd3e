package com.seltavio.cca.core.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.seltavio.cca.sys.permissions.Permission;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.BlacklistEntry2;
import unnamed.BlockReason;
import unnamed.LogHelper;

/**
 * Typed settings store of the app over the default SharedPreferences. Every stored setting is one
 * {@link Option}; the statics answer the questions that several screens ask of these settings.
 */
public class Preferences {

	/** Settings sent to the server with a sync (see {@link Option#getServerSyncState()}). */
	private static final int SCOPE_SERVER = 1;
	/** Settings written to a Call Control Home device (see {@link Option#getDeviceState()}). */
	private static final int SCOPE_DEVICE = 2;

	private static SharedPreferences store;

	/**
	 * The shared preferences holding the settings; opened on first use from the app context.
	 */
	public static synchronized SharedPreferences getStore() {
		if (store == null) {
			Context context = AppContext.getContext();
			store = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		}
		return store;
	}

	/**
	 * Drops the opened store, so the next access reads the preferences of the current context again.
	 */
	public static synchronized void reset() {
		store = null;
	}

	/**
	 * The store's public key of this app (base64), which the store's signature of a purchase must
	 * check out with. The sources carry no key, so no store purchase counts.
	 */
	public static String getBillingKey() {
		return "";
	}

	/** Premium that was paid for, not given by a trial. */
	public static boolean isPremiumPurchased() {
		return Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Option.IS_TRIAL_ENABLED.getBoolean();
	}

	/** The products of the store purchases the app has recorded (its plans), oldest first. */
	public static String[] getActivePlans() {
		java.util.List<String> plans = new java.util.ArrayList<>();
		android.database.Cursor cursor = new com.seltavio.cca.core.data.table.PurchaseRecord().query(
				new String[]{com.seltavio.cca.core.data.table.PurchaseRecord.SKU}, null, null, null,
				com.seltavio.cca.core.data.table.PurchaseRecord.PURCHASE_TIME, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				plans.add(cursor.getString(0));
			}
			cursor.close();
		}
		return plans.toArray(new String[0]);
	}

	/** How many store purchases the app has recorded. */
	public static int countPurchases() {
		return new com.seltavio.cca.core.data.table.PurchaseRecord().count(null, null);
	}

	/**
	 * State of the community list download, as the last server sync left it.
	 */
	public static Constants.CommunityDownloadStatus getCommunityDownloadStatus() {
		Constants.CommunityDownloadStatus[] values = Constants.CommunityDownloadStatus.values();
		int value = Option.INTERNAL_COMMUNITY_DOWNLOAD_STATUS.getInt();
		return value >= 0 && value < values.length ? values[value] : Constants.CommunityDownloadStatus.UNKNOWN;
	}

	public static void setCommunityDownloadStatus(Constants.CommunityDownloadStatus status) {
		Option.INTERNAL_COMMUNITY_DOWNLOAD_STATUS.set(status.ordinal());
	}

	/** Settings kept in the store: those with a stored value. */
	public static Option[] getAll() {
		List<Option> set = new ArrayList<>();
		for (Option option : Option.values()) {
			if (option.isSet()) set.add(option);
		}
		return set.toArray(new Option[0]);
	}

	/**
	 * The first-run setup (wizard and terms) is not finished yet.
	 */
	public static boolean isOnboarding() {
		return !Option.INTERNAL_SETUP_DONE.getBoolean();
	}

	/**
	 * The user finished the setup and accepted the terms.
	 */
	public static void markSetupDone() {
		Option.INTERNAL_SETUP_DONE.set(true);
	}

	/** The last update check found this version current (or none was made). */
	public static boolean isUpToDate() {
		return AppContext.getVersionStatus() == AppContext.VersionStatus.UP_TO_DATE;
	}

	/** The last update check found that this version must be updated to go on. */
	public static boolean isUpdateMandatory() {
		return AppContext.getVersionStatus() == AppContext.VersionStatus.UPDATE_REQUIRED;
	}

	private static int newItemBit(Constants.ContentType type, boolean blocked) {
		return 1 << (type.ordinal() * 2 + (blocked ? 1 : 0));
	}

	/**
	 * A call or message the user has not seen yet was logged: blocked, or let through (missed or
	 * received).
	 */
	public static void addNewItem(Constants.ContentType type, boolean blocked) {
		synchronized (Option.INTERNAL_NEW_ITEMS) {
			Option.INTERNAL_NEW_ITEMS.set(Option.INTERNAL_NEW_ITEMS.getInt() | newItemBit(type, blocked));
		}
	}

	/**
	 * True when blocked (or, with false, let through) items of the type came in since the user last
	 * looked at them.
	 */
	public static boolean hasItems(Constants.ContentType type, boolean blocked) {
		return (Option.INTERNAL_NEW_ITEMS.getInt() & newItemBit(type, blocked)) != 0;
	}

	/** True when any items of the type came in since the user last looked at them. */
	public static boolean hasUnread(Constants.ContentType type) {
		return hasItems(type, true) || hasItems(type, false);
	}

	/** The user has seen the items of the type. */
	public static void markViewed(Constants.ContentType type) {
		synchronized (Option.INTERNAL_NEW_ITEMS) {
			Option.INTERNAL_NEW_ITEMS.set(Option.INTERNAL_NEW_ITEMS.getInt() & ~(newItemBit(type, true) | newItemBit(type, false)));
		}
	}

	/**
	 * Messages are handled by the app: it is the default SMS app and may read them.
	 */
	public static boolean isMessagingEnabled() {
		return AppContext.isDefaultSmsApp() && Permission.GROUP_SMS.isGranted();
	}

	/**
	 * The caller ID overlay is on and may be drawn over other apps.
	 */
	public static boolean isCallerIdOverlayActive() {
		return Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean() && Permission.SYSTEM_ALERT_WINDOW.isGranted();
	}

	/**
	 * True when one more number may go on the list: premium and trial users have no limit, others
	 * FREE_LIST_SIZE numbers per list.
	 */
	public static boolean isListEnabled(Constants.PermissionType list) {
		if (Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() || Option.IS_TRIAL_ENABLED.getBoolean()) return true;
		Cursor cursor = new BlacklistEntry2().queryList(list);
		try {
			return (cursor == null ? 0 : cursor.getCount()) < FREE_LIST_SIZE;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/** Numbers a list may hold without premium or trial. */
	public static final int FREE_LIST_SIZE = 10;

	/**
	 * Whole days of the trial left, counting a begun day; 0 without a trial or after it ended.
	 */
	public static int getTrialDaysLeft() {
		if (!Option.IS_TRIAL_ENABLED.getBoolean()) return 0;
		long left = Option.INTERNAL_TRIAL_END_TIME.getLong() - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) ((left + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * Area codes the server suggests blocking (where the user's unwanted calls come from).
	 */
	public static String[] getSuggestedAreaCodes() {
		String codes = Option.INTERNAL_AREA_CODE_SUGGESTIONS.getString();
		return TextUtils.isEmpty(codes) ? new String[0] : TextUtils.split(codes, ",");
	}

	/**
	 * The caller types of the community list (block reasons) by id, as the server's last sync sent
	 * them.
	 */
	public static SparseArray<BlockReason> getBlockReasons() {
		SparseArray<BlockReason> reasons = new SparseArray<>();
		try {
			JSONArray types = new JSONArray(Option.INTERNAL_CALLER_TYPES.getString());
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.optJSONObject(i);
				if (type != null) reasons.put(type.optInt("id"), new BlockReason(type.optInt("id"), type.optString("label")));
			}
		} catch (JSONException e) {
			LogHelper.logWarning(Preferences.class, "Unreadable caller types: " + e.getMessage());
		}
		return reasons;
	}

	/**
	 * The caller types a report can name: all of them for a spam report, none for a number reported
	 * as not spam.
	 */
	public static SparseArray<BlockReason> getBlockReasons(boolean spam) {
		return spam ? getBlockReasons() : new SparseArray<BlockReason>();
	}

	/**
	 * Remembers the account the user signed in with (a SocialNetwork.AccountType code).
	 */
	public static void setAccountType(String accountType) {
		Option.INTERNAL_ACCOUNT_TYPE.set(accountType);
	}

	/**
	 * The analytics (Facebook) app id, from the manifest's meta-data; null when it has none.
	 */
	public static String getAppId() {
		Context context = AppContext.getContext();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object id = info.metaData == null ? null : info.metaData.get("com.facebook.sdk.ApplicationId");
			return id == null ? null : id.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * One stored setting. The default value gives the type the setting is stored as: the setters
	 * convert what they are given to that type and the getters convert the stored value to what
	 * they return.
	 */
	public enum Option {
		GENERAL_ENABLE_CALL_CONTROL(true, SCOPE_SERVER | SCOPE_DEVICE),
		GENERAL_USE_COMMUNITY_BLACKLIST(false, SCOPE_SERVER | SCOPE_DEVICE),
		GENERAL_USE_REALTIME_CALLBLOCKING(true, SCOPE_SERVER),
		GENERAL_USE_LEGACY_MODE(false, 0),
		GENERAL_NOTIFY_BLOCKED(true, SCOPE_SERVER),
		GENERAL_NOTIFY_MISSED(true, SCOPE_SERVER),
		GENERAL_RECEIVE_PUSH_NOTIFICATIONS(true, SCOPE_SERVER),
		GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS(true, SCOPE_SERVER),
		GENERAL_SHOW_STATUS_NOTIFICATION_ICON(true, 0),
		GENERAL_USE_ONLY_SERVICE_NOTIFICATION_ICON(false, 0),
		GENERAL_USE_CALLERID_OVERLAY(true, SCOPE_SERVER),
		GENERAL_USE_CALLERID_OVERLAY_AS_POPUP(false, SCOPE_SERVER),
		GENERAL_USE_CALLERID_OVERLAY_POPUP_MARGIN(0, SCOPE_SERVER),
		GENERAL_USE_CUSTOM_CALLSCREEN_UI(false, 0),
		GENERAL_USE_ENHANCED_CALLERID(false, SCOPE_SERVER),
		GENERAL_BLOCK_SIMILAR_NUMBERS(false, SCOPE_SERVER),
		GENERAL_CALLSCREEN_THEME("DARK", 0),
		/** BlockMode value for the first line. */
		GENERAL_PREFERABLE_CALL_BLOCKING_MODE(0, SCOPE_SERVER),
		/** BlockMode value for the second line. */
		GENERAL_PREFERABLE_CALL_BLOCKING_MODE_SECOND_LINE(0, SCOPE_SERVER),

		BLOCKING_PRIVATE_CALLS(false, SCOPE_SERVER),
		BLOCKING_UNKNOWN_CALLS(false, SCOPE_SERVER),
		BLOCKING_FAKE_CALLER_ID(false, SCOPE_SERVER),
		BLOCKING_NON_NUMERIC_SENDER_ID(false, SCOPE_SERVER | SCOPE_DEVICE),
		BLOCKING_EMAILED_TEXT_MESSAGE(false, SCOPE_SERVER),
		BLOCKING_TOLL_FREE_NUMBERS(false, SCOPE_SERVER),
		BLOCKING_INTERNATIONAL_NUMBERS(false, SCOPE_SERVER),
		/** Country (ISO code) whose numbers are not international for BLOCKING_INTERNATIONAL_NUMBERS. */
		BLOCKING_INTERNATIONAL_NUMBERS_COUNTRY("", SCOPE_SERVER),
		/** BlockingPriority ordinal: 0 = the block list wins over the allow list. */
		BLOCKING_CONFLICT_PRIORITY(0, SCOPE_SERVER | SCOPE_DEVICE),

		IS_PREMIUM_SERVICE_ENABLED(false, 0),
		IS_TRIAL_ENABLED(false, 0),
		IS_ENHANCED_CALLER_ID_ENABLED(false, 0),
		MIGRATION_IS_SUCCESS(false, 0),
		/** JSON of the community statistics last received from the server. */
		COMMUNITY_STATS("{}", 0),

		INTERNAL_IS_FIRST_RUN(true, 0),
		/** The first-run setup was finished and the terms accepted. */
		INTERNAL_SETUP_DONE(false, 0),
		/** Unseen items: per ContentType a bit for let through and one for blocked (see Preferences.hasItems). */
		INTERNAL_NEW_ITEMS(0, 0),
		/** When the trial ends (ms). */
		INTERNAL_TRIAL_END_TIME(0L, 0),
		/** Area codes the server suggests blocking, joined by ','. */
		INTERNAL_AREA_CODE_SUGGESTIONS("", 0),
		/** The community caller types (JSON array of {id, label}) from the last server sync. */
		INTERNAL_CALLER_TYPES("[]", 0),
		INTERNAL_IS_DISCONNECT_AVAILABLE(true, 0),
		INTERNAL_NEED_CHECK_DISCONNECT_MODE(true, 0),
		INTERNAL_OS_VERSION("", 0),
		/** AppContext.VersionStatus ordinal found by the last update check. */
		INTERNAL_APP_UPDATE_STATUS(0, 0),
		/** Version code the stored INTERNAL_APP_UPDATE_STATUS was found for. */
		INTERNAL_APP_UPDATE_CHECKED_VERSION(0, 0),
		INTERNAL_APPEARANCE_THEME_MODE(0, 0),
		INTERNAL_LAST_SELECTED_TAB(0, 0),
		INTERNAL_WIDGET_ACTION(-1, 0),
		INTERNAL_DEEP_LINK(-1, 0),
		INTERNAL_SHOW_PROMO_POPUP(false, 0),
		INTERNAL_SHOW_PROMO_POPUP_TIME(0L, 0),
		INTERNAL_REVIEW_PROMPT_SHOWN(0, 0),
		INTERNAL_WHATS_NEW_LAST_VERSION(0, 0),
		INTERNAL_DID_SHOW_LEGACY_MODE_SUGGESTION(false, 0),
		INTERNAL_DID_SHOW_INTRO_VIDEO(false, 0),
		INTERNAL_RULES_MODIFIEDAT(0L, 0),
		INTERNAL_CONTACTS_MODIFIEDAT(0L, 0),
		INTERNAL_LAST_SYNC_TIME(0L, 0),
		INTERNAL_LAST_COMMUNITY_SYNC_TIME(0L, 0),
		INTERNAL_CALLLOGS_SENT_DATE(0L, 0),
		INTERNAL_USER_CREATED_DATE(0L, 0),
		INTERNAL_MESSAGES_FONT_SIZE(16f, 0),
		/** Chosen contact group ids, joined by ';'. */
		INTERNAL_CHOSEN_CONTACTS_GROUPS("", 0),
		/** Chosen community (caller type) ids, joined by ','. */
		INTERNAL_CHOSEN_COMMUNITY_IDS("", SCOPE_SERVER | SCOPE_DEVICE),
		INTERNAL_SHOULD_SORT_BY_LASTNAME(false, 0),
		INTERNAL_CALLLOG_ALL_SHOW_BLOCKED(true, 0),
		INTERNAL_CALLLOG_ALL_SHOW_CCHDEVICE(true, 0),
		INTERNAL_TO_BLOCKLIST_ALERT_DONOTSHOW(false, 0),
		INTERNAL_TO_ALLOWEDIST_ALERT_DONOTSHOW(false, 0),
		INTERNAL_TO_WHITELIST_ALERT_DONOTSHOW(false, 0),
		INTERNAL_PROMT_DELETE_MESSAGE(true, 0),
		INTERNAL_DEFAULT_MESSAGE_APP("", 0),
		INTERNAL_PREVIOUS_MESSAGING_APP("", 0),
		INTERNAL_PREVIOUS_PHONE_APP("", 0),
		INTERNAL_PUSH_NOTIFICATION_TOKEN("", 0),
		/** SocialNetwork.AccountType code of the account signed in with, "" when signed out. */
		INTERNAL_ACCOUNT_TYPE("", 0),
		INTERNAL_ADVERTISING_ID("", 0),
		INTERNAL_NEED_USE_ADVERTISING_ID(false, 0),
		INTERNAL_NEED_CHANGE_IDENTIFICATION(false, 0),
		INTERNAL_DEVICE_OLD_IDENTIFICATION("", 0),
		INTERNAL_DEVICE_CLEAN_IDENTIFICATION("", 0),
		INTERNAL_NEED_ENABLE_CUSTOM_CALLSCREEN(false, 0),
		INTERNAL_FORCED_COMPATIBILITY_MODE("", 0),
		INTERNAL_USE_GET_CALLER_METHOD(false, 0),
		INTERNAL_BLOCK_ANY_SERVER_REQUEST(false, 0),
		/** Base address of the backend server's API; the default is this machine (loopback). */
		INTERNAL_SERVER_URL("http://127.0.0.1:8787/api/", 0),
		/** Id this installation gives the server when it has no advertising id; made on first use. */
		INTERNAL_DEVICE_ID("", 0),
		/** Constants.CommunityDownloadStatus ordinal of the community list download. */
		INTERNAL_COMMUNITY_DOWNLOAD_STATUS(0, 0),
		/** Codes of the sign-in networks the user is connected through, joined by ','. */
		INTERNAL_CONNECTED_NETWORKS("", 0),
		INTERNAL_IS_ADS_ALLOWED(true, 0),
		INTERNAL_LOOKUPS_LEFT(0, 0),
		INTERNAL_DO_NOT_SHOW_ATTORNEY_AGAIN(false, 0),
		/** Pause after an attorney popup before the next one may show; negative turns them off. */
		INTERNAL_SHOW_ATTORNEY_POPUP_DELAY_MS(DateUtils.DAY_IN_MILLIS, 0),
		INTERNAL_SHOWED_ATTORNEY_POPUP_TIMEOUT(0L, 0),
		INTERNAL_SHOW_INTERSTITIAL_DELAY_MS(DateUtils.HOUR_IN_MILLIS, 0),
		INTERNAL_SHOWED_INTERSTITIAL_TIMEOUT(0L, 0),
		INTERNAL_DO_NOT_SHOW_BATTERY_OPTIMIZATION_DIALOG(false, 0),
		INTERNAL_DO_NOT_SHOW_HIBERNATION_DIALOG(false, 0);

		private final Object defaultValue;
		private final int scope;

		Option(Object defaultValue, int scope) {
			this.defaultValue = defaultValue;
			this.scope = scope;
		}

		/** The key the setting is stored under. */
		public String getKey() {
			return name();
		}

		/** True when a value is stored for the setting. */
		public boolean isSet() {
			return getStore().contains(getKey());
		}

		/** The stored value, or the default, in the setting's own type. */
		public Object getValue() {
			SharedPreferences prefs = getStore();
			String key = getKey();
			if (!prefs.contains(key)) return defaultValue;
			try {
				if (defaultValue instanceof Boolean) return prefs.getBoolean(key, (Boolean) defaultValue);
				if (defaultValue instanceof Integer) return prefs.getInt(key, (Integer) defaultValue);
				if (defaultValue instanceof Long) return prefs.getLong(key, (Long) defaultValue);
				if (defaultValue instanceof Float) return prefs.getFloat(key, (Float) defaultValue);
				return prefs.getString(key, (String) defaultValue);
			} catch (ClassCastException e) {
				// stored under another type by an older version
				return defaultValue;
			}
		}

		public boolean getBoolean() {
			Object value = getValue();
			if (value instanceof Boolean) return (Boolean) value;
			if (value instanceof Number) return ((Number) value).longValue() != 0;
			return Boolean.parseBoolean(String.valueOf(value));
		}

		public int getInt() {
			return (int) getLong();
		}

		public long getLong() {
			Object value = getValue();
			if (value instanceof Number) return ((Number) value).longValue();
			if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
			try {
				return Long.parseLong(String.valueOf(value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public float floatValue() {
			Object value = getValue();
			if (value instanceof Number) return ((Number) value).floatValue();
			try {
				return Float.parseFloat(String.valueOf(value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public String getString() {
			Object value = getValue();
			return value == null ? null : value.toString();
		}

		public void set(boolean value) {
			put(value);
		}

		public void set(int value) {
			put(value);
		}

		public void set(long value) {
			put(value);
		}

		public void set(float value) {
			put(value);
		}

		public void set(String value) {
			put(value);
		}

		/** Stores a value converted to the setting's type. */
		private void put(Object value) {
			SharedPreferences.Editor editor = getStore().edit();
			String key = getKey();
			if (defaultValue instanceof Boolean) {
				editor.putBoolean(key, value instanceof Boolean ? (Boolean) value
						: value instanceof Number ? ((Number) value).longValue() != 0 : Boolean.parseBoolean(String.valueOf(value)));
			} else if (defaultValue instanceof Integer) {
				editor.putInt(key, (int) toLong(value));
			} else if (defaultValue instanceof Long) {
				editor.putLong(key, toLong(value));
			} else if (defaultValue instanceof Float) {
				editor.putFloat(key, value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(String.valueOf(value)));
			} else if (value == null) {
				editor.remove(key);
			} else {
				editor.putString(key, String.valueOf(value));
			}
			editor.apply();
		}

		private static long toLong(Object value) {
			if (value instanceof Number) return ((Number) value).longValue();
			if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
			return Long.parseLong(String.valueOf(value).trim());
		}

		/**
		 * A snapshot of the settings the server keeps; a changed snapshot means a sync is due.
		 */
		public static String getServerSyncState() {
			return snapshot(SCOPE_SERVER);
		}

		/**
		 * A snapshot of the settings written to a Call Control Home device; a changed snapshot means
		 * the device must be synchronised again.
		 */
		public static String getDeviceState() {
			return snapshot(SCOPE_DEVICE);
		}

		private static String snapshot(int scope) {
			StringBuilder state = new StringBuilder();
			for (Option option : values()) {
				if ((option.scope & scope) == 0) continue;
				state.append(option.getKey()).append('=').append(option.getValue()).append(';');
			}
			return state.toString();
		}
	}

	/**
	 * Blocking of numbers similar to one number: those that share its country code and the first
	 * six digits of its national number (callers that fake a number close to the user's own).
	 */
	public static class SixDigitBlock {

		private static final String KEY_ENABLED = "six_digit_block_enabled";
		private static final String KEY_PREFIX = "six_digit_block_prefix";
		private static final int DIGITS = 6;

		private static SixDigitBlock instance;

		public boolean enabled;
		private String prefix;

		public static synchronized SixDigitBlock getInstance() {
			if (instance == null) {
				instance = new SixDigitBlock();
				instance.enabled = getStore().getBoolean(KEY_ENABLED, false);
				instance.prefix = getStore().getString(KEY_PREFIX, "");
			}
			return instance;
		}

		/** Takes the similar numbers of this number; a number without six national digits is ignored. */
		public void add(com.seltavio.cca.core.input.TelephoneNumber number) {
			String full = number.toString();
			String nsn = number.getNumber().replaceFirst("^0+", "");
			if (!full.startsWith("+") || nsn.length() < DIGITS || !full.endsWith(nsn)) return;
			prefix = full.substring(0, full.length() - nsn.length() + DIGITS);
		}

		/** Whether the number starts like the stored one. */
		public boolean matches(com.seltavio.cca.core.input.TelephoneNumber number) {
			return prefix != null && !prefix.isEmpty() && number.toString().startsWith(prefix);
		}

		/** The blocked numbers as shown: the prefix followed by '*'. */
		public String getNumberLabel() {
			return prefix == null || prefix.isEmpty() ? "" : prefix + "*";
		}

		public void save() {
			getStore().edit().putBoolean(KEY_ENABLED, enabled).putString(KEY_PREFIX, prefix).apply();
		}
	}
}
