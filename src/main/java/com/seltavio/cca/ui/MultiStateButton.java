package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Pill that shows one state of a screen (such as the protection level) as text on a background.
 * reset() clears it; setState shows a new text with its background resource (a drawable or a
 * colour).
 */
public class MultiStateButton extends Button {

	public MultiStateButton(Context context) {
		super(context);
	}

	public MultiStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void reset() {
		setText("");
		setBackground(null);
	}

	public void setState(CharSequence text, int backgroundRes) {
		setText(text);
		setBackgroundResource(backgroundRes);
	}

	public void setState(int textRes, int backgroundRes) {
		setState(getContext().getText(textRes), backgroundRes);
	}
}
