/*
 * Working replacement for MPAndroidChart (com.github.mikephil.charting, not served here): the stacked bar
 * chart of the weekly activity, with the members that the app calls.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	public enum XAxisPosition {TOP, BOTTOM}

	private XAxisPosition position = XAxisPosition.TOP;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public XAxisPosition getPosition() {
		return position;
	}
}
