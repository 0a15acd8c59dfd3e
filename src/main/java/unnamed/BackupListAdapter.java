package unnamed;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

import java.io.File;
import java.util.List;

/**
 * Backup files on the storage, each shown by the date and time it was written and its file name. The
 * list given is shown as it is, so the screen can refill it in place.
 */
public class BackupListAdapter extends ArrayAdapter<File> {

	public BackupListAdapter(Context context, int layoutId, int dateViewId, List<File> backups) {
		super(context, layoutId, dateViewId, backups);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		File backup = getItem(position);
		TextView dateView = view.findViewById(R.id.backup_date);
		dateView.setText(DateUtils.formatDateTime(getContext(), backup.lastModified(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
		TextView contentsView = view.findViewById(R.id.backup_contents);
		if (contentsView != null)
			contentsView.setText(backup.getName());
		return view;
	}
}
