/*
 * Shows the opening slide of the device wizard. It makes the host's skip button visible and
 * relabels it as cancel, and hides the page-count dots. It wires a learn-more link that opens a
 * web page through an ACTION_VIEW intent. Its own activate button advances by clicking the host's
 * next button.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

/**
 * A {@link Slide} that introduces the user to the device, with a link to learn
 * more and a button that moves on to the next slide
 */
@TargetApi(18)
public class ActivateSlide extends BLESlide {

	/**
	 * Host activity that owns the shared wizard controls (skip, next, page dots), which sit
	 * outside this slide's own layout. It is set from the constructor context, so that context
	 * must be an Activity or the cast throws.
	 */
	private Activity activity = null;

	public ActivateSlide(Context context) {
		super(context);
		activity = (Activity) context;
	}

	@Override
	public void populate() {
		activity.findViewById(R.id.cch_wizard_skip_btn).setVisibility(
				View.VISIBLE);
		((Button) activity.findViewById(R.id.cch_wizard_skip_btn))
				.setText(R.string.cch_cancel_btn);
		activity.findViewById(R.id.viewWizardPagerCountDots).setVisibility(
				View.INVISIBLE);
		TextView learnMoreLink = (TextView) findViewById(R.id.cch_wizard_activate_link);
		learnMoreLink.setText(activity
				.getString(R.string.cch_wizard_learnmore_link));
		learnMoreLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri
						.parse("https://www.vendor.example/goto?section=cch-android&item=welcome");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
			}
		});

		((Button) findViewById(R.id.cch_wizard_activate_btn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.findViewById(R.id.cch_wizard_next_btn)
								.performClick();
					}
				});
	}

	@Override
	public int getLayoutId() {
		return R.layout.cch_wizard_activate_slide;
	}
}
