package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Rows of a plain menu: one label each, in the given text colour. A row's tag is its label, so a
 * click handler can tell the rows apart by text.
 */
public class MenuListAdapter extends BaseAdapter {

	private final Context context;
	private final String[] labels;
	private final int textColor;

	public MenuListAdapter(Context context, String[] labels, int colorRes) {
		this.context = context;
		this.labels = labels;
		this.textColor = ContextCompat.getColor(context, colorRes);
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public String getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		if (convertView == null) {
			int pad = DialogUtils.dpToPx(16);
			row.setPadding(pad, pad, pad, pad);
			row.setTextColor(textColor);
		}
		row.setText(labels[position]);
		row.setTag(labels[position]);
		return row;
	}
}
