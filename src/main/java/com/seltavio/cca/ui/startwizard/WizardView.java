package com.seltavio.cca.ui.startwizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.seltavio.cca.ui.interview.Slide;
import com.zentatix.android.everycallcontrol.R;

import java.util.Arrays;
import java.util.List;

/**
 * The first-start wizard of the main screen (id wizard): its pages one at a time and a Next
 * button (id first_start_wizard_next_btn). Leaving the permission page or the caller-ID page by
 * Next first runs the host's handler for it (permission or overlay requests), which moves on with
 * nextSlide(false) when done; Next on the last page runs the after-last-slide handler. On the
 * account pages Next goes on without an account (the sign-up page's "Sign in" link presses it to
 * reach the sign-in page).
 */
public class WizardView extends LinearLayout implements View.OnClickListener {

	static final List<Class<? extends Slide>> SLIDES = Arrays.asList(
			FirstStartWizardFirstSlide.class,
			FirstStartWizardSecondSlide.class,
			FirstStartWizardThirdSlide.class,
			FirstStartWizardFourthSlide.class,
			FirstStartWizardFifthSlide.class,
			FirstStartWizardCreateAccountSlide.class,
			FirstStartWizardSignInSlide.class,
			FirstStartWizardPermissionSlide.class,
			FirstStartWizardMessageSlide.class);

	private final FrameLayout slideHolder;
	private int index = -1;
	private Slide current;
	private Runnable afterLastSlide;
	private Runnable afterPermissionSlide;
	private Runnable afterDrawPermissionSlide;

	public WizardView(Context context) {
		this(context, null);
	}

	public WizardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		slideHolder = new FrameLayout(context);
		addView(slideHolder, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		Button next = new Button(context);
		next.setId(R.id.first_start_wizard_next_btn);
		next.setText(R.string.wizard_next);
		next.setOnClickListener(this);
		LayoutParams nextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nextParams.gravity = Gravity.END;
		addView(next, nextParams);
	}

	public void setOnAfterLastSlideHandler(Runnable handler) {
		afterLastSlide = handler;
	}

	public void setOnAfterPermissionSlideHandler(Runnable handler) {
		afterPermissionSlide = handler;
	}

	public void setOnAfterDrawPermissionSlideHandler(Runnable handler) {
		afterDrawPermissionSlide = handler;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (index < 0) {
			showSlide(0);
		}
	}

	@Override
	public void onClick(View v) {
		nextSlide(true);
	}

	/**
	 * @param byUser the user pressed Next: a page with a handler runs it instead of moving on
	 */
	public void nextSlide(boolean byUser) {
		if (current != null) {
			current.saveSettings();
		}
		Runnable handler = byUser ? handlerAfter(index) : null;
		if (handler != null) {
			handler.run();
		} else if (index + 1 < SLIDES.size()) {
			showSlide(index + 1);
		} else if (afterLastSlide != null) {
			afterLastSlide.run();
		}
	}

	/**
	 * The handler that runs when the user leaves the page by Next, or null.
	 */
	Runnable handlerAfter(int slideIndex) {
		if (slideIndex < 0) {
			return null;
		}
		Class<? extends Slide> slide = SLIDES.get(slideIndex);
		if (slide == FirstStartWizardPermissionSlide.class) {
			return afterPermissionSlide;
		}
		if (slideIndex == SLIDES.size() - 1) {
			return afterDrawPermissionSlide != null ? afterDrawPermissionSlide : afterLastSlide;
		}
		return null;
	}

	/**
	 * Back shows the page before; on the first page it is ignored.
	 */
	public void handleBack() {
		if (index > 0) {
			showSlide(index - 1);
		}
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * An account page finished its own work (a sign-up or a sign-in): the wizard shows again and
	 * moves on to the page after the account pages.
	 */
	public void resume() {
		setVisibility(View.VISIBLE);
		index = Math.max(index, SLIDES.indexOf(FirstStartWizardSignInSlide.class));
		nextSlide(false);
	}

	int getSlideIndex() {
		return index;
	}

	private void showSlide(int newIndex) {
		Slide slide = Slide.createSlide(getContext(), SLIDES.get(newIndex));
		if (slide == null) {
			return;
		}
		slide.inflateLayout();
		if (current != null) {
			current.cleanup();
		}
		slideHolder.removeAllViews();
		slideHolder.addView(slide, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		current = slide;
		index = newIndex;
		slide.refresh();
		slide.autoAdvance();
	}
}
