/*
 * Image button that adds one custom drawable state, so its drawable can switch between an on look
 * and an off look, each with a badge variant.
 */
package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zentatix.android.everycallcontrol.R;

public class CCTabIcon extends ImageButton {

	private static final int[] STATE_OFF = {R.attr.state_off};
	private static final int[] STATE_ON = {R.attr.state_on};

	private static final int[] STATE_OFF_BADGE = {R.attr.state_off_badge};
	private static final int[] STATE_ON_BADGE = {R.attr.state_on_badge};

	private boolean badge = false;

	public CCTabIcon(Context context) {
		super(context);
	}

	public CCTabIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CCTabIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves three extra slots and then merges one state: on while pressed, focused or
		// selected, off otherwise, using the badge form when badge is set.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
		if (isPressed() || isFocused() || isSelected()) {
			mergeDrawableStates(drawableState, badge ? STATE_ON_BADGE : STATE_ON);
		} else {
			mergeDrawableStates(drawableState, badge ? STATE_OFF_BADGE : STATE_OFF);
		}
		return drawableState;
	}

	/**
	 * Refreshing rebuilds the state set at once, so a badge change shows without waiting for a
	 * press.
	 */
	public void setBadge(boolean badge) {
		this.badge = badge;
		refreshDrawableState();
	}
}
