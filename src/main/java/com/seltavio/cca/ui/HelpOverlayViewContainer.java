package com.seltavio.cca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.LogHelper;

/**
 * Holds the help pages of a screen (id help_overlay_container): one page shows at a time, a tap
 * moves to the next one and the last tap hides the container.
 */
public class HelpOverlayViewContainer extends FrameLayout implements View.OnClickListener {

	/** Help code of a screen's own help; the intro pages use 1, the what's-new page 2. */
	public static final int HELP_SCREEN = 0;

	private int helpCode = HELP_SCREEN;
	private int current;

	public HelpOverlayViewContainer(Context context) {
		this(context, null);
	}

	public HelpOverlayViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/**
	 * Drops the pages of an earlier showing.
	 */
	public void reset() {
		removeAllViews();
		current = 0;
		helpCode = HELP_SCREEN;
	}

	public void setHelpCode(int helpCode) {
		this.helpCode = helpCode;
	}

	/**
	 * A new page after the others; only the first page shows until the user taps.
	 */
	public HelpOverlayView addOverlay() {
		HelpOverlayView page = new HelpOverlayView(getContext());
		page.setVisibility(getChildCount() == current ? View.VISIBLE : View.GONE);
		addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return page;
	}

	@Override
	public void onClick(View v) {
		if (current < getChildCount()) {
			getChildAt(current).setVisibility(View.GONE);
		}
		current++;
		if (current < getChildCount()) {
			getChildAt(current).setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
			LogHelper.logInfo(this, "help " + helpCode + " closed after " + current + " pages");
			reset();
		}
	}
}
