package unnamed;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavio.cca.core.configuration.Constants;
import com.zentatix.android.everycallcontrol.R;

/**
 * Rows of the blocked or the allowed list: name, numbers and photo of each contact or rule. A tap on
 * a row is its primary action, a tap on its "more" button the secondary one.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {

	public interface Listener {
		void onPrimaryAction(ContactLookup record);

		void onSecondaryAction(ContactLookup record);
	}

	private Cursor cursor;
	private final Listener listener;

	public ContactListAdapter(Cursor cursor, Listener listener) {
		this.cursor = cursor;
		this.listener = listener;
	}

	/**
	 * Shows the rows of a new query and closes the old one.
	 */
	public void swapData(Cursor newCursor) {
		if (newCursor == cursor)
			return;
		Cursor old = cursor;
		cursor = newCursor;
		notifyDataSetChanged();
		if (old != null)
			old.close();
	}

	/**
	 * The contacts of a list followed by the rules of that list, each rule as a row of the contacts
	 * without a lookup key (its id, name and label), so that it opens in the rule editor.
	 */
	public static Cursor withRules(Cursor contacts, Constants.PermissionType list) {
		Cursor rules = new BlacklistEntry2().queryList(list);
		if (contacts == null || rules == null) {
			if (rules != null)
				rules.close();
			return contacts;
		}
		MatrixCursor rows = new MatrixCursor(contacts.getColumnNames());
		while (rules.moveToNext()) {
			BlacklistEntry2 rule = new BlacklistEntry2().fromCursor(rules);
			rows.newRow().add(ContactLookup.ID, rule.id).add(ContactLookup.NAME, rule.name)
					.add(ContactLookup.NAME_ALT, rule.name).add(ContactLookup.NUMBER_LIST, "," + rule.label() + ",")
					.add(ContactLookup.GROUP_LIST, ";").add(ContactLookup.LIST_TYPE, rule.listType.ordinal())
					.add(ContactLookup.CHANNELS, Constants.ContentType.toMask(rule.channels))
					.add(ContactLookup.BLOCK_ACTION, rule.action.ordinal());
		}
		rules.close();
		return new MergeCursor(new Cursor[]{contacts, rows});
	}

	@Override
	public int getItemCount() {
		return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
	}

	public ContactLookup getItem(int position) {
		cursor.moveToPosition(position);
		return new ContactLookup().fromCursor(cursor);
	}

	@NonNull
	@Override
	public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.screens_contact_row, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
		ContactLookup record = getItem(position);
		holder.bind(record, null);
		holder.itemView.setOnClickListener(v -> onAction(holder, true));
		holder.more.setVisibility(View.VISIBLE);
		holder.more.setOnClickListener(v -> onAction(holder, false));
	}

	private void onAction(ContactViewHolder holder, boolean primary) {
		int position = holder.getAdapterPosition();
		if (position == RecyclerView.NO_POSITION || listener == null)
			return;
		ContactLookup record = getItem(position);
		if (primary)
			listener.onPrimaryAction(record);
		else
			listener.onSecondaryAction(record);
	}

	/**
	 * The numbers of a contact as a list for reading: ",1,2," gives "1, 2".
	 */
	public static String formatNumbers(String numberList) {
		if (numberList == null)
			return "";
		StringBuilder text = new StringBuilder();
		for (String number : TextUtils.split(numberList, ",")) {
			if (number.isEmpty())
				continue;
			if (text.length() > 0)
				text.append(", ");
			text.append(number);
		}
		return text.toString();
	}

	public static class ContactViewHolder extends RecyclerView.ViewHolder {
		public final TextView header;
		public final TextView name;
		public final TextView numbers;
		public final ImageView photo;
		public final View more;

		public ContactViewHolder(View view) {
			super(view);
			header = view.findViewById(R.id.screens_contact_header);
			name = view.findViewById(R.id.screens_contact_name);
			numbers = view.findViewById(R.id.screens_contact_numbers);
			photo = view.findViewById(R.id.screens_contact_photo);
			more = view.findViewById(R.id.screens_contact_more);
		}

		/**
		 * Shows the record; a section letter shows a header above the row, null none. A record
		 * without a name shows its numbers as the name.
		 */
		public void bind(ContactLookup record, String section) {
			header.setVisibility(section == null ? View.GONE : View.VISIBLE);
			header.setText(section);
			String numberText = formatNumbers(record.numberList);
			name.setText(TextUtils.isEmpty(record.name) ? numberText : record.name);
			numbers.setText(numberText);
			numbers.setVisibility(TextUtils.isEmpty(record.name) || numberText.isEmpty() ? View.GONE : View.VISIBLE);
			if (record.getPhotoUri() != null)
				photo.setImageURI(record.getPhotoUri());
			else
				photo.setImageResource(android.R.drawable.ic_menu_myplaces);
		}
	}
}
