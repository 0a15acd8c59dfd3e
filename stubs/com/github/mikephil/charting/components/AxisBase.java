/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {
	protected boolean drawGridLines = true;
	protected boolean drawAxisLine = true;
	protected boolean drawLabels = true;
	protected float granularity = 1f;
	protected ValueFormatter valueFormatter = new ValueFormatter();

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}

	public boolean isDrawAxisLineEnabled() {
		return drawAxisLine;
	}

	public void setDrawLabels(boolean enabled) {
		drawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return drawLabels;
	}

	public void setGranularity(float granularity) {
		this.granularity = granularity;
	}

	public float getGranularity() {
		return granularity;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}
}
