package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import java.util.EnumSet;

/**
 * One row of the app's log of calls, SMS and MMS: who, when, what (call type or message box),
 * whether it was blocked and why, the message text, its thread, and its state (read, seen, send
 * status, server lookup). Calls reported by a Call Control Home device carry the device's id.
 */
public class CallLogEntry extends TableRecord<CallLogEntry> {

	public static final String TABLE = toIdentifier("call_log");
	public static final String ID = "_id";
	public static final String NUMBER = toIdentifier("number");
	public static final String COUNTRY = toIdentifier("country");
	public static final String NAME = toIdentifier("name");
	public static final String DATE = toIdentifier("date");
	public static final String DURATION = toIdentifier("duration");
	public static final String TYPE = toIdentifier("type");
	public static final String CONTENT_TYPES = toIdentifier("content_types");
	public static final String BLOCKED = toIdentifier("blocked");
	public static final String REASON = toIdentifier("reason");
	public static final String REASON_ID = toIdentifier("reason_id");
	public static final String SPAM_LEVEL = toIdentifier("spam_level");
	public static final String BODY = toIdentifier("body");
	public static final String THREAD_ID = toIdentifier("thread_id");
	public static final String META_THREAD_ID = toIdentifier("meta_thread_id");
	public static final String MESSAGE_ID = toIdentifier("message_id");
	public static final String STATUS = toIdentifier("status");
	public static final String CONTACT_ID = toIdentifier("contact_id");
	public static final String PHONE_TYPE = toIdentifier("phone_type");
	public static final String CCH_ID = toIdentifier("cch_id");
	public static final String READ = toIdentifier("read");
	public static final String SEEN = toIdentifier("seen");
	public static final String FLAGS = toIdentifier("flags");
	public static final String NOTE = toIdentifier("note");
	public static final String RECIPIENTS = toIdentifier("recipients");
	public static final String MULTI_RECIPIENT_ID = toIdentifier("multi_recipient_id");
	public static final String SUBSCRIPTION_ID = toIdentifier("subscription_id");
	/** Column of grouped queries: rows of the group. */
	public static final String COUNT = "count";

	/** Set on new rows: the number has not been looked up on the server yet. */
	public static final int FLAG_NEEDS_LOOKUP = 1;

	/** Send status of an outgoing message. */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_QUEUED = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_DELIVERED = 4;
	/** A message to send again (left unsent by an earlier run). */
	public static final int STATUS_RETRY = 5;

	public long id;
	public TelephoneNumber number;
	public String name;
	/** Time of the call or message in ms. */
	public long date;
	/** Call duration in s. */
	public long duration;
	/** CallLog.Calls type of a call (incoming, outgoing, missed...), or the message's direction in the same values. */
	public int type = CallLog.Calls.INCOMING_TYPE;
	public EnumSet<Constants.ContentType> contentTypes = EnumSet.of(Constants.ContentType.CALL);
	public boolean blocked;
	public PhoneNumberFilter.Reason reason = PhoneNumberFilter.Reason.NONE;
	/** Community caller type (BlockReason id) behind the block, if any. */
	public Integer reasonId;
	public int spamLevel;
	public String body;
	public long threadId;
	public long metaThreadId;
	/** Id of the message in the system SMS/MMS store. */
	public long messageId;
	public int status = STATUS_NONE;
	public Long contactId;
	/** ContactsContract phone type of the number in the contact. */
	public int phoneType;
	/** Row id of the Call Control Home device that reported the call. */
	public Long cchId;
	public boolean read;
	public boolean seen;
	public int flags = FLAG_NEEDS_LOOKUP;
	public String note;
	/** The other recipients of a group message, joined by ','. */
	public String recipients;
	public long multiRecipientId;
	public int subscriptionId = -1;
	/** Rows a grouped query folded into this one. */
	public int count = 1;

	/**
	 * Fills a new entry for a call that a Call Control Home device reported. A silent call was
	 * not heard by the user, so it counts as read.
	 */
	public CallLogEntry init(long deviceId, TelephoneNumber number, long time, PhoneNumberFilter.Reason reason, boolean silent, boolean fromBLE) {
		this.cchId = deviceId;
		this.number = number;
		this.date = time;
		this.reason = reason == null ? PhoneNumberFilter.Reason.NONE : reason;
		this.blocked = this.reason.isBlocking();
		this.type = this.blocked ? CallLog.Calls.BLOCKED_TYPE : CallLog.Calls.INCOMING_TYPE;
		this.contentTypes = EnumSet.of(Constants.ContentType.CALL);
		this.read = silent;
		this.seen = silent;
		// Calls read from the device over BLE were already looked up by the device's lists.
		this.flags = fromBLE ? 0 : FLAG_NEEDS_LOOKUP;
		return this;
	}

