/*
 * Shows a list of reports with author, relative date, comment preview, optional caller name and
 * avatar. Tapping a row opens a dialog with the full comment. The dialog inflates a fresh copy of
 * the row layout and copies the texts from the tapped row's views. It does not look the report up
 * again. setReports appends a batch with a single change notification.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.api.structure.ReportsPackage;
import com.seltavio.cca.util.UrlImageView;

import java.util.ArrayList;

public class ReportsAdapter extends ArrayAdapter<ReportsPackage.Report> {
	protected Activity activity;
	public class ReportViewHolder {
		/**
		 * Each row carries both a comment and a short preview view, and the dialog switches from
		 * the preview to the full comment.
		 */
		public TextView name, date, comment, commentPreview, callerName;
		public UrlImageView avatar;
		public ImageView contactMask;
		public LinearLayout callerNameBlock;

		private ReportViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.name);
			date = (TextView) view.findViewById(R.id.date);
			comment = (TextView) view.findViewById(R.id.comment);
			commentPreview = (TextView) view.findViewById(R.id.comment_preview);
			avatar = (UrlImageView) view.findViewById(R.id.avatar);
			callerName = (TextView) view.findViewById(R.id.caller_name);
			contactMask = (ImageView) view.findViewById(R.id.contact_mask);
			callerNameBlock = (LinearLayout)view.findViewById(R.id.caller_name_block);
			if(contactMask != null)
				contactMask.setColorFilter(AppContext.getContext().getResources().getColor(R.color.global_background_color));

			// The row listener is set once per holder, and the dialog reads whatever texts the row
			// shows at tap time.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showReportDialog(v);
				}
			});
			view.setTag(this);
		}
	}
	public ReportsAdapter(Activity activity,
			ArrayList<ReportsPackage.Report> reports) {
		super(activity, R.layout.lookup_item, reports);
		this.activity = activity;
	}

	/**
	 * Copies name, date, comment and caller name from the clicked row into a new instance of the
	 * row layout. It hides the preview, avatar and mask, and drops the caller block when no caller
	 * name is shown.
	 */
	public void showReportDialog(View v) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogContentView = (View) inflater.inflate(R.layout.lookup_item,
				null);
		if (dialogContentView == null)
			return;
		dialogContentView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialogContentView.findViewById(R.id.comment_preview).setVisibility(
				View.GONE);
		dialogContentView.findViewById(R.id.comment).setVisibility(View.VISIBLE);
		((TextView) dialogContentView.findViewById(R.id.comment))
				.setText(((TextView) v.findViewById(R.id.comment)).getText());
		((TextView) dialogContentView.findViewById(R.id.name))
				.setText(((TextView) v.findViewById(R.id.name)).getText());
		((TextView) dialogContentView.findViewById(R.id.date))
				.setText(((TextView) v.findViewById(R.id.date)).getText());

		String callerName = (String) ((TextView) v
				.findViewById(R.id.caller_name)).getText();
		if (!TextUtils.isEmpty(callerName)) {
			((TextView) dialogContentView.findViewById(R.id.caller_name))
					.setText(callerName);
		} else {
			dialogContentView.findViewById(R.id.caller_name_block)
					.setVisibility(View.GONE);
		}
		dialogContentView.findViewById(R.id.avatar).setVisibility(View.GONE);
		dialogContentView.findViewById(R.id.contact_mask).setVisibility(
				View.GONE);

		AlertDialog.Builder alertDialogBuilder = DialogUtils.createBuilder(activity);
		alertDialogBuilder.setCancelable(true).setNegativeButton(
				R.string.close_btn_text, null);
		AlertDialog alertMirror = alertDialogBuilder.create();
		int padding = DialogUtils.dpToPx(4);
		// The 4 dp padding is applied to the left, top and right only, with none at the bottom.
		alertMirror.setView(dialogContentView, padding, padding, padding, 0);

		alertMirror.show();
	}

	/**
	 * Appends to the current items instead of replacing them. Notification is paused so the batch
	 * triggers one refresh, and the final notify also turns automatic notification back on.
	 */
	public void setReports(ArrayList<ReportsPackage.Report> aBlockReports) {
		setNotifyOnChange(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			addAll(aBlockReports);
		else {
			if (aBlockReports != null)
				for (ReportsPackage.Report report : aBlockReports)
					add(report);
		}

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.lookup_item,
					null);

		ReportsPackage.Report report = getItem(position);
		ReportViewHolder holder = (ReportViewHolder) convertView.getTag();
		if (holder == null)
			holder = new ReportViewHolder(convertView);
		holder.comment.setText(report.comment);
		holder.commentPreview.setText(report.comment);
		holder.name
				.setText(TextUtils.isEmpty(report.author) ? activity
						.getString(R.string.noname_in_comments_in_lookup)
						: report.author);
		// The caller block is hidden first so a recycled row does not keep the previous report's
		// caller.
		holder.callerNameBlock
				.setVisibility(View.GONE);
		String callerName = report.callerName;
		if (!TextUtils.isEmpty(callerName)) {
			holder.callerName.setText(callerName);
			holder.callerNameBlock
					.setVisibility(View.VISIBLE);
		}
		long currentTimeMillis = System
				.currentTimeMillis();
		// Reports under a minute old show "just now"; older ones get a minute-resolution relative
		// span.
		if ((currentTimeMillis - report.timestamp) < DateUtils.MINUTE_IN_MILLIS) {
			holder.date.setText(activity.getResources().getString(
					R.string.just_now));
		} else {
			holder.date.setText(DateUtils
					.getRelativeTimeSpanString(report.timestamp, currentTimeMillis,
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE)
					.toString());
		}

		// Without an avatar URL the call still runs with null, so the placeholder replaces any
		// image left from a recycled row.
		if (!TextUtils.isEmpty(report.avatarUrl)) {
			holder.avatar.setImageDrawable(report.avatarUrl,
					R.drawable.contact_image_placeholder);
		} else {
			holder.avatar.setImageDrawable(null,
					R.drawable.contact_image_placeholder);
		}

		return convertView;
	}

}
