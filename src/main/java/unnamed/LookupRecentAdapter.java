/*
 * Shows recent lookups from a call log cursor as a phone line plus an optional name line. The name
 * line is hidden whenever it would only repeat the number.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

/** An adapter definition that shows recent lookups */
public class LookupRecentAdapter extends CursorAdapter {

	public class LookupRecentViewHolder {

		public TextView name;
		public TextView phone;
		
		public Object tag;
		
		private LookupRecentViewHolder(View view) {
			this.tag = view.getTag();
			
			this.name = (TextView) view.findViewById(R.id.name);
			this.phone = (TextView) view.findViewById(R.id.phone);
			view.setTag(this);
		}
	}

	public LookupRecentAdapter(Activity activity, Cursor cursor) {
		super(activity, cursor, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		LookupRecentViewHolder viewHolder = (LookupRecentViewHolder) view.getTag();
		if (viewHolder == null)
			viewHolder = new LookupRecentViewHolder(view);
						
		CallLogEntry callLogEntry = new CallLogEntry().fromCursor(cursor);

		if (callLogEntry.number != null) {
			String origCallername = callLogEntry.name;
			// A name equal to the formatted number is blanked, so the number is not shown twice.
			String contactName = (callLogEntry.number.getFormatted().equals(origCallername)) ? "" : origCallername;
			viewHolder.name.setText(contactName);
			viewHolder.phone.setText(callLogEntry.number.getFormatted());
		} else {
			viewHolder.name.setText("");
			// Without a number the phone line shows "n/a" and no name.
			viewHolder.phone.setText(R.string.na);
		}

		// Runs after both branches, so an empty name collapses its line on recycled views too.
		viewHolder.name.setVisibility(viewHolder.name.getText().length() == 0 ? View.GONE : View.VISIBLE);		
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group) {
		LayoutInflater viewInflater = (LayoutInflater) AppContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return viewInflater.inflate(R.layout.lookup_recent_item, group, false);
	}
}
