package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;

/**
 * The contacts list, in the order of the query, with a letter heading the first row of each
 * initial. The initials that get a heading are those in the alphabet index (the characters of the
 * contacts' names); any other initial comes under "#". A tap hands the row's contact on.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {

	private final Context context;
	private Cursor cursor;
	private final ItemClickListener<ContactLookup> listener;
	private String alphaIndex = "";

	public ContactsAdapter(Context context, Cursor cursor, ItemClickListener<ContactLookup> listener) {
		this.context = context;
		this.cursor = cursor;
		this.listener = listener;
	}

	public void setAlphaIndex(String alphaIndex) {
		this.alphaIndex = alphaIndex == null ? "" : alphaIndex;
	}

	/**
	 * Shows the rows of a new query and closes the old one; refresh redraws the list at once.
	 */
	public void setContacts(Cursor newCursor, boolean refresh) {
		if (newCursor == cursor)
			return;
		Cursor old = cursor;
		cursor = newCursor;
		if (refresh)
			notifyDataSetChanged();
		if (old != null)
			old.close();
	}

	@Override
	public int getItemCount() {
		return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
	}

	public ContactLookup getItem(int position) {
		cursor.moveToPosition(position);
		return new ContactLookup().fromCursor(cursor);
	}

	/**
	 * The heading of a name: its upper-case initial when that is a letter of the alphabet index,
	 * else "#".
	 */
	public String getSection(String name) {
		if (name == null || name.isEmpty())
			return "#";
		char initial = Character.toUpperCase(name.charAt(0));
		if (Character.isLetter(initial) && alphaIndex.toUpperCase().indexOf(initial) >= 0)
			return String.valueOf(initial);
		return "#";
	}

	@NonNull
	@Override
	public ContactListAdapter.ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ContactListAdapter.ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.screens_contact_row, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ContactListAdapter.ContactViewHolder holder, int position) {
		ContactLookup contact = getItem(position);
		String section = getSection(contact.name);
		String previous = position > 0 ? getSection(getItem(position - 1).name) : null;
		holder.bind(contact, section.equals(previous) ? null : section);
		holder.more.setVisibility(View.GONE);
		holder.itemView.setOnClickListener(v -> {
			int pos = holder.getAdapterPosition();
			if (pos != RecyclerView.NO_POSITION && listener != null)
				listener.onCallClicked(getItem(pos));
		});
	}
}
