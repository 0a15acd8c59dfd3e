/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class ValueFormatter {
	private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

	public String getFormattedValue(float value) {
		return format.format(value);
	}
}
