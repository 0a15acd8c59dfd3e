/*
 * Writes an outgoing or incoming MMS into the system MMS provider and links it back to call-log
 * entries. insertMessage creates the message row, then uses the new row's id as the mid under
 * which it inserts every part and one address row per entry. Finally it stores the thread and
 * message ids on each CallLogEntry and saves it.
 */
package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.seltavio.cca.core.data.table.MessagePart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class MmsDatabase extends MessageDatabase {
	private static Uri insertPart(Context context, String mid, MessagePart part) throws IOException {
		ContentValues v = new ContentValues();
		v.put("mid", mid);
		v.put("ct", part.contentType);
		v.put("name", part.name);
		v.put("cl", part.name);
		v.put("cid", "<" + part.name + ">");
		// Text and SMIL parts are stored inline in the text column, decoded from the part's bytes
		// with the platform default charset.
		if (part.isText() || part.isSmil()) {
			v.put("chset", 106);
			v.put("text", new String(part.data));
		}
		if (part.isSmil()) {
			v.put("seq", -1);
		}

		Uri partUri = Uri.parse("content://mms/" + mid + "/" + "part");
		Uri res = context.getContentResolver().insert(partUri, v);
		LogHelper.logDebug("MmsDatabase", "[DATABASE] Part uri is " + res.toString() + "[" + part.contentType + "]");

		if (part.isText() || part.isSmil()) {
			return res;
		}

		// Binary parts are streamed into the part's content uri
		OutputStream os = context.getContentResolver().openOutputStream(res);
		ByteArrayInputStream bis = new ByteArrayInputStream(part.data);
		byte[] buffer = new byte[256];
		try {
			for (int len = 0; (len = bis.read(buffer)) != -1;) {
				os.write(buffer, 0, len);
			}
		} finally {
			os.close();
		}
		bis.close();
		return res;
	}

	private static Uri insertAddress(Context context, String mid, CallLogEntry cle) {
		ContentValues v = new ContentValues();
		v.put("address", cle.number.toString());
		v.put("charset", 106);
		// The address type code depends only on whether the entry is incoming.
		v.put("type", cle.type == CallLog.Calls.INCOMING_TYPE ? 137 : 151);

		Uri addrUri = Uri.parse("content://mms/" + mid + "/addr");
		Uri res = context.getContentResolver().insert(addrUri, v);
		LogHelper.logDebug("MmsDatabase", "[DATABASE] Addr uri is " + res.toString());
		return res;
	}

	/**
	 * Does nothing for a null or empty list. Any exception is logged and swallowed, so rows
	 * inserted before the failure remain.
	 */
	public static void insertMessage(Context context, List<CallLogEntry> clist, String subject, List<MessagePart> parts) {
		try {
			if (clist == null || clist.size() == 0) {
				return;
			}

			long threadId = getThreadId(context, clist);
			LogHelper.logDebug("MmsDatabase", "[DATABASE] Thread ID is " + threadId);

			long timeMillis = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put("thread_id", threadId);
			// The date column is stored in seconds, while sequence_time and tr_id use the full
			// millisecond value.
			values.put("date", timeMillis / 1000);
			// The message box is decided by the first entry's call type alone and applies to the
			// whole message.
			values.put("msg_box", clist.get(0).type == CallLog.Calls.INCOMING_TYPE ? 1 : 2);
			values.put("read", 1);
			values.put("sub", subject);
			values.put("ct_t", "application/vnd.wap.multipart.related");
			values.put("exp", 604800);
			values.put("m_cls", "personal");
			values.put("m_type", 128);
			values.put("v", 18);
			values.put("pri", 129);
			values.put("rr", 129);
			values.put("tr_id", "T" + Long.toHexString(timeMillis));
			values.put("d_rpt", 129);
			values.put("resp_st", 128);

			// Probes the provider's columns so that sequence_time is only written where the
			// provider has that column.
			Cursor c = context.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null);
			if (c.getColumnIndex("sequence_time") != -1) {
				values.put("sequence_time", timeMillis);
			}
			c.close();

			Uri thread = context.getContentResolver().insert(Uri.parse("content://mms"), values);
			// The last path segment of the inserted uri is the message id used to build the part
			// and address uris.
			String mid = thread.getLastPathSegment().trim();
			LogHelper.logDebug("MmsDatabase", "[DATABASE] Message saved as " + thread);

			for (MessagePart part : parts) {
				insertPart(context, mid, part);
			}

			for (CallLogEntry cle : clist) {
				insertAddress(context, mid, cle);
			}

			for (CallLogEntry cle : clist) {
				cle.threadId = threadId;
				cle.messageId = ContentUris.parseId(thread);
				cle.save();
			}
		}
		catch (Exception ex) {
			LogHelper.logErrorWithTrace("MmsDatabase", "Unable to insert MMS", ex);
		}
	}
}
