/*
 * Stores call-log entries as SMS rows in the system provider and updates the type column of
 * existing messages.
 */
package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import java.util.Arrays;

public class SmsDatabase extends MessageDatabase {
	public static CallLogEntry insertSms(Context context, CallLogEntry cle) {
		ContentValues values = new ContentValues();
		values.put("address", cle.number.toString());
		values.put("body", cle.body);
		values.put("read", 1);
		values.put("type", (cle.type == CallLog.Calls.INCOMING_TYPE ? 1 : 2));

		// The thread id comes from a one-entry list, and the row goes to the inbox uri for
		// incoming entries, otherwise the sent uri.
		cle.threadId = getThreadId(context, Arrays.asList(new CallLogEntry[]{cle}));
		values.put("thread_id", cle.threadId);

		Uri thread = context.getContentResolver().insert(cle.type == CallLog.Calls.INCOMING_TYPE ? SmsUris.INBOX : SmsUris.SENT, values);
		// messageId is set only when the insert returned a uri; the same entry object is returned.
		if (thread != null)
			cle.messageId = ContentUris.parseId(thread);

		return cle;
	}

	public static void updateTypeById(Context context, long msgId, int type) {
		// Non-positive ids and negative types are ignored.
		if (msgId <= 0 || type < 0)
			return;
		// The id is appended under the inbox uri, and the update uses no selection, so it touches
		// only the rows that uri addresses.
		Uri uri = Uri.withAppendedPath(SmsUris.INBOX, String.valueOf(msgId));
		updateType(context, uri, type);
	}

	public static void updateType(Context context, Uri msgUri, int type) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		context.getContentResolver().update(msgUri, values, null, null);
	}
}
