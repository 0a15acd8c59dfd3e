/*
 * Persists devices as rows of one SQLite table and turns their stored state into the data a device
 * needs. Queries load each row through loadFromCursor into a new instance, while toContentValues
 * writes every field back, packing settings and sync state as bit-flag integers and enums as
 * ordinals. getPermittedNumbers assembles a prioritised, size-limited list of masked number values
 * from blacklist, contact, call-log and index tables, choosing national or full numbers by the
 * landline format that decodeNumber detects from numbers the device reports. Static fields shared
 * by all instances cache whether a synced device exists and the parsed excluded community ids; the
 * table callbacks reset the first. Migration helpers add columns only when they are missing.
 */
package com.seltavio.cca.core.data.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.zentatix.android.everycallcontrol.R;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.AppContext;
import unnamed.BcdCodec;
import unnamed.BlacklistEntry2;
import unnamed.CallLogEntry;
import unnamed.CchIndex;
import unnamed.ContactLookup;
import unnamed.DeviceCapabilities;
import unnamed.FirmwareHistory;
import unnamed.Hasher;
import unnamed.LogHelper;
import unnamed.NumberPattern;
import unnamed.SchemaUtils;
import unnamed.TableRecord;

public class CCHDevice extends TableRecord<CCHDevice> {

	/**
	 * A version held as three longs; the string form "a.b.c" round-trips through the string
	 * constructor and toVersionString, e.g. "2.7.13".
	 */
	public static class FirmwareVersion {

		public long major;
		public long minor;
		public long patch;

		public FirmwareVersion() {
			this.major = 0L;
			this.minor = 0L;
			this.patch = 0L;
		}

		/**
		 * Splits on literal dots: an empty string leaves 0.0.0, a two-part string such as "2.7"
		 * gives patch 0, and parts after the third are ignored.
		 */
		public FirmwareVersion(String fromString) {
			if (fromString.isEmpty())
				return;

			String[] versionNumbers = fromString.split("\\.");

			this.major = Long.parseLong(versionNumbers[0]);
			this.minor = Long.parseLong(versionNumbers[1]);
			if (versionNumbers.length > 2)
				this.patch = Long.parseLong(versionNumbers[2]);
		}

		public FirmwareVersion(long major, long minor, long patch) {
			this.major = major;
			this.minor = minor;
			this.patch = patch;
		}

		public String toVersionString() {
			return this.major + "." + this.minor + "." + this.patch;
		}
	}

	/**
	 * Stored by ordinal in the status column, and queries compare against SYNCED.ordinal(), so
	 * reordering these constants changes the meaning of rows already stored.
	 */
	public enum Status {
		NEW,
		SUGGESTED,
		PAIRED,
		SYNCED
	}

	/**
	 * Also persisted by ordinal in both landline format columns; NATIONAL's ordinal is the default
	 * of the detected column.
	 */
	public enum LandlineNumberFormat {
		NATIONAL, INTERNATIONAL
	}

	/**
	 * Each mode carries a string resource for its label; the mode itself is persisted only through
	 * bits 7 and 17 of DeviceSettings.
	 */
	public enum AllowedCallersRestrictionModes {
		NO_RESTRICTION(R.string.cch_settings_no_restrictions),
		ALLOWED_LIST_ONLY(R.string.cch_settings_allowed_list_only),
		ALLOWED_LIST_AND_CONTACTS(R.string.cch_settings_allowed_list_and_contacts);

		private Integer labelResId;

		AllowedCallersRestrictionModes(Integer labelStringId) {
			this.labelResId = labelStringId;
		}

		public Integer getLabelResId() {
			return labelResId;
		}
	}

	/**
	 * Bit layout of the stored settings integer: bit 0 is call control and bit 1 the community
	 * blacklist. Bit 2, disconnect blocked calls, is set by default. Bits 3, 4 and 8 block
	 * unknown, private and carrier-marked calls. Bit 5 is the non-numeric sender id and bit 6 the
	 * conflict priority. Bits 7 and 17 together encode the restriction mode.
	 */
	public static class DeviceSettings {

		/**
		 * Raw settings word, including bits above 15; toContentValues stores this field directly.
		 */
		private int flags;

		/**
		 * Defaults are read from the global preferences at construction time, so resetDevice picks
		 * up whatever they hold then. Conflict priority is set when that preference equals 0;
		 * block-unknown, block-private, carrier-marked and the restriction bits start cleared.
		 */
		DeviceSettings() {
			// preset default flag values
			this.flags = 0;
			this.flags |= Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean() ? 1 : 0;
			this.flags |= (Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean() ? 1 : 0) << 1;
			this.flags |= 1 << 2;
			this.flags |= (Preferences.Option.BLOCKING_NON_NUMERIC_SENDER_ID.getBoolean() ? 1 : 0) << 5;
			this.flags |= (Preferences.Option.BLOCKING_CONFLICT_PRIORITY.getInt() == 0 ? 1 : 0) << 6;
		}

		DeviceSettings(int fromFlags) {
			this.flags = fromFlags;
		}

		/**
		 * Only the low 16 bits are returned, so bit 17 of the restriction mode is not part of this
		 * value; toBytes and toContentValues use the whole field.
		 */
		public int getFlags() {
			return this.flags & 0xFFFF;
		}

		public void setCallControlEnabled(boolean enabled) {
			// Sets or clears bit 0; the compound assignment inside the ternary already updates the
			// field, and the outer assignment stores that same value again.
			this.flags = enabled ? this.flags |= (1 << 0) : (this.flags &= ~(1 << 0));
		}

		public void setCommunityBlacklist(boolean use) {
			this.flags = use ? this.flags |= (1 << 1) : (this.flags &= ~(1 << 1));
		}

		public void setDisconnectBlockedCalls(boolean use) {
			this.flags = use ? this.flags |= (1 << 2) : (this.flags &= ~(1 << 2));
		}

		public void setBlockUnknownCalls(boolean use) {
			this.flags = use ? this.flags |= (1 << 3) : (this.flags &= ~(1 << 3));
		}

		public void setBlockPrivateCalls(boolean use) {
			this.flags = use ? this.flags |= (1 << 4) : (this.flags &= ~(1 << 4));
		}

		public void setBlockCarrierMarked(boolean use) {
			this.flags = use ? this.flags |= (1 << 8) : (this.flags &= ~(1 << 8));
		}

