/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.data;

/** One bar at x, made of stacked values from the bottom up. */
public class BarEntry {
	private final float x;
	private final float[] yVals;

	public BarEntry(float x, float[] yVals) {
		this.x = x;
		this.yVals = yVals;
	}

	public float getX() {
		return x;
	}

	public float[] getYVals() {
		return yVals;
	}

	public float getY() {
		float sum = 0;
		for (float v : yVals) {
			sum += v;
		}
		return sum;
	}
}
