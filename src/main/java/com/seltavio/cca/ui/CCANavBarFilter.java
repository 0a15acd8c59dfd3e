package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.annotation.StringRes;

/**
 * Segmented filter in the nav bar: one toggle per option, the option's tag on the view. A change
 * of the selection goes to the bar's listener as onFilterChanged.
 */
public class CCANavBarFilter extends LinearLayout implements View.OnClickListener {

	private CCANavBar navBar;
	private Object selected;

	public CCANavBarFilter(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public CCANavBarFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	void setNavBar(CCANavBar navBar) {
		this.navBar = navBar;
	}

	public CCANavBarFilter addOption(@StringRes int labelRes, Object tag) {
		ToggleButton option = new ToggleButton(getContext());
		CharSequence label = getContext().getText(labelRes);
		option.setText(label);
		option.setTextOn(label);
		option.setTextOff(label);
		option.setTag(tag);
		option.setChecked(tag.equals(selected));
		option.setOnClickListener(this);
		addView(option, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		if (navBar != null) {
			navBar.onFilterOptionAdded();
		}
		return this;
	}

	/**
	 * Selects the option with the tag as if it had been tapped, but with byUser false.
	 */
	public void select(Object tag) {
		setSelected(tag, false);
	}

	@Override
	public void onClick(View v) {
		setSelected(v.getTag(), true);
	}

	private void setSelected(Object tag, boolean byUser) {
		selected = tag;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ToggleButton) {
				((ToggleButton) child).setChecked(child.getTag() != null && child.getTag().equals(tag));
			}
		}
		if (navBar != null && navBar.getListener() != null) {
			navBar.getListener().onFilterChanged(tag, byUser);
		}
	}
}
