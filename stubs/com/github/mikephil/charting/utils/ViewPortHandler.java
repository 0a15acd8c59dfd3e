/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The rectangle in which the data is drawn: the view less its offsets. */
public class ViewPortHandler {
	private final RectF content = new RectF();

	public void setContent(float left, float top, float right, float bottom) {
		content.set(left, top, right, bottom);
	}

	public RectF getContentRect() {
		return content;
	}
}
