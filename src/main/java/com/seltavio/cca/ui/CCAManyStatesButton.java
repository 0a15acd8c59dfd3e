package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Weekday button of the do-not-disturb schedule. Each click moves it on to the next state (off,
 * day, night, off...) before the click listener runs. It is selected in any state but off and
 * activated at night, so drawable selectors can show the three states.
 */
public class CCAManyStatesButton extends Button {

	public enum DayState {
		OFF,
		DAY,
		NIGHT
	}

	private DayState dayState = DayState.OFF;

	public CCAManyStatesButton(Context context) {
		super(context);
	}

	public CCAManyStatesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CCAManyStatesButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performClick() {
		DayState[] states = DayState.values();
		setDayState(states[(dayState.ordinal() + 1) % states.length]);
		return super.performClick();
	}

	public void setDayState(DayState state) {
		dayState = state;
		setSelected(state != DayState.OFF);
		setActivated(state == DayState.NIGHT);
	}

	public DayState getDayState() {
		return dayState;
	}

	public boolean isOff() {
		return dayState == DayState.OFF;
	}

	public boolean isDay() {
		return dayState == DayState.DAY;
	}
}
