package com.seltavio.cca.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the text of a recipients field ("label;;number," entries) and tells the listener when the
 * list of finished entries (those closed by a comma) changes.
 */
public class ChipsController implements TextWatcher {

	public interface ChipsListener {
		void onChipsChanged();
	}

	public static final String ENTRY_SEPARATOR = ",";
	public static final String LABEL_SEPARATOR = ";;";

	private final ChipsListener listener;
	private List<String> chips = new ArrayList<>();

	public ChipsController(ChipsListener listener) {
		this.listener = listener;
	}

	/**
	 * The finished entries of the text, in order: "Ann;;123,456,78" gives "Ann;;123" and "456" (the
	 * entry still typed, "78", is not one).
	 */
	public static List<String> getChips(CharSequence text) {
		List<String> result = new ArrayList<>();
		String value = text == null ? "" : text.toString();
		int end = value.lastIndexOf(ENTRY_SEPARATOR);
		if (end < 0)
			return result;
		for (String entry : TextUtils.split(value.substring(0, end), ENTRY_SEPARATOR)) {
			if (!entry.trim().isEmpty())
				result.add(entry.trim());
		}
		return result;
	}

	/**
	 * The number of an entry: the part after the label, if it has one.
	 */
	public static String getNumber(String chip) {
		int label = chip.indexOf(LABEL_SEPARATOR);
		return label < 0 ? chip : chip.substring(label + LABEL_SEPARATOR.length());
	}

	/**
	 * What a chip shows: its label, or its number when it has none.
	 */
	public static String getLabel(String chip) {
		int label = chip.indexOf(LABEL_SEPARATOR);
		return label <= 0 ? getNumber(chip) : chip.substring(0, label);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		List<String> now = getChips(s);
		if (!now.equals(chips)) {
			chips = now;
			if (listener != null)
				listener.onChipsChanged();
		}
	}
}
