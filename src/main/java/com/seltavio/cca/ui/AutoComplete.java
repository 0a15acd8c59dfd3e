package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Lookup input whose suggestions (recent numbers) are offered from the first touch, before anything
 * is typed.
 */
public class AutoComplete extends AutoCompleteTextView {

	public AutoComplete(Context context) {
		super(context);
	}

	public AutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
