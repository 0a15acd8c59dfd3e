/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {
	private final List<BarEntry> entries;
	private final String label;
	private int[] colors = {Color.GRAY};
	private String[] stackLabels = new String[0];
	private boolean drawValues = true;
	private float valueTextSize = 10f;
	private int valueTextColor = Color.BLACK;
	private ValueFormatter valueFormatter = new ValueFormatter();

	public BarDataSet(List<BarEntry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setColors(int... colors) {
		this.colors = colors;
	}

	public void setStackLabels(String[] labels) {
		stackLabels = labels;
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	@Override
	public List<BarEntry> getEntries() {
		return entries;
	}

	@Override
	public int getColor(int index) {
		return colors[index % colors.length];
	}

	@Override
	public String[] getStackLabels() {
		return stackLabels;
	}

	@Override
	public boolean isDrawValuesEnabled() {
		return drawValues;
	}

	@Override
	public float getValueTextSize() {
		return valueTextSize;
	}

	@Override
	public int getValueTextColor() {
		return valueTextColor;
	}

	@Override
	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}
}