		/**
		 * Bit 7 marks any allowed-list restriction and bit 17 adds contacts on top of it; both
		 * bits are written in every branch so no stale combination survives.
		 */
		public void setRestrictionMode(AllowedCallersRestrictionModes mode) {
			switch (mode) {
				default:
				case NO_RESTRICTION:
					this.flags &= ~(1 << 7);
					this.flags &= ~(1 << 17);
					break;

				case ALLOWED_LIST_ONLY:
					this.flags |= 1 << 7;
					this.flags &= ~(1 << 17);
					break;

				case ALLOWED_LIST_AND_CONTACTS:
					this.flags |= 1 << 7;
					this.flags |= 1 << 17;
					break;
			}
		}

		public boolean isCallControlEnabled() {
			return (this.flags >> 0 & 1) == 1;
		}

		public boolean isCommunityBlacklist() {
			return (this.flags >> 1 & 1) == 1;
		}

		public boolean isDisconnectBlockedCalls() {
			return (this.flags >> 2 & 1) == 1;
		}

		public boolean isBlockUnknownCalls() {
			return (this.flags >> 3 & 1) == 1;
		}

		public boolean isBlockPrivateCalls() {
			return (this.flags >> 4 & 1) == 1;
		}

		public boolean isNonNumericSenderId() {
			return (this.flags >> 5 & 1) == 1;
		}

		public boolean isConflictPriority() {
			return (this.flags >> 6 & 1) == 1;
		}

		public boolean isBlockCarrierMarked() {
			return (this.flags >> 8 & 1) == 1;
		}

		/**
		 * Bit 17 without bit 7 still reads as NO_RESTRICTION, because the contacts mode needs both
		 * bits.
		 */
		public AllowedCallersRestrictionModes getRestrictionMode() {
			if ((this.flags >> 7 & 1) == 1 && (this.flags >> 17 & 1) == 1)
				return AllowedCallersRestrictionModes.ALLOWED_LIST_AND_CONTACTS;
			if ((this.flags >> 7 & 1) == 1)
				return AllowedCallersRestrictionModes.ALLOWED_LIST_ONLY;
			return AllowedCallersRestrictionModes.NO_RESTRICTION;
		}

