package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.seltavio.cca.core.CallService;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's copy of the system SMS and MMS stores, and the sending of SMS. A refresh imports the
 * messages the log does not have yet; its start and end are posted as DATA_SYNC_BEGIN and
 * DATA_SYNC_FINISH with this class as sender.
 */
public class MessageStore {

	private static final Set<Constants.ContentType> syncing = Collections.synchronizedSet(EnumSet.noneOf(Constants.ContentType.class));

	private MessageStore() {
	}

	/** Whether messages of the kind are being imported now. */
	public static boolean isSyncing(Constants.ContentType type) {
		return syncing.contains(type);
	}

	/** Imports the new SMS and MMS of the system stores into the log, off the calling thread. */
	public static void refresh() {
		if (!syncing.isEmpty()) return;
		syncing.add(Constants.ContentType.SMS);
		syncing.add(Constants.ContentType.MMS);
		NotificationManager.post(NotificationManager.Event.DATA_SYNC_BEGIN, MessageStore.class, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					importSms(AppContext.getContext());
					syncing.remove(Constants.ContentType.SMS);
					importMms(AppContext.getContext());
				} catch (RuntimeException e) {
					LogHelper.logErrorWithTrace(MessageStore.class, "Message import failed", e);
				} finally {
					syncing.clear();
					NotificationManager.post(NotificationManager.Event.DATA_SYNC_FINISH, MessageStore.class, null);
				}
			}
		}, "MessageStore").start();
	}

	/** Ids of the messages of the kind that the log already has. */
	private static Set<Long> knownIds(Constants.ContentType type) {
		Set<Long> ids = new HashSet<>();
		Cursor cursor = new CallLogEntry().query(new String[]{CallLogEntry.MESSAGE_ID}, "(" + CallLogEntry.CONTENT_TYPES + " & ?) != 0",
				new String[]{String.valueOf(Constants.ContentType.toMask(EnumSet.of(type)))}, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) ids.add(cursor.getLong(0));
			cursor.close();
		}
		return ids;
	}

	static void importSms(Context context) {
		Set<Long> known = knownIds(Constants.ContentType.SMS);
		Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{Telephony.Sms._ID,
				Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.THREAD_ID,
				Telephony.Sms.READ}, null, null, Telephony.Sms.DATE + " ASC");
		if (c == null) return;
		try {
			while (c.moveToNext()) {
				if (known.contains(c.getLong(0))) continue;
				CallLogEntry entry = new CallLogEntry();
				entry.messageId = c.getLong(0);
				entry.number = AppContext.numberParser.parse(c.getString(1));
				setContact(entry);
				entry.body = c.getString(2);
				entry.date = c.getLong(3);
				entry.type = c.getInt(4) == Telephony.Sms.MESSAGE_TYPE_INBOX ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE;
				entry.threadId = c.getLong(5);
				entry.read = c.getInt(6) != 0;
				entry.seen = entry.read;
				entry.contentTypes = EnumSet.of(Constants.ContentType.SMS);
				entry.flags = entry.type == CallLog.Calls.INCOMING_TYPE ? CallLogEntry.FLAG_NEEDS_LOOKUP : 0;
				entry.save();
			}
		} finally {
			c.close();
		}
	}

	static void importMms(Context context) {
		Set<Long> known = knownIds(Constants.ContentType.MMS);
		Cursor c = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, new String[]{Telephony.Mms._ID,
				Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX, Telephony.Mms.THREAD_ID, Telephony.Mms.READ}, null, null, null);
		if (c == null) return;
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				if (known.contains(id)) continue;
				boolean incoming = c.getInt(2) == Telephony.Mms.MESSAGE_BOX_INBOX;
				CallLogEntry entry = new CallLogEntry();
				entry.messageId = id;
				entry.number = AppContext.numberParser.parse(readMmsAddress(context, id, incoming));
				setContact(entry);
				// MMS dates are in seconds.
				entry.date = c.getLong(1) * 1000L;
				entry.type = incoming ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE;
				entry.threadId = c.getLong(3);
				entry.read = c.getInt(4) != 0;
				entry.seen = entry.read;
				entry.contentTypes = EnumSet.of(Constants.ContentType.MMS);
				entry.flags = incoming ? CallLogEntry.FLAG_NEEDS_LOOKUP : 0;
				entry.save();
			}
		} finally {
			c.close();
		}
	}

	/** The number's contact, and the name a list shows for the number: its contact's, else the number itself. */
	private static void setContact(CallLogEntry entry) {
		if (CallService.withContact(entry).name == null) entry.name = entry.number.getFormatted();
	}

	/** The sender (137) of an incoming MMS, the recipient (151) of an outgoing one. */
	private static String readMmsAddress(Context context, long id, boolean incoming) {
		Cursor c = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"),
				new String[]{"address"}, "type = ?", new String[]{incoming ? "137" : "151"}, null);
		if (c == null) return "";
		try {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	/**
	 * Sends an SMS and keeps it in the log (and, as the default SMS app, in the system store).
	 * Returns the system thread of the message.
	 */
	public static long sendSms(TelephoneNumber number, long metaThreadId, long expectedThreadId, String body) {
		Context context = AppContext.getContext();
		CallLogEntry entry = new CallLogEntry();
		entry.number = number;
		entry.body = body;
		entry.date = System.currentTimeMillis();
		entry.type = CallLog.Calls.OUTGOING_TYPE;
		entry.contentTypes = EnumSet.of(Constants.ContentType.SMS);
		entry.metaThreadId = metaThreadId;
		entry.threadId = expectedThreadId;
		entry.read = true;
		entry.seen = true;
		entry.flags = 0;
		entry.reason = PhoneNumberFilter.Reason.NONE;
		try {
			SmsManager manager = context.getSystemService(SmsManager.class);
			if (manager == null) manager = SmsManager.getDefault();
			ArrayList<String> parts = manager.divideMessage(body == null ? "" : body);
			manager.sendMultipartTextMessage(number.toString(), null, parts, null, null);
			entry.status = CallLogEntry.STATUS_SENT;
		} catch (RuntimeException e) {
			LogHelper.logErrorWithTrace(MessageStore.class, "Unable to send SMS", e);
			entry.status = CallLogEntry.STATUS_RETRY;
		}
		if (AppContext.isDefaultSmsApp()) {
			SmsDatabase.insertSms(context, entry);
		}
		entry.save();
		return entry.threadId;
	}
}
