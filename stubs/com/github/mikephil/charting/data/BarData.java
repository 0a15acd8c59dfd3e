/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;
import java.util.List;

public class BarData {
	private final List<IBarDataSet> dataSets;
	private float barWidth = 0.85f;
	private boolean highlightEnabled = true;

	public BarData(IBarDataSet... dataSets) {
		this.dataSets = Arrays.asList(dataSets);
	}

	public List<IBarDataSet> getDataSets() {
		return dataSets;
	}

	public void setBarWidth(float width) {
		barWidth = width;
	}

	public float getBarWidth() {
		return barWidth;
	}

	public void setHighlightEnabled(boolean enabled) {
		highlightEnabled = enabled;
	}

	public boolean isHighlightEnabled() {
		return highlightEnabled;
	}

	/** The lowest and highest x and the highest stacked sum, for the chart's scale. */
	public float[] getBounds() {
		float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = 0;
		for (IBarDataSet set : dataSets) {
			for (BarEntry e : set.getEntries()) {
				xMin = Math.min(xMin, e.getX());
				xMax = Math.max(xMax, e.getX());
				yMax = Math.max(yMax, e.getY());
			}
		}
		return xMin > xMax ? new float[]{0, 0, 0} : new float[]{xMin, xMax, yMax};
	}
}
