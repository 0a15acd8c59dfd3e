package com.seltavio.cca.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import unnamed.CallLogEntry;

/**
 * Sheet at the bottom of a screen that offers the numbers of the recent calls and/or messages,
 * newest first, one row per number. Picking a row closes the sheet and hands over the number, the
 * name known for it and whether it was blocked; a tap beside the sheet closes it without a pick.
 */
public class RecentCallsAndMessagesPicker extends FrameLayout {

	public enum Options {
		RECENT_CALLS,
		RECENT_MESSAGES
	}

	public interface OnPickListener {
		void onPicked(String number, String name, boolean blocked);
	}

	private final TextView titleView;
	private final ListView listView;
	private final List<CallLogEntry> entries = new ArrayList<>();
	private OnPickListener listener;

	public RecentCallsAndMessagesPicker(Context context) {
		this(context, null);
	}

	public RecentCallsAndMessagesPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0x80000000);
		setOnClickListener(v -> hide());

		LinearLayout sheet = new LinearLayout(context);
		sheet.setOrientation(LinearLayout.VERTICAL);
		sheet.setBackgroundColor(Color.WHITE);
		sheet.setClickable(true);
		titleView = new TextView(context);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		titleView.setPadding(padding, padding, padding, padding);
		listView = new ListView(context);
		listView.setOnItemClickListener((parent, view, position, id) -> pick(entries.get(position)));
		sheet.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sheet.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(sheet, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Hidden until showPicker.
		setVisibility(GONE);
	}

	public void showPicker(String title, EnumSet<Options> sources, OnPickListener listener) {
		this.listener = listener;
		titleView.setText(title);
		entries.clear();
		entries.addAll(loadEntries(sources));
		List<String> rows = new ArrayList<>();
		for (CallLogEntry entry : entries) {
			String number = entry.number == null ? "" : entry.number.getFormatted();
			rows.add(TextUtils.isEmpty(entry.name) ? number : entry.name + "\n" + number);
		}
		listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	private void pick(CallLogEntry entry) {
		hide();
		if (listener != null)
			listener.onPicked(entry.number == null ? null : entry.number.toString(), entry.name, entry.blocked);
	}

	/**
	 * The latest call or message of each number from the given sources, newest first; a number with
	 * both a call and a message shows once, by its latest.
	 */
	public static List<CallLogEntry> loadEntries(EnumSet<Options> sources) {
		List<CallLogEntry> result = new ArrayList<>();
		for (Options source : sources) {
			Cursor cursor = new CallLogEntry().queryRecent(source == Options.RECENT_MESSAGES);
			if (cursor == null)
				continue;
			try {
				while (cursor.moveToNext())
					addLatest(result, new CallLogEntry().fromCursor(cursor));
			} finally {
				cursor.close();
			}
		}
		Collections.sort(result, (a, b) -> Long.compare(b.date, a.date));
		return result;
	}

	private static void addLatest(List<CallLogEntry> result, CallLogEntry entry) {
		String number = entry.number == null ? "" : entry.number.toString();
		for (int i = 0; i < result.size(); i++) {
			CallLogEntry other = result.get(i);
			if (number.equals(other.number == null ? "" : other.number.toString())) {
				if (entry.date > other.date)
					result.set(i, entry);
				return;
			}
		}
		result.add(entry);
	}
}
