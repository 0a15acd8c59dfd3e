/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IBarDataSet {
	List<BarEntry> getEntries();

	int getColor(int index);

	String[] getStackLabels();

	boolean isDrawValuesEnabled();

	float getValueTextSize();

	int getValueTextColor();

	ValueFormatter getValueFormatter();
}
