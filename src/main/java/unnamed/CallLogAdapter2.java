package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavio.cca.util.UrlImageView;
import com.zentatix.android.everycallcontrol.R;

/**
 * Rows of an activity feed (the community's or the user's reports), newest first as the cursor
 * gives them. A tap hands the row's entry to the listener.
 */
public class CallLogAdapter2 extends RecyclerView.Adapter<CallLogAdapter2.ActivityViewHolder> {

	private Cursor cursor;
	private final ActivityFilter.Type type;
	private final ItemClickListener<ActivityFilter> listener;

	public CallLogAdapter2(Cursor cursor, ActivityFilter.Type type, ItemClickListener<ActivityFilter> listener) {
		this.cursor = cursor;
		this.type = type;
		this.listener = listener;
	}

	/**
	 * Shows the rows of a new cursor and closes the old one.
	 */
	public void changeCursor(Cursor newCursor) {
		if (newCursor == cursor)
			return;
		Cursor old = cursor;
		cursor = newCursor;
		notifyDataSetChanged();
		if (old != null)
			old.close();
	}

	@Override
	public int getItemCount() {
		return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
	}

	public ActivityFilter getItem(int position) {
		cursor.moveToPosition(position);
		return new ActivityFilter().loadFromCursor(cursor);
	}

	@NonNull
	@Override
	public ActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ActivityViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_activity_row, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position) {
		ActivityFilter entry = getItem(position);
		Context context = holder.itemView.getContext();
		holder.titleView.setText(Html.fromHtml(describe(context, entry, type == ActivityFilter.Type.USER_ACTIVITY)));

		long now = System.currentTimeMillis();
		// Under a minute old (or ahead of the clock) reads as "just now".
		holder.dateView.setText(now - entry.timestamp < DateUtils.MINUTE_IN_MILLIS
				? context.getString(R.string.just_now)
				: DateUtils.getRelativeTimeSpanString(entry.timestamp, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
		holder.imageView.setImageDrawable(entry.imageUri != null ? entry.imageUri.toString() : null, R.drawable.policemen_control);

		holder.itemView.setOnClickListener(v -> {
			int pos = holder.getAdapterPosition();
			if (pos != RecyclerView.NO_POSITION && listener != null)
				listener.onCallClicked(getItem(pos));
		});
	}

	/**
	 * The row's text: who reported the number (the source), with the caller's name when known, in
	 * the user's feed wording or the community's.
	 */
	public static String describe(Context context, ActivityFilter entry, boolean userFeed) {
		String number = entry.number != null ? entry.number.getFormatted() : "";
		boolean named = !entry.name.isEmpty();
		int text;
		switch (entry.source) {
			case PublicReporter:
				text = named ? (userFeed ? R.string.user_activity_withName_by_user : R.string.recent_activity_withName_by_user)
						: (userFeed ? R.string.user_activity_by_user : R.string.recent_activity_by_user);
				break;
			case EveryCaller:
				text = named ? (userFeed ? R.string.user_activity_withName_by_everyCaller : R.string.recent_activity_withName_by_everyCaller)
						: (userFeed ? R.string.user_activity_by_everyCaller : R.string.recent_activity_by_everyCaller);
				break;
			default:
				text = named ? (userFeed ? R.string.user_activity_withName_by_callControl : R.string.recent_activity_withName_by_callControl)
						: (userFeed ? R.string.user_activity_by_callControl : R.string.recent_activity_by_callControl);
				break;
		}
		return named ? context.getString(text, number, entry.name, entry.label) : context.getString(text, number, entry.label);
	}

	public static class ActivityViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;
		public final TextView dateView;
		public final UrlImageView imageView;

		public ActivityViewHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.title);
			dateView = view.findViewById(R.id.date);
			imageView = view.findViewById(R.id.image);
		}
	}
}