	/** The kind of this entry: SMS before MMS before call, as for lookups. */
	public Constants.ContentType getContentType() {
		if (contentTypes.contains(Constants.ContentType.SMS)) return Constants.ContentType.SMS;
		if (contentTypes.contains(Constants.ContentType.MMS)) return Constants.ContentType.MMS;
		return Constants.ContentType.CALL;
	}

	public boolean isSpam() {
		return spamLevel > 0;
	}

	public void setSpamLevel(int spamLevel) {
		this.spamLevel = spamLevel;
		this.flags &= ~FLAG_NEEDS_LOOKUP;
	}

	public boolean needsLookup() {
		return (flags & FLAG_NEEDS_LOOKUP) != 0;
	}

	/** Already dealt with by the filter when it came in (blocked), so a lookup verdict changes nothing. */
	public boolean isProcessed() {
		return blocked;
	}

	/** Not sent for a lookup: withheld and unknown callers, and outgoing calls. */
	public boolean isIgnored() {
		return number == null || !number.isKnown() || type == CallLog.Calls.OUTGOING_TYPE;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isSeen() {
		return seen;
	}

	public boolean hasContact() {
		return contactId != null && contactId > 0;
	}

	/** The line type of the number is shown for contacts and for numbers with a known line type. */
	public boolean isPhoneTypeShown() {
		return hasContact() || phoneType > 0;
	}

	/** The contact's photo, null without a contact. */
	public Uri getPhotoUri() {
		if (!hasContact()) return null;
		Uri contact = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		return Uri.withAppendedPath(contact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/** Rows waiting for a server lookup. */
	public Cursor query() {
		return querySelection("(" + FLAGS + " & " + FLAG_NEEDS_LOOKUP + ") != 0", null);
	}

	/** Every row, newest first. */
	public Cursor queryAll() {
		return query(null, null, null, null, DATE + " DESC", null);
	}

	/** Calls of the log as {@link #query(Integer, boolean, boolean, boolean, String)} gives them, from all sources. */
	public Cursor query(Integer type, boolean withoutBlocked, boolean grouped, boolean onlyBlocked) {
		return query(type, withoutBlocked, grouped, onlyBlocked, "*");
	}

	/**
	 * Calls of the log, newest first: of one call type (null: any), without or only the blocked
	 * ones, from the phone (device null), from any source ("*") or from one Call Control Home
	 * device (its row id). Grouped, each number gives one row, its latest call, with the number of
	 * its calls in {@link #COUNT}.
	 */
	public Cursor query(Integer type, boolean withoutBlocked, boolean grouped, boolean onlyBlocked, String device) {
		java.util.List<String> where = new java.util.ArrayList<>();
		java.util.List<String> args = new java.util.ArrayList<>();
		where.add(contentSelection(false));
		if (type != null) {
			where.add(TYPE + " = ?");
			args.add(String.valueOf(type));
		}
		if (withoutBlocked) where.add(BLOCKED + " = 0");
		if (onlyBlocked) where.add(BLOCKED + " != 0");
		if (device == null) {
			where.add(CCH_ID + " IS NULL");
		} else if (!device.equals("*")) {
			where.add(CCH_ID + " = ?");
			args.add(device);
		}
		String selection = TextUtils.join(" AND ", where);
		String[] selectionArgs = args.toArray(new String[0]);
		if (!grouped) return query(null, selection, selectionArgs, null, DATE + " DESC", null);
		android.database.sqlite.SQLiteDatabase db = getReadableDatabase();
		if (db == null) return null;
		return db.rawQuery(groupedQuery(selection), selectionArgs);
	}

	/** The rows of messages (true) or of calls (false), newest first. */
	public Cursor queryAll(boolean messages) {
		return query(null, contentSelection(messages), null, null, DATE + " DESC", null);
	}

	/** Rows of messages or calls whose number or name contains the text. */
	public Cursor search(boolean messages, String text) {
		String like = "%" + text + "%";
		return query(null, contentSelection(messages) + " AND (" + NUMBER + " LIKE ? OR " + NAME + " LIKE ?)",
				new String[]{like, like}, null, DATE + " DESC", null);
	}

	/**
	 * The latest row of each number among messages (true) or calls (false), newest first, with
	 * the number of rows of that number in {@link #COUNT}.
	 */
	public Cursor queryRecent(boolean messages) {
		android.database.sqlite.SQLiteDatabase db = getReadableDatabase();
		if (db == null) return null;
		return db.rawQuery(groupedQuery(contentSelection(messages)), null);
	}

	/** The blocked (or the let-through) messages of a system thread, oldest first. */
	public Cursor queryByThread(long threadId, boolean blocked) {
		return query(null, THREAD_ID + " = ? AND " + BLOCKED + " = ?",
				new String[]{String.valueOf(threadId), blocked ? "1" : "0"}, null, DATE + " ASC", null);
	}

	/** The blocked (or the let-through) messages of a meta thread (one send to several recipients), oldest first. */
	public Cursor queryByMetaThread(long metaThreadId, boolean blocked) {
		return query(null, META_THREAD_ID + " = ? AND " + BLOCKED + " = ?",
				new String[]{String.valueOf(metaThreadId), blocked ? "1" : "0"}, null, DATE + " ASC", null);
	}

	/** The blocked (or the let-through) messages of a number, oldest first. */
	public Cursor queryMessages(TelephoneNumber number, boolean blocked) {
		return query(null, contentSelection(true) + " AND " + NUMBER + " = ? AND " + BLOCKED + " = ?",
				new String[]{number.toString(), blocked ? "1" : "0"}, null, DATE + " ASC", null);
	}

	/** The messages of a meta thread sent from one SIM subscription. */
	public Cursor queryGroup(long metaThreadId, int subscriptionId) {
		return query(null, META_THREAD_ID + " = ? AND " + SUBSCRIPTION_ID + " = ?",
				new String[]{String.valueOf(metaThreadId), String.valueOf(subscriptionId)}, null, DATE + " ASC", null);
	}

	/** The messages list: one row per number, the let-through (first flag) or the blocked ones (second flag). */
	public Cursor queryList(boolean letThrough, boolean blocked) {
		String selection = contentSelection(true);
		if (letThrough && !blocked) selection += " AND " + BLOCKED + " = 0";
		if (blocked && !letThrough) selection += " AND " + BLOCKED + " != 0";
		android.database.sqlite.SQLiteDatabase db = getReadableDatabase();
		return db == null ? null : db.rawQuery(groupedQuery(selection), null);
	}

	/** The entries of this entry's number of the same kind (calls or messages), newest first. */
	public Cursor queryEntries() {
		boolean messages = getContentType() != Constants.ContentType.CALL;
		return query(null, contentSelection(messages) + " AND " + NUMBER + " = ?",
				new String[]{number == null ? "" : number.toString()}, null, DATE + " DESC", null);
	}

	/** The blocked (or the let-through) calls of a contact, newest first. */
	public Cursor queryByPerson(Long contactId, boolean blocked) {
		return query(null, contentSelection(false) + " AND " + CONTACT_ID + " = ? AND " + BLOCKED + " = ?",
				new String[]{String.valueOf(contactId), blocked ? "1" : "0"}, null, DATE + " DESC", null);
	}

	/** One row for each number a contact called from, its latest call first. */
	public Cursor queryPersonNumbers(Long contactId) {
		android.database.sqlite.SQLiteDatabase db = getReadableDatabase();
		return db == null ? null : db.rawQuery(groupedQuery(contentSelection(false) + " AND " + CONTACT_ID + " = ?"),
				new String[]{String.valueOf(contactId)});
	}

	/** Whether one of the rows with the ids is of the kind. */
	public boolean containsCalls(Constants.ContentType type, Long[] ids) {
		if (ids == null || ids.length == 0) return false;
		String[] args = new String[ids.length + 1];
		args[0] = String.valueOf(Constants.ContentType.toMask(EnumSet.of(type)));
		for (int i = 0; i < ids.length; i++) args[i + 1] = String.valueOf(ids[i]);
		return count("(" + CONTENT_TYPES + " & ?) != 0 AND " + ID + " IN (" + placeholders(ids.length) + ")", args) > 0;
	}

	/** The latest system thread of a meta thread's messages, 0 when it has none. */
	public long latestId(long metaThreadId) {
		Cursor cursor = query(new String[]{"MAX(" + THREAD_ID + ")"}, META_THREAD_ID + " = ?",
				new String[]{String.valueOf(metaThreadId)}, null, null, null);
		if (cursor == null) return 0;
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** The message needs no more action: its send status is cleared and it counts as read. */
	public void markHandled() {
		status = STATUS_NONE;
		read = true;
		seen = true;
		save();
	}

	/** Sets the kind (SMS or MMS) of the messages with the given ids in the system store. */
	public void setTransport(Constants.ContentType type, Long[] messageIds) {
		java.util.List<String> ids = new java.util.ArrayList<>();
		for (Long messageId : messageIds) {
			if (messageId != null) ids.add(String.valueOf(messageId));
		}
		if (ids.isEmpty()) return;
		ContentValues values = new ContentValues();
		values.put(CONTENT_TYPES, Constants.ContentType.toMask(EnumSet.of(type)));
		update(values, MESSAGE_ID + " IN (" + placeholders(ids.size()) + ")", ids.toArray(new String[0]));
	}

	/**
	 * One row per number, newest first: with MAX() as the only min/max aggregate, SQLite takes the
	 * other columns from the number's latest row.
	 */
	private static String groupedQuery(String selection) {
		return "SELECT *, MAX(" + DATE + "), COUNT(*) AS " + COUNT + " FROM " + TABLE + " WHERE " + selection
				+ " GROUP BY " + NUMBER + " ORDER BY " + DATE + " DESC";
	}

	private static String contentSelection(boolean messages) {
		int call = Constants.ContentType.toMask(EnumSet.of(Constants.ContentType.CALL));
		return "(" + CONTENT_TYPES + " & " + call + ") " + (messages ? "= 0" : "!= 0");
	}

	/** Sets the lookup flags of every row of the numbers. */
	public void updateFlags(int flags, String[] numbers) {
		if (numbers == null || numbers.length == 0) return;
		ContentValues values = new ContentValues();
		values.put(FLAGS, flags);
		update(values, NUMBER + " IN (" + placeholders(numbers.length) + ")", numbers);
	}

	public void deleteByDevice(long deviceId) {
		delete(CCH_ID + " = ?", new String[]{String.valueOf(deviceId)});
	}

	public void deleteByIds(Long[] ids) {
		if (ids == null || ids.length == 0) return;
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) args[i] = String.valueOf(ids[i]);
		delete(ID + " IN (" + placeholders(ids.length) + ")", args);
	}

	/** Deletes the calls of the log that were not blocked. */
	public void clearRecent() {
		delete(contentSelection(false) + " AND " + BLOCKED + " = 0", null);
	}

	/** Deletes the blocked calls. */
	public void clearBlocked() {
		delete(contentSelection(false) + " AND " + BLOCKED + " != 0", null);
	}

	/** Deletes the missed calls that were not blocked. */
	public void clearMissed() {
		delete(contentSelection(false) + " AND " + BLOCKED + " = 0 AND " + TYPE + " = " + CallLog.Calls.MISSED_TYPE, null);
	}

	/** Deletes the messages of the log. */
	public void deleteAll() {
		delete(contentSelection(true), null);
	}

	/** Deletes the blocked messages. */
	public void deleteBlocked() {
		delete(contentSelection(true) + " AND " + BLOCKED + " != 0", null);
	}

	/** Deletes the rows of the messages with these ids in the system store. */
	public void deleteLocal(Long[] messageIds) {
		if (messageIds == null || messageIds.length == 0) return;
		String[] args = new String[messageIds.length];
		for (int i = 0; i < messageIds.length; i++) args[i] = String.valueOf(messageIds[i]);
		delete(MESSAGE_ID + " IN (" + placeholders(messageIds.length) + ")", args);
	}

	/**
	 * Deletes the calls (system call log) or messages (SMS or MMS store) with these ids from the
	 * phone's store; false when the store refuses (the app may not write it).
	 */
	public boolean deleteFromProvider(Constants.ContentType type, Long[] ids) {
		if (ids == null || ids.length == 0) return false;
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) args[i] = String.valueOf(ids[i]);
		Uri uri = type == Constants.ContentType.CALL ? CallLog.Calls.CONTENT_URI
				: type == Constants.ContentType.SMS ? AppContext.SmsTable.CONTENT_URI : AppContext.MmsTable.CONTENT_URI;
		try {
			return AppContext.getContext().getContentResolver().delete(uri, "_id IN (" + placeholders(ids.length) + ")", args) > 0;
		} catch (RuntimeException e) {
			LogHelper.logWarning(this, "Unable to delete from " + uri + ": " + e.getMessage());
			return false;
		}
	}

	/** Marks the calls of the CallLog.Calls type as seen. */
	public void markSeenByType(int type) {
		ContentValues values = new ContentValues();
		values.put(SEEN, 1);
		update(values, contentSelection(false) + " AND " + TYPE + " = " + type, null);
	}

	public void markAllAsRead() {
		markReadWhere(null);
	}

	public void markBlockedAsRead() {
		markReadWhere(BLOCKED + " != 0");
	}

	/** Marks this entry as read and seen. */
	public void markRead() {
		read = true;
		seen = true;
		save();
	}

	private void markReadWhere(String selection) {
		ContentValues values = new ContentValues();
		values.put(READ, 1);
		values.put(SEEN, 1);
		update(values, selection, null);
	}

	/** Changes the columns of the rows that match. */
	public void update(ContentValues values, String selection, String[] args) {
		android.database.sqlite.SQLiteDatabase db = getWritableDatabase();
		if (db == null) return;
		if (db.update(TABLE, values, selection, args) > 0) notifyChanged();
	}

	private static String placeholders(int count) {
		return TextUtils.join(",", java.util.Collections.nCopies(count, "?"));
	}

	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String getIdColumn() {
		return ID;
	}

	@Override
	public String getIdString() {
		return String.valueOf(id);
	}

	@Override
	public void setRowId(long rowId) {
		id = rowId;
	}

	@Override
	public String[] getCreateStatements() {
		return new String[]{"CREATE TABLE IF NOT EXISTS " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NUMBER + " TEXT NULL, "
				+ COUNTRY + " TEXT NULL, "
				+ NAME + " TEXT NULL, "
				+ DATE + " INTEGER NOT NULL DEFAULT(0), "
				+ DURATION + " INTEGER NOT NULL DEFAULT(0), "
				+ TYPE + " INTEGER NOT NULL DEFAULT(0), "
				+ CONTENT_TYPES + " INTEGER NOT NULL DEFAULT(1), "
				+ BLOCKED + " INTEGER NOT NULL DEFAULT(0), "
				+ REASON + " INTEGER NOT NULL DEFAULT(0), "
				+ REASON_ID + " INTEGER NULL, "
				+ SPAM_LEVEL + " INTEGER NOT NULL DEFAULT(0), "
				+ BODY + " TEXT NULL, "
				+ THREAD_ID + " INTEGER NOT NULL DEFAULT(0), "
				+ META_THREAD_ID + " INTEGER NOT NULL DEFAULT(0), "
				+ MESSAGE_ID + " INTEGER NOT NULL DEFAULT(0), "
				+ STATUS + " INTEGER NOT NULL DEFAULT(0), "
				+ CONTACT_ID + " INTEGER NULL, "
				+ PHONE_TYPE + " INTEGER NOT NULL DEFAULT(0), "
				+ CCH_ID + " INTEGER NULL, "
				+ READ + " INTEGER NOT NULL DEFAULT(0), "
				+ SEEN + " INTEGER NOT NULL DEFAULT(0), "
				+ FLAGS + " INTEGER NOT NULL DEFAULT(0), "
				+ NOTE + " TEXT NULL, "
				+ RECIPIENTS + " TEXT NULL, "
				+ MULTI_RECIPIENT_ID + " INTEGER NOT NULL DEFAULT(0), "
				+ SUBSCRIPTION_ID + " INTEGER NOT NULL DEFAULT(-1));",
				"CREATE INDEX IF NOT EXISTS " + TABLE + "_" + NUMBER + " ON " + TABLE + " (" + NUMBER + ");"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(NUMBER, number == null ? null : number.toString());
		cv.put(COUNTRY, number == null ? null : number.getRegion());
		cv.put(NAME, name);
		cv.put(DATE, date);
		cv.put(DURATION, duration);
		cv.put(TYPE, type);
		cv.put(CONTENT_TYPES, Constants.ContentType.toMask(contentTypes));
		cv.put(BLOCKED, blocked ? 1 : 0);
		cv.put(REASON, reason.ordinal());
		cv.put(REASON_ID, reasonId);
		cv.put(SPAM_LEVEL, spamLevel);
		cv.put(BODY, body);
		cv.put(THREAD_ID, threadId);
		cv.put(META_THREAD_ID, metaThreadId);
		cv.put(MESSAGE_ID, messageId);
		cv.put(STATUS, status);
		cv.put(CONTACT_ID, contactId);
		cv.put(PHONE_TYPE, phoneType);
		cv.put(CCH_ID, cchId);
		cv.put(READ, read ? 1 : 0);
		cv.put(SEEN, seen ? 1 : 0);
		cv.put(FLAGS, flags);
		cv.put(NOTE, note);
		cv.put(RECIPIENTS, recipients);
		cv.put(MULTI_RECIPIENT_ID, multiRecipientId);
		cv.put(SUBSCRIPTION_ID, subscriptionId);
		return cv;
	}

	@Override
	public CallLogEntry fromCursor(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		String stored = c.getString(c.getColumnIndexOrThrow(NUMBER));
		number = stored == null ? null : new TelephoneNumber(stored, c.getString(c.getColumnIndexOrThrow(COUNTRY)));
		name = c.getString(c.getColumnIndexOrThrow(NAME));
		date = c.getLong(c.getColumnIndexOrThrow(DATE));
		duration = c.getLong(c.getColumnIndexOrThrow(DURATION));
		type = c.getInt(c.getColumnIndexOrThrow(TYPE));
		contentTypes = Constants.ContentType.fromMask(c.getInt(c.getColumnIndexOrThrow(CONTENT_TYPES)));
		blocked = c.getInt(c.getColumnIndexOrThrow(BLOCKED)) != 0;
		int reasonOrdinal = c.getInt(c.getColumnIndexOrThrow(REASON));
		PhoneNumberFilter.Reason[] reasons = PhoneNumberFilter.Reason.values();
		reason = reasonOrdinal >= 0 && reasonOrdinal < reasons.length ? reasons[reasonOrdinal] : PhoneNumberFilter.Reason.NONE;
		int reasonIdIndex = c.getColumnIndexOrThrow(REASON_ID);
		reasonId = c.isNull(reasonIdIndex) ? null : c.getInt(reasonIdIndex);
		spamLevel = c.getInt(c.getColumnIndexOrThrow(SPAM_LEVEL));
		body = c.getString(c.getColumnIndexOrThrow(BODY));
		threadId = c.getLong(c.getColumnIndexOrThrow(THREAD_ID));
		metaThreadId = c.getLong(c.getColumnIndexOrThrow(META_THREAD_ID));
		messageId = c.getLong(c.getColumnIndexOrThrow(MESSAGE_ID));
		status = c.getInt(c.getColumnIndexOrThrow(STATUS));
		int contactIndex = c.getColumnIndexOrThrow(CONTACT_ID);
		contactId = c.isNull(contactIndex) ? null : c.getLong(contactIndex);
		phoneType = c.getInt(c.getColumnIndexOrThrow(PHONE_TYPE));
		int cchIndex = c.getColumnIndexOrThrow(CCH_ID);
		cchId = c.isNull(cchIndex) ? null : c.getLong(cchIndex);
		read = c.getInt(c.getColumnIndexOrThrow(READ)) != 0;
		seen = c.getInt(c.getColumnIndexOrThrow(SEEN)) != 0;
		flags = c.getInt(c.getColumnIndexOrThrow(FLAGS));
		note = c.getString(c.getColumnIndexOrThrow(NOTE));
		recipients = c.getString(c.getColumnIndexOrThrow(RECIPIENTS));
		multiRecipientId = c.getLong(c.getColumnIndexOrThrow(MULTI_RECIPIENT_ID));
		subscriptionId = c.getInt(c.getColumnIndexOrThrow(SUBSCRIPTION_ID));
		int countIndex = c.getColumnIndex(COUNT);
		count = countIndex >= 0 ? c.getInt(countIndex) : 1;
		return this;
	}
}
