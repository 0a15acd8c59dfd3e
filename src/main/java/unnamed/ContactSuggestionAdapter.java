package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Number suggestions of a number field. The screen fills the list as the user types; the filter
 * offers the list as it stands, without narrowing it again. Each row's tag is its number. The row
 * layout's root is the TextView showing the number.
 */
public class ContactSuggestionAdapter extends ArrayAdapter<String> {

	private final List<String> suggestions;

	public ContactSuggestionAdapter(Context context, int layoutId, ArrayList<String> suggestions) {
		super(context, layoutId, suggestions);
		this.suggestions = suggestions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.setTag(getItem(position));
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<String> current = new ArrayList<>(suggestions);
				results.values = current;
				results.count = current.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results.count > 0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();
			}
		};
	}
}