		/**
		 * The settings page for the device: the whole flags value as 4 little-endian bytes, the
		 * rest of the 256 bytes 0xFF.
		 */
		public byte[] toBytes() {
			byte[] page = new byte[256];
			Arrays.fill(page, (byte) 0xFF);
			ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN).putInt(this.flags);
			return page;
		}
	}

	/**
	 * Sync progress bits; clearing them, as decodeNumber and resetDevice do, leaves isFullySynced
	 * false until bits 0 and 1 are set again.
	 */
	public static class SyncStatusFlags {

		private int flags;

		SyncStatusFlags() {
			this.flags = 0;
		}

		SyncStatusFlags(int fromFlags) {
			this.flags = fromFlags;
		}

		public void clearFlags() {
			this.flags = 0;
		}

		// only sets bits; passing false leaves the flag unchanged
		public void setFlag(int idx, boolean value) {
			// Example: flags 0b01 with setFlag(1, true) becomes 0b11.
			this.flags = (value ? 1 : 0) << idx | this.flags;
		}

		public boolean hasFlag(int idx) {
			return ((this.flags >> idx) & 1) == 1;
		}

		public boolean isEmpty() {
			return this.flags == 0;
		}

		/**
		 * Only bits 0 and 1 decide this; any other bits are ignored.
		 */
		public boolean isFullySynced() {
			return this.hasFlag(0) && this.hasFlag(1);
		}
	}

	/**
	 * Similar-number pattern tied to its device through a weak reference, so the pattern does not
	 * keep the device reachable; the device's formatDigits decides how the digits are rendered.
	 */
	public static class NumberLookup extends NumberPattern {
		WeakReference<CCHDevice> deviceRef;

		private NumberLookup(CCHDevice device) {
			super();
			this.deviceRef = new WeakReference<>(device);
		}

		/**
		 * Formats the number the way the device expects, drops the last suffixLength digits and
		 * packs the rest as BCD into a long. Example: digits "0301234567" with suffixLength 3 keep
		 * "0301234". Returns 0 when disabled, when there is no number or when formatting yields no
		 * digits.
		 */
		public synchronized long getNumericValue() {
			if (this.enabled && this.number != null && this.deviceRef != null) {
				String str = this.deviceRef.get().formatDigits(this.number);

				if (str.isEmpty())
					return 0L;

				int arbitraryPad = str.length() - this.suffixLength;
				str = str.substring(0, arbitraryPad);
				byte[] parsedBytes = BcdCodec.encodeDigits(str);

				return BcdCodec.bytesToLong(parsedBytes);
			}
			return 0L;
		}

		/**
		 * Arbitrary masks keep their wildcard characters, which getPermittedNumbers turns into
		 * LIKE wildcards; other masks keep only the digits 0 to 9.
		 */
		String getDigits() {
			return this.mask == TelephoneNumber.Mask.ARBITRARY ? this.rawDigits() : this.rawDigits().replaceAll("[^0-9]+", "");
		}
	}

	/**
	 * All SQL in this class uses these constants, so a column name passes through toIdentifier in
	 * one place.
	 */
	private static final String tableName = toIdentifier("cch_devices");
	private static final String addressColumn = toIdentifier("address");
	private static final String nameColumn = toIdentifier("name");
	private static final String countryColumn = toIdentifier("country");
	private static final String statusColumn = toIdentifier("status");
	private static final String lastCallLogPageColumn = toIdentifier("last_call_log_page");
	private static final String lastCallLogIndexColumn = toIdentifier("last_call_log_index");
	private static final String lastCallLogTimeColumn = toIdentifier("last_call_log_time");
	private static final String excludedCommunityTypesColumn = toIdentifier("excluded_community_types");
	private static final String similarBlockingColumn = toIdentifier("similar_blocking_number");
	private static final String settingsColumn = toIdentifier("settings");
	private static final String availableFeaturesColumn = toIdentifier("available_device_features");
	private static final String siliconIdColumn = toIdentifier("silicon_id");
	private static final String firmwareVersionColumn = toIdentifier("firmware_version");
	private static final String firmwareVersionForUpdateColumn = toIdentifier("firmware_version_for_update");
	private static final String disconnectedAtColumn = toIdentifier("disconnected_at");
	private static final String syncAtColumn = toIdentifier("sync_at");
	private static final String firstSyncAtColumn = toIdentifier("first_sync_at");
	private static final String syncStatusColumn = toIdentifier("sync_status");
	private static final String selectedLandlineFormatColumn = toIdentifier("number_format_selected");
	private static final String detectedLandlineFormatColumn = toIdentifier("number_format_detected");
	private static final String onlineColumn = toIdentifier("online");

	/**
	 * A value of 0 or less means the row is not stored yet; loadFromCursor derives isNew from it.
	 */
	public long rowId;
	public String address;
	public String name;
	public String country;
	public Status status = Status.NEW;
	public int lastCallLogPage;
	public int lastCallLogIndex;
	public long lastCallLogTime;
	public long disconnectedAt;
	public long syncAt;
	public long firstSyncAt;
	/**
	 * Null until set, but the create statement declares this column NOT NULL, so SQLite rejects a
	 * row that carries a null silicon id.
	 */
	public byte[] siliconId = null;
	public DeviceSettings settings = new DeviceSettings();
	public DeviceCapabilities availableFeatures = new DeviceCapabilities();
	/**
	 * Built with this during field initialisation; resetDevice replaces it with a fresh pattern
	 * tied to the same device.
	 */
	public NumberLookup similarBlocking = new NumberLookup(this);
	public String excludedCommunityTypes = "";
	public FirmwareVersion firmwareVersion = new FirmwareVersion();
	public FirmwareVersion firmwareVersionForUpdate = new FirmwareVersion();
	public SyncStatusFlags syncStatus = new SyncStatusFlags();
	/**
	 * The format decodeNumber detected from the device's own numbers; persisted in the
	 * detected-format column.
	 */
	@NonNull
	private LandlineNumberFormat landlineFormat = LandlineNumberFormat.NATIONAL;
	/**
	 * A user override that wins in getEffectiveLandlineFormat when non-null; null means follow the
	 * detected format.
	 */
	@Nullable
	private LandlineNumberFormat selectedLandlineFormat = null;
	/**
	 * Filled only from the computed column that findDevicesByPriority adds; the table has no such
	 * column.
	 */
	public boolean online = false;

	/**
	 * Static and shared by all instances; null means unknown, false is re-queried on every call
	 * and true is kept.
	 */
	private static Boolean hasDevicesCache;
	/**
	 * One cache for the whole process, keyed by the source string held in parsedExcludedSource
	 * rather than by device, so devices with different strings reparse each time they alternate.
	 */
	private static SparseArray<Integer> parsedExcludedIds;
	private static String parsedExcludedSource;

	/**
	 * An allowed caller must be a regular number matched with a full mask, not a partial pattern.
	 */
	public static boolean isAllowedCaller(BlacklistEntry2 entry) {
		return isRegularNumber(entry.number) && entry.maskType == TelephoneNumber.Mask.FULL;
	}

	/**
	 * Regular means none of temporary, private, short code or special.
	 */
	public static boolean isRegularNumber(TelephoneNumber number) {
		return number.isTemporary() == false && number.isPrivate() == false && number.isShortCode() == false && number.isSpecial() == false;
	}

	/**
	 * Zeroes every nonzero sync status in one UPDATE, so every device counts as unsynced; returns
	 * quietly when no database handle is available.
	 */
	public static void resetSyncStatus() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(syncStatusColumn, 0);
		db.update(tableName, cv, syncStatusColumn + " <> 0", null);
	}

	public static boolean hasAnyDevice() {
		// A positive result is cached for the life of the process. In this class the cache is reset
		// only when the table is created, upgraded or downgraded.
		if (hasDevicesCache == null || !hasDevicesCache) {
			// A throwaway instance supplies the database access for getAllSynced.
			CCHDevice d = new CCHDevice();
			List<CCHDevice> list = d.getAllSynced();
			hasDevicesCache = list.size() > 0;
		}
		return hasDevicesCache;
	}

	/**
	 * Uses the handle it is given, which lets trackAllDevices run it with a handle it receives;
	 * each SYNCED row becomes a new instance and no match gives an empty list.
	 */
	private List<CCHDevice> getSyncedDevices(SQLiteDatabase db) {
		Cursor c;
		List<CCHDevice> devices = new ArrayList<CCHDevice>();
		String query = "SELECT * FROM " + getTableName()
				+ " WHERE " + statusColumn + " = " + CCHDevice.Status.SYNCED.ordinal();
		c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()) {
			do {
				CCHDevice d = new CCHDevice();
				d.loadFromCursor(c);
				devices.add(d);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return devices;
	}

	/**
	 * True only when similar blocking is enabled and the mode is NO_RESTRICTION or
	 * ALLOWED_LIST_AND_CONTACTS.
	 */
	public boolean allowsContacts() {
		return this.similarBlocking.enabled &&
				this.settings.getRestrictionMode() != AllowedCallersRestrictionModes.ALLOWED_LIST_ONLY;
	}

	@NonNull
	public LandlineNumberFormat getEffectiveLandlineFormat() {
		return selectedLandlineFormat != null ? selectedLandlineFormat : landlineFormat;
	}

	/**
	 * Picks one synced device among the given addresses whose last sync is older than the newest
	 * of three change timestamps, so it has missed a community sync, a rule change or a contact
	 * change. Returns null without a database or a match.
	 */
	public CCHDevice findRandomSyncedDevice(HashSet<String> addressList) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db == null) {
			return null;
		}
		CCHDevice device;
		Cursor cursor;
		// Example: community sync at 100, rules at 250 and contacts at 180 give 250, so only
		// devices with syncAt below 250 qualify.
		long syncWaitTime = Math.max(Math.max(Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.getLong(),
				Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong()), Preferences.Option.INTERNAL_CONTACTS_MODIFIEDAT.getLong());
		String[] placeHolders = new String[addressList.size()];
		Arrays.fill(placeHolders, "?");
		String query = "SELECT * FROM " + getTableName() + " WHERE " + addressColumn
										+ " IN (" + TextUtils.join(",", placeHolders) + ")"
										+ " AND " + syncAtColumn + " < " + syncWaitTime
										+ " AND " + statusColumn + " = " + CCHDevice.Status.SYNCED.ordinal()
										+ " ORDER BY RANDOM() LIMIT 1";
		// The addresses are bound in the set's iteration order, one per "?" placeholder.
		cursor = db.rawQuery(query, addressList.toArray(new String[0]));
		if (cursor != null && cursor.moveToFirst()) {
			device = new CCHDevice();
			device.loadFromCursor(cursor);
			cursor.close();
			return device;
		}
		if (cursor != null) {
			cursor.close();
		}
		return null;
	}

	/**
	 * Reads the first 8 bytes as a little-endian long, turns it into digits through BcdCodec and
	 * parses them in the device's country. As a side effect it detects which landline format the
	 * device uses and, on a change, persists it and notifies the presenter.
	 */
	public TelephoneNumber decodeNumber(@NonNull byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data);
		b.order(ByteOrder.LITTLE_ENDIAN);
		final String numberStr = BcdCodec.decodeDigits(BcdCodec.longToBytes(b.getLong()));
		final TelephoneNumber decodedNumber = new TelephoneNumber(numberStr, country);
		if (decodedNumber.getRegion().equalsIgnoreCase(country)
				&& decodedNumber.isValid()
				&& !decodedNumber.isTemporary())
		{
			if (numberStr != null && numberStr.length() != 0) {
				final LandlineNumberFormat detectedFormat;
				// Compares digits only: if the raw digits equal those of toString() the device
				// sent the full form. Example: toString digits "4930123456" against raw
				// "030123456" differ, giving NATIONAL.
				if (numberStr.replaceAll("[^0-9]+", "").equalsIgnoreCase(decodedNumber.toString().replaceAll("[^0-9]+", ""))) {
					detectedFormat = LandlineNumberFormat.INTERNATIONAL;
				} else {
					detectedFormat = LandlineNumberFormat.NATIONAL;
				}

				// Saving only on a change avoids a write per decoded number; clearing the sync
				// status makes the device count as unsynced, so number lists are built again in
				// the new format.
				if (detectedFormat != this.landlineFormat) {
					this.landlineFormat = detectedFormat;
					this.syncStatus.clearFlags();
					this.save();
					AppContext.getPresenter().onDeviceUpdated(this);
					LogHelper.logInfo(this, "Detected landline format for " + name + " [" + this.address + "] - "
							+ this.landlineFormat + ". Effective format now: "
							+ this.getEffectiveLandlineFormat());
				}
			}
		}
		return decodedNumber;
	}

	/**
	 * National digits are used only when the effective format is national and the number belongs
	 * to the device's country; other numbers use toString(). Non-digits such as "+" and spaces are
	 * stripped.
	 */
	public String formatDigits(@NonNull TelephoneNumber number) {
		final boolean useNational = getEffectiveLandlineFormat() == LandlineNumberFormat.NATIONAL
				&& number.getRegion().equalsIgnoreCase(country);
		final String numberToSend = (useNational ? number.getNumber() : number.toString());
		return numberToSend.replaceAll("[^0-9]+", "");
	}

	/**
	 * Returns the connected devices of any status first with online 1, then the other synced
	 * devices with online 0, ordered by online descending and then status; null without a
	 * database.
	 */
	public List<CCHDevice> findDevicesByPriority(@Nullable String[] connectedAddresses) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db == null) {
			return null;
		}
		String query, subQuery = "";
		String[] connectedPlaceHolders, allPlaceHolders;
		String[] args;
		Cursor c;
		List<CCHDevice> devices = new ArrayList<CCHDevice>();

		if (connectedAddresses == null) {
			connectedAddresses = new String[] {};
		}

		// Each address is bound twice, first for the IN list and then for the NOT IN list,
		// matching the placeholder order. Example: {A, B} gives args A, B, A, B; with no addresses
		// both the placeholders and args are empty.
		args = new String[connectedAddresses.length * 2];
		System.arraycopy(connectedAddresses, 0, args, 0, connectedAddresses.length);
		System.arraycopy(connectedAddresses, 0, args, connectedAddresses.length, connectedAddresses.length);

		// connected devices are listed first
		connectedPlaceHolders = new String[connectedAddresses.length];
		for (int i = 0, t = connectedAddresses.length; i < t; i++) {
			connectedPlaceHolders[i] = "?";
		}

		subQuery += "SELECT * FROM (";

		if (connectedAddresses.length > 0) {
			subQuery += "SELECT *, 1 as " + onlineColumn
					+ " FROM " + getTableName()
					+ " WHERE " + addressColumn + " IN (" + TextUtils.join(",", connectedPlaceHolders) + ")"
					+ " UNION ";
		}

		subQuery += "SELECT *, 0 as " + onlineColumn
				+ " FROM " + getTableName()
				+ " WHERE " + statusColumn + " = " + CCHDevice.Status.SYNCED.ordinal();

		// NOT IN keeps a connected synced device from appearing a second time with online 0; UNION
		// alone would keep both rows because their online values differ.
		if (connectedAddresses.length > 0) {
			allPlaceHolders = connectedPlaceHolders;
			query = subQuery + " AND " + addressColumn + " NOT IN (" + TextUtils.join(",", allPlaceHolders) + ")";
		} else {
			query = subQuery;
		}

		query += ") ORDER BY " + onlineColumn + " DESC, " + statusColumn;

		c = db.rawQuery(query, args);
		if (c != null && c.moveToFirst()) {
			do {
				CCHDevice d = new CCHDevice();
				d.loadFromCursor(c);
				devices.add(d);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return devices;
	}

	@Override
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public void setSelectedFormat(LandlineNumberFormat f) {
		selectedLandlineFormat = f;
	}

	/**
	 * Builds the numbers to send for one permission type, at most slots of them. Blacklist entries
	 * and similar-number contacts have priority 0, call-log contacts 1 and all indexed numbers 2,
	 * so lower priorities fill only the slots left over.
	 */
	public Long[] getPermittedNumbers(final Constants.PermissionType type, int slots) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		if (db == null) {
			LogHelper.logError(this, "Unable to get readable database");
		} else {
			String query;
			String[] args;

			// in international mode the national number column is never chosen
			final String brandFix = (getEffectiveLandlineFormat() == LandlineNumberFormat.NATIONAL) ? "" : "1 = 0 AND ";

			//////////////////////////////////////////////////////////////////////////////////////
			// SQL SELECT FOR BLACKLIST NUMBERS
			//////////////////////////////////////////////////////////////////////////////////////

			final String blacklistQuery = "SELECT 0 as cch_priority, CASE WHEN " + brandFix + BlacklistEntry2.COUNTRY + " = ? "
					+ "THEN " + BlacklistEntry2.NATIONAL_NUMBER + " ELSE " + BlacklistEntry2.INTERNATIONAL_NUMBER + " "
					+ "END as num FROM " + BlacklistEntry2.TABLE
					+ " WHERE " + BlacklistEntry2.TYPE + " = " + type.ordinal()
					+ " AND " + BlacklistEntry2.INTERNATIONAL_NUMBER + " IS NOT NULL";

			// Arguments are collected in the same order as the "?" placeholders in the assembled
			// query; each CASE carries one country placeholder.
			final String[] blacklistArgs = { country };

			//////////////////////////////////////////////////////////////////////////////////////
			// SQL SELECT FOR CONTACT NUMBERS
			//////////////////////////////////////////////////////////////////////////////////////

			final String contactQuery;
			// Converts the pattern's wildcards to LIKE syntax: "*" becomes "%" and "?" becomes
			// "_".
			final String similarDigits = this.similarBlocking.getDigits().replace("*", "%").replace("?", "_");
			final String[] contactArgs;

			if (type == Constants.PermissionType.WHITE_LIST && this.similarBlocking.enabled
					&& similarDigits != null && !similarDigits.isEmpty()) {
				// Ensures a trailing "%" so the pattern matches as a prefix. Example: "0301" gives
				// "0301%" and the args "%,0301%,%" and "%,+0301%,%", matching a number list with a
				// comma before the entry and one after it, with or without a leading plus.
				final String arbitraryDigits = !similarDigits.endsWith("%") ? similarDigits + "%" : similarDigits;

				contactArgs = new String[] {
						country, "%," + arbitraryDigits + ",%", "%,+" + arbitraryDigits + ",%"
				};

				contactQuery = "SELECT 0 as cch_priority, CASE WHEN " + brandFix + "p." + CchIndex.REGION + " = ? "
						+ "THEN p." + CchIndex.LINDEX + " ELSE p." + CchIndex.INDEX + " "
						+ "END as num FROM " + CchIndex.TABLE + " p "
						+ "INNER JOIN " + ContactLookup.TABLE + " co ON p." + CchIndex.CONTACT_ID + " = co._id "
						+ "WHERE (co." + ContactLookup.NUMBER_LIST + " LIKE ? OR co." + ContactLookup.NUMBER_LIST + " LIKE ?)";
			} else {
				contactQuery = "";
				contactArgs = new String[0];
			}

			//////////////////////////////////////////////////////////////////////////////////////
			// SQL SELECT FOR CALL LOG CONTACTS
			//////////////////////////////////////////////////////////////////////////////////////

			final String contactsQuery = "SELECT 1 as cch_priority, CASE WHEN " + brandFix + "i." + CchIndex.REGION + " = ? "
					+ "THEN i." + CchIndex.LINDEX + " ELSE i." + CchIndex.INDEX + " "
					+ "END as num FROM " + CallLogEntry.TABLE + " c INNER JOIN " + CchIndex.TABLE + " i "
					+ "ON i." + CchIndex.CONTACT_ID + " = c." + CallLogEntry.CONTACT_ID + " "
					+ "WHERE c." + CallLogEntry.CONTACT_ID + " IS NOT NULL";

			final String[] contactsArgs = { country };

			//////////////////////////////////////////////////////////////////////////////////////
			// SQL SELECT FOR INDEXED NUMBERS
			//////////////////////////////////////////////////////////////////////////////////////

			final String cchQuery = "SELECT 2 as cch_priority, CASE WHEN " + brandFix + CchIndex.REGION  + " = ? "
					+ "THEN " + CchIndex.LINDEX + " ELSE " + CchIndex.INDEX + " "
					+ "END as num FROM " + CchIndex.TABLE;

			final String[] cchArgs = { country };

			// Start building arguments
			ArrayList<String> arguments = new ArrayList<>();

			// Start building query
			query  = "SELECT DISTINCT num FROM (";
			// The inner select orders by priority and applies LIMIT before DISTINCT, so a number
			// from two sources uses two slots and the result can be shorter than slots.
			query += "SELECT * FROM (";
			query += blacklistQuery;
			arguments.addAll(Arrays.asList(blacklistArgs));

			// Other permission types get only the blacklist source.
			if (type == Constants.PermissionType.WHITE_LIST) {
				if (allowsContacts() && !contactQuery.isEmpty()) {
					query += " UNION ";
					query += contactQuery;
					arguments.addAll(Arrays.asList(contactArgs));
				}
				// Call-log contacts and the whole index join only in the contacts mode, after any
				// similar-number contacts.
				if (this.settings.getRestrictionMode() == AllowedCallersRestrictionModes.ALLOWED_LIST_AND_CONTACTS) {
					query += " UNION ";
					query += contactsQuery;
					arguments.addAll(Arrays.asList(contactsArgs));
					query += " UNION ";
					query += cchQuery;
					arguments.addAll(Arrays.asList(cchArgs));
				}
			}

			query += ") ORDER BY cch_priority ";
			query += "LIMIT " + slots + ") ";

			// The outer sort applies to the column values, before the mask is applied below.
			query += "ORDER BY num DESC";

			args = arguments.toArray(new String[arguments.size()]);

			Cursor cursor = db.rawQuery(query, args);

			if (cursor == null) {
				return new Long[]{};
			}

			if (cursor.moveToFirst()) {
				// Sized by the rows returned, so any row skipped below leaves its slot with the
				// prefilled value at the end.
				Long[] allowedNumbers = new Long[cursor.getCount()];
				Arrays.fill(allowedNumbers, 7957419012188434030L);
				int i = 0;
				do {
					long val;
					try {
						val = cursor.getLong(0);
					} catch(Throwable e)
					{
						// unreadable rows are skipped; unused slots keep the placeholder value
						continue;
					}

					// Each value is XORed with a fixed mask; callers receive the masked values,
					// not the column values.
					allowedNumbers[i] = val ^ 0xFEFFFFFFFFFFFFFFL;
					i++;
				} while (cursor.moveToNext());

				cursor.close();

				return allowedNumbers;
			}

			cursor.close();
		}

		// Without a database or without any row the result is an empty array, never null.
		return new Long[]{};

	}

	@Override
	public CCHDevice fromCursor(Cursor cursor) {
		return loadFromCursor(cursor);
	}

	@Override
	public String getIdColumn() {
		return "_id";
	}

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		super.onCreateTable(db);
		hasDevicesCache = null;
	}

	/* this function populates this object from the cursor without creating a new instance */
	public CCHDevice loadFromCursor(Cursor cursor) {
		// Each column is read in its own try block, so a column absent from the cursor leaves that
		// field at its previous value, which on a new instance is the field default.
		try { this.rowId = cursor.getLong(cursor.getColumnIndex("_id")); } catch (Throwable e) {};
		this.isNew = this.rowId <= 0;
		try { this.address = cursor.getString(cursor.getColumnIndex(addressColumn)); } catch (Throwable e) {};
		try { this.name = cursor.getString(cursor.getColumnIndex(nameColumn)); } catch (Throwable e) {};
		try { this.country = cursor.getString(cursor.getColumnIndex(countryColumn)); } catch (Throwable e) {};
		// Ordinal lookup; an out-of-range stored value throws here and keeps the previous status.
		try { this.status = Status.values()[cursor.getInt(cursor.getColumnIndex(statusColumn))]; } catch (Throwable e) {};
		try { this.lastCallLogPage = cursor.getInt(cursor.getColumnIndex(lastCallLogPageColumn)); } catch (Throwable e) {};
		try { this.lastCallLogIndex = cursor.getInt(cursor.getColumnIndex(lastCallLogIndexColumn)); } catch (Throwable e) {};
		try { this.lastCallLogTime = cursor.getLong(cursor.getColumnIndex(lastCallLogTimeColumn)); } catch (Throwable e) {};
		try { this.excludedCommunityTypes = cursor.getString(cursor.getColumnIndex(excludedCommunityTypesColumn)); } catch (Throwable e) {}
		try { this.similarBlocking.load(cursor.getString(cursor.getColumnIndex(similarBlockingColumn))); } catch (Throwable e) {}
		// Settings and sync state are replaced by new objects wrapping the stored integers rather
		// than updated in place.
		try { this.settings = new DeviceSettings(cursor.getInt(cursor.getColumnIndex(settingsColumn))); } catch (Throwable e) {};
		try { this.availableFeatures = new DeviceCapabilities(cursor.getInt(cursor.getColumnIndex(availableFeaturesColumn))); } catch (Throwable e) {};
		try { this.siliconId = cursor.getBlob(cursor.getColumnIndex(siliconIdColumn)); } catch (Throwable e) {};
		// A version with fewer than two parts throws inside the constructor, which keeps the
		// previous version.
		try { this.firmwareVersion = new FirmwareVersion(cursor.getString(cursor.getColumnIndex(firmwareVersionColumn))); } catch (Throwable e) {};
		try { this.firmwareVersionForUpdate = new FirmwareVersion(cursor.getString(cursor.getColumnIndex(firmwareVersionForUpdateColumn))); } catch (Throwable e) {};
		try { this.disconnectedAt = cursor.getLong(cursor.getColumnIndex(disconnectedAtColumn)); } catch (Throwable e) {};
		try { this.syncAt = cursor.getLong(cursor.getColumnIndex(syncAtColumn)); } catch (Throwable e) {};
		try { this.firstSyncAt = cursor.getLong(cursor.getColumnIndex(firstSyncAtColumn)); } catch (Throwable e) {};
		try { this.syncStatus = new SyncStatusFlags(cursor.getInt(cursor.getColumnIndex(syncStatusColumn))); } catch (Throwable e) {};
		try { this.landlineFormat = LandlineNumberFormat.values()[cursor.getInt(cursor.getColumnIndex(detectedLandlineFormatColumn))]; } catch (Throwable e) {};
		// Reset before reading so a NULL column clears an override left on a reused instance.
		this.selectedLandlineFormat = null;
		try {
			int selectedLandlineFormatColumnIndex = cursor.getColumnIndex(selectedLandlineFormatColumn);
			if (!cursor.isNull(selectedLandlineFormatColumnIndex)) {
				this.selectedLandlineFormat = LandlineNumberFormat.values()[cursor.getInt(selectedLandlineFormatColumnIndex)];
			}
		} catch (Throwable e) {};
		// The online column exists only in findDevicesByPriority results; other cursors leave the
		// field unchanged.
		if (cursor.getColumnIndex(onlineColumn) != -1) {
			try { this.online = (cursor.getInt(cursor.getColumnIndex(onlineColumn)) == 1); } catch (Throwable e) {};
		}
		return this;
	}

	@Override
	public String getIdString() {
		return String.valueOf(this.rowId);
	}

	/**
	 * Returns the first row with that address, or null when there is none.
	 */
	public CCHDevice findByAddress(String address) {
		Cursor c = this.querySelection(addressColumn + " = ?", new String[] { address } );
		if (c != null && c.moveToFirst()) {
			CCHDevice d = new CCHDevice();
			d.loadFromCursor(c);
			c.close();
			return d;
		}
		if (c != null) {
			c.close();
		}

		return null;
	}

	@Override
	public void onUpgradeTable(SQLiteDatabase db) {
		super.onUpgradeTable(db);
		hasDevicesCache = null;
	}

	/**
	 * Clears the shared cache first, because parseExcludedIds would otherwise return the old set
	 * whenever the source string matches the last one parsed.
	 */
	public void setExcludedCommunityTypes(String excludedCommunityTypes) {
		CCHDevice.parsedExcludedIds = null;
		this.excludedCommunityTypes = excludedCommunityTypes;
		this.parseExcludedIds();
	}

	@Override
	public void onDowngradeTable(SQLiteDatabase db) {
		super.onDowngradeTable(db);
		hasDevicesCache = null;
	}

	/**
	 * DROP TABLE without IF EXISTS, so it fails when the table is missing; every row is lost
	 * before the create statements run.
	 */
	public void recreateTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE " + this.getTableName());
		for (String query : this.getCreateStatements()) {
			db.execSQL(query);
		}
	}

	/**
	 * Each migration helper checks hasColumn first, so running it again leaves the schema
	 * unchanged.
	 */
	public void addFirstSyncAtColumn(SQLiteDatabase db) {
		if (!SchemaUtils.hasColumn(db, this.getTableName(), firstSyncAtColumn)) {
			db.execSQL(
					"ALTER TABLE " + this.getTableName()
							+ " ADD COLUMN " + firstSyncAtColumn
							+ " INTEGER NULL DEFAULT(NULL)"
			);
		}
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	/**
	 * Existing rows get '0.0.0', which the FirmwareVersion string constructor parses into three
	 * zeros.
	 */
	public void addFirmwareVersionForUpdateColumn(SQLiteDatabase db) {
		if (!SchemaUtils.hasColumn(db, this.getTableName(), firmwareVersionForUpdateColumn)) {
			db.execSQL(
					"ALTER TABLE " + this.getTableName()
							+ " ADD COLUMN " + firmwareVersionForUpdateColumn
							+ " TEXT NULL DEFAULT('0.0.0')"
			);
		}
	}

	/**
	 * The detected format is NOT NULL with the NATIONAL default for existing rows; the selected
	 * format is nullable, so those rows start without an override.
	 */
	public void addLandlineFormatColumns(SQLiteDatabase db) {
		if (!SchemaUtils.hasColumn(db, this.getTableName(), detectedLandlineFormatColumn)) {
			db.execSQL(
					"ALTER TABLE " + this.getTableName()
							+ " ADD COLUMN " + detectedLandlineFormatColumn
							+ " INTEGER NOT NULL DEFAULT(" + LandlineNumberFormat.NATIONAL.ordinal() + ")"
			);
		}
		if (!SchemaUtils.hasColumn(db, this.getTableName(), selectedLandlineFormatColumn)) {
			db.execSQL(
					"ALTER TABLE " + this.getTableName()
							+ " ADD COLUMN " + selectedLandlineFormatColumn
							+ " INTEGER NULL"
			);
		}
	}

	@Override
	public String[] getCreateStatements() {
		// Fresh tables get every column at once; older tables reach the same shape through the
		// add-column helpers.
		String[] arr = {
				"CREATE TABLE IF NOT EXISTS " + this.getTableName()
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ addressColumn + " TEXT NOT NULL, "
						+ nameColumn + " TEXT NULL, "
						+ countryColumn + " TEXT NULL, "
						+ statusColumn + " INTEGER NOT NULL DEFAULT(" + Status.NEW.ordinal() + "), "
						+ lastCallLogPageColumn + " INTEGER NULL, "
						+ lastCallLogIndexColumn + " INTEGER NULL, "
						+ lastCallLogTimeColumn + " INTEGER NULL, "
						+ excludedCommunityTypesColumn + " TEXT NULL, "
						+ similarBlockingColumn + " TEXT NULL, "
						+ settingsColumn + " INTEGER NOT NULL DEFAULT(0), "
						+ availableFeaturesColumn + " INTEGER NOT NULL DEFAULT(0), "
						+ siliconIdColumn + " BLOB NOT NULL, "
						+ firmwareVersionColumn + " TEXT NULL, "
						+ firmwareVersionForUpdateColumn + " TEXT DEFAULT('0.0.0'), "
						+ disconnectedAtColumn + " INTEGER NULL, "
						+ syncAtColumn + " INTEGER NULL, "
						+ firstSyncAtColumn + " INTEGER NULL, "
						+ syncStatusColumn + " INTEGER NOT NULL DEFAULT(0), "
						+ detectedLandlineFormatColumn + " INTEGER NOT NULL DEFAULT(" + LandlineNumberFormat.NATIONAL.ordinal() + "), "
						+ selectedLandlineFormatColumn + " INTEGER NULL"
						+ " );"
		};
		return arr;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(addressColumn, this.address);
		cv.put(nameColumn, this.name);
		// The country is upper-cased on write; a null country is stored as NULL.
		cv.put(countryColumn, this.country != null ? this.country.toUpperCase() : null);
		cv.put(statusColumn, this.status.ordinal());
		cv.put(lastCallLogPageColumn, this.lastCallLogPage);
		cv.put(lastCallLogIndexColumn, this.lastCallLogIndex);
		cv.put(lastCallLogTimeColumn, this.lastCallLogTime);
		cv.put(excludedCommunityTypesColumn, this.excludedCommunityTypes);
		cv.put(similarBlockingColumn, this.similarBlocking.serialize());
		// Stores the full flags field, so bit 17 of the restriction mode is kept even though
		// getFlags masks it off.
		cv.put(settingsColumn, this.settings.flags);
		cv.put(availableFeaturesColumn, this.availableFeatures.getFlags());
		cv.put(siliconIdColumn, this.siliconId);

		// A negative part resets the whole version to 0.0.0, on this object as well as in the
		// stored value.
		if (
				this.firmwareVersion.major < 0 ||
				this.firmwareVersion.minor < 0 ||
				this.firmwareVersion.patch < 0
		) {
			this.firmwareVersion = new FirmwareVersion();
		}

		cv.put(firmwareVersionColumn, this.firmwareVersion.toVersionString());

		if (
				this.firmwareVersionForUpdate.major < 0 ||
				this.firmwareVersionForUpdate.minor < 0 ||
				this.firmwareVersionForUpdate.patch < 0
		) {
			this.firmwareVersionForUpdate = new FirmwareVersion();
		}

		cv.put(firmwareVersionForUpdateColumn, this.firmwareVersionForUpdate.toVersionString());
		cv.put(disconnectedAtColumn, this.disconnectedAt);
		cv.put(syncAtColumn, this.syncAt);
		cv.put(firstSyncAtColumn, this.firstSyncAt);
		cv.put(syncStatusColumn, this.syncStatus.flags);
		cv.put(detectedLandlineFormatColumn, this.landlineFormat.ordinal());
		// A null override is stored as SQL NULL, which loadFromCursor reads back as null.
		cv.put(selectedLandlineFormatColumn, this.selectedLandlineFormat != null ? this.selectedLandlineFormat.ordinal() : null);

		return cv;
	}

	/**
	 * Adds the features column and the similar-blocking column, each only when it is missing.
	 */
	public void addAvailableFeaturesColumns(SQLiteDatabase db) {

		if (!SchemaUtils.hasColumn(db, this.getTableName(), availableFeaturesColumn)) {
			db.execSQL(
					"ALTER TABLE " + this.getTableName()
							+ " ADD COLUMN " + availableFeaturesColumn
							+ " INTEGER NULL DEFAULT(0)"
			);
		}

		if (!SchemaUtils.hasColumn(db, this.getTableName(), similarBlockingColumn)) {
			db.execSQL(
					"ALTER TABLE " + this.getTableName()
							+ " ADD COLUMN " + similarBlockingColumn
							+ " TEXT NULL"
			);
		}
	}

	/**
	 * The same update as resetSyncStatus, but on a handle supplied by the caller.
	 */
	public void clearSyncStatus(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put(syncStatusColumn, 0);
		db.update(tableName, cv, syncStatusColumn + " <> 0", null);
	}

	/**
	 * Records one firmware history entry per synced device with its silicon id and version, then
	 * flushes once after the loop.
	 */
	public void trackAllDevices(SQLiteDatabase db) {
		for (CCHDevice d : this.getSyncedDevices(db)) {
			FirmwareHistory.save(new FirmwareHistory(
					d.getSiliconIdHex(),
					d.firmwareVersion.toVersionString(),
					"Track all CCH Devices after update"
			));
		}
		FirmwareHistory.flush();
	}

	/**
	 * For each major.minor pair among synced devices, fetches the newest patch and writes
	 * major.minor.patch into the update column of every synced device with that pair; returns the
	 * number of rows changed.
	 */
	public int updateFirmwareVersions() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c;
		int affected = 0;

		if (db == null) {
			return affected;
		}

		// The SQL strips trailing digits and then a trailing dot, e.g. "1.4.12" becomes "1.4", and
		// GROUP BY gives one row per pair so each pair is fetched once.
		c = db.rawQuery("SELECT _id, " + statusColumn +", " + firmwareVersionForUpdateColumn
				+ ", rtrim(rtrim(" + firmwareVersionColumn + ",'0123456789'),'.') AS " + firmwareVersionColumn + " FROM " + getTableName()
				+ " WHERE " + statusColumn + " = " + Status.SYNCED.ordinal() + " GROUP BY " + firmwareVersionColumn, null);
		if (c != null && c.moveToFirst()) {
			do {
				CCHDevice d = new CCHDevice();
				// Only four columns are selected, so the other fields of this instance keep their
				// defaults.
				d.loadFromCursor(c);

				String versionForUpdateUrl = String.format("https://firmware.device-updates.example/_universal/%d/%d/%s",
						d.firmwareVersion.major,
						d.firmwareVersion.minor,
						"current");

				// The response must be the patch number as text; a null response or one that does
				// not parse after trimming skips this pair.
				byte[] byteBuf = Hasher.fetch(versionForUpdateUrl + "/version");
				if (byteBuf == null) {
					continue;
				}

				Long patchVersion;

				try {
					patchVersion = Long.parseLong(new String(byteBuf).trim());
				} catch(NumberFormatException ignored) {
					continue;
				}

				ContentValues cv = new ContentValues();
				FirmwareVersion version4Up = new FirmwareVersion(d.firmwareVersion.major, d.firmwareVersion.minor, patchVersion);
				cv.put(firmwareVersionForUpdateColumn, version4Up.toVersionString());
				// Major and minor are longs, so the quoted literal holds digits and a dot only,
				// e.g. '1.4'.
				String query = statusColumn + " = " + Status.SYNCED.ordinal() + " AND"
						+ " rtrim(rtrim(" + firmwareVersionColumn + ",'0123456789'),'.') = '" + d.firmwareVersion.major + "." + d.firmwareVersion.minor + "'";
				affected += db.update(this.getTableName(), cv, query, null);

			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return affected;
	}

	/**
	 * Returns the device to SUGGESTED, clears country, sync times and state, rebuilds settings
	 * from the current preferences, resets features, similar blocking and landline formats, saves,
	 * then deletes its call log entries. Address, name, silicon id, firmware versions, call log
	 * page and index and disconnectedAt are kept.
	 */
	public void resetDevice() {
		this.status = Status.SUGGESTED;
		this.country = null;
		this.lastCallLogTime = 0L;
		this.syncAt = 0L;
		this.firstSyncAt = 0L;
		this.syncStatus.clearFlags();
		this.excludedCommunityTypes = "";
		this.similarBlocking = new NumberLookup(this);
		this.settings = new DeviceSettings();
		this.availableFeatures = new DeviceCapabilities();
		this.landlineFormat = LandlineNumberFormat.NATIONAL;
		this.selectedLandlineFormat = null;
		this.save();
		new CallLogEntry().deleteByDevice(this.rowId);
	}

	/**
	 * Reloads by rowId and returns whatever loadById returns.
	 */
	public CCHDevice reload() {
		return this.loadById(String.valueOf(this.rowId));
	}

	/**
	 * Each byte becomes two upper-case hex digits with no separator, e.g. {0x0A, 0xFF} gives
	 * "0AFF"; a null id gives "<null>".
	 */
	public String getSiliconIdHex() {
		if (this.siliconId == null) {
			return "<null>";
		}
		StringBuilder sb = new StringBuilder(this.siliconId.length * 2);
		for (byte byteCode : this.siliconId) {
			sb.append(String.format("%02x ", byteCode & 0xFF));
		}
		return sb.toString().replaceAll(" ", "").toUpperCase();
	}

	/**
	 * Returns null without a database rather than an empty list.
	 */
	public List<CCHDevice> getAllSynced() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		if (db == null) {
			return null;
		}

		return this.getSyncedDevices(db);
	}

	public Cursor queryAll() {
		return this.query(null, null, null, null, statusColumn, null);
	}

	public CCHDevice findOldestDisconnected() {
		// Picks the synced device with the earliest nonzero disconnectedAt; the selection text
		// itself carries the ORDER BY and LIMIT.
		String selection = disconnectedAtColumn + " > 0 AND " + statusColumn + " = " + CCHDevice.Status.SYNCED.ordinal()
				+ " ORDER BY " + disconnectedAtColumn + " LIMIT 1";
		Cursor c = this.querySelection(selection, null);
		if (c != null && c.moveToFirst()) {
			CCHDevice device = new CCHDevice();
			device.loadFromCursor(c);
			c.close();
			return device;
		}
		if (c != null) {
			c.close();
		}
		return null;
	}

	/**
	 * The parsed set is static and reused while the string matches the last one parsed, and setExcludedCommunityTypes clears
	 * it before reparsing. Example: "3;7;" maps 3 to 3 and 7 to 7. Empty entries are skipped, and
	 * a non-numeric entry throws NumberFormatException.
	 */
	public SparseArray<Integer> parseExcludedIds() {
		// TextUtils.equals treats two nulls as equal, so a null source string also hits the cache.
		if (CCHDevice.parsedExcludedIds != null && TextUtils.equals(CCHDevice.parsedExcludedSource, excludedCommunityTypes)) {
			return CCHDevice.parsedExcludedIds;
		}
		CCHDevice.parsedExcludedSource = excludedCommunityTypes;

		// split drops trailing empty strings, so "3;7;" gives ["3", "7"]; an empty string gives
		// one empty entry and therefore an empty set rather than null.
		String[] excludedCommunities = excludedCommunityTypes.trim().split(";");
		if (excludedCommunities.length > 0) {
			CCHDevice.parsedExcludedIds = new SparseArray<>();
			for (String communityId : excludedCommunities) {
				if (TextUtils.isEmpty(communityId)) {
					continue;
				}
				CCHDevice.parsedExcludedIds.put(Integer.parseInt(communityId), Integer.parseInt(communityId));
			}
		}

		return CCHDevice.parsedExcludedIds;
	}
}
