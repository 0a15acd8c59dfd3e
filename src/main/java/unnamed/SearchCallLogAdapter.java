/*
 * Backs a searchable call log list: each row shows the formatted number, a relative time and the
 * name when it differs from the number. Filtering runs runQueryOnBackgroundThread, which returns a
 * search cursor for a constraint or the whole log when there is none.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

public class SearchCallLogAdapter extends CursorAdapter implements Filterable {
	public class SearchViewHolder {

		public TextView phone;
		public TextView date;
		public TextView name;
		
		public Object tag;
		
		private SearchViewHolder(View view) {
			this.tag = view.getTag();
			
			this.phone = (TextView) view.findViewById(R.id.phone);
			this.date = (TextView) view.findViewById(R.id.date);
			this.name = (TextView) view.findViewById(R.id.name);
			view.setTag(this);
		}
	}

	/**
	 * Relative times are measured against this adapter's creation time, not the current time. For
	 * example a call 30 seconds before creation still shows "just now" minutes later.
	 */
	private long startTime = System.currentTimeMillis();
	
	public SearchCallLogAdapter(Activity activity, Cursor cursor) {
		super(activity, cursor, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SearchViewHolder viewHolder = (SearchViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SearchViewHolder(view);
		}
		
		CallLogEntry callLogEntry = new CallLogEntry().fromCursor(cursor);

		if (callLogEntry.number != null) {
			viewHolder.phone.setText(callLogEntry.number.getFormatted());
			
			long callTimeMillis = callLogEntry.date;

			String callTimeText = (startTime - callTimeMillis) < DateUtils.MINUTE_IN_MILLIS ? context.getString(R.string.just_now)
					: DateUtils.getRelativeTimeSpanString(callTimeMillis, startTime, DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			viewHolder.date.setText(callTimeText);

			String origCallername = callLogEntry.name;
			if (!TextUtils.isEmpty(origCallername)) { 
				// The name is shown only when it differs from the formatted number; otherwise it
				// is blanked.
				if ((callLogEntry.number != null) && (!callLogEntry.number.getFormatted().equals(origCallername))) {
					viewHolder.name.setText(callLogEntry.name);
					viewHolder.name.setVisibility(View.VISIBLE);
				} else {
					viewHolder.name.setText("");
				}
			} else {
				viewHolder.name.setText("");
			}
		} else { 
			viewHolder.phone.setText("");
			viewHolder.date.setText("");
			viewHolder.name.setText("");
		}	

		// The phone line is removed from the layout when it has no text.
		viewHolder.phone.setVisibility(viewHolder.phone.getText().length() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group) {
		LayoutInflater viewInflater = (LayoutInflater) AppContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return viewInflater.inflate(R.layout.recent_activity_recent_call_item, group, false);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) { 		
		// The constraint is URI-encoded before searching; a null constraint queries every entry.
		if (constraint != null)
			return new CallLogEntry().search(false, Uri.encode(constraint.toString()));
		return new CallLogEntry().queryAll(false);
	}
	
}
