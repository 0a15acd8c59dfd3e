/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.animation;

/** The phase (0 to 1) to which the bars are drawn; no animation is started, so it stays 1. */
public class ChartAnimator {
	private float phaseY = 1f;

	public float getPhaseY() {
		return phaseY;
	}

	public void setPhaseY(float phase) {
		phaseY = phase;
	}
}
