package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.zentatix.android.everycallcontrol.R;

/**
 * Messages of a thread, oldest first: received ones on the left, sent ones on the right with their
 * sending state.
 */
public class MessageAdapter extends CursorAdapter {

	public MessageAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.screens_message_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		CallLogEntry message = new CallLogEntry().fromCursor(cursor);
		boolean sent = message.type == CallLog.Calls.OUTGOING_TYPE;
		((LinearLayout) view).setGravity(sent ? Gravity.END : Gravity.START);
		((TextView) view.findViewById(R.id.screens_message_body)).setText(message.body);
		String time = DateUtils.formatDateTime(context, message.date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		int status = sent ? getStatusRes(message.status) : 0;
		((TextView) view.findViewById(R.id.screens_message_info)).setText(status == 0 ? time : time + " · " + context.getString(status));
	}

	/**
	 * The text of a sent message's state; 0 for a message simply sent.
	 */
	public static int getStatusRes(int status) {
		switch (status) {
			case CallLogEntry.STATUS_QUEUED:
				return R.string.message_status_sending;
			case CallLogEntry.STATUS_FAILED:
			case CallLogEntry.STATUS_RETRY:
				return R.string.message_status_failed;
			case CallLogEntry.STATUS_DELIVERED:
				return R.string.message_status_delivered;
			default:
				return 0;
		}
	}
}
