/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.formatter;

/** Labels the axis value i with the i-th text; other values get none. */
public class IndexAxisValueFormatter extends ValueFormatter {
	private final String[] values;

	public IndexAxisValueFormatter(String[] values) {
		this.values = values;
	}

	@Override
	public String getFormattedValue(float value) {
		int index = Math.round(value);
		return index >= 0 && index < values.length ? values[index] : "";
	}
}
