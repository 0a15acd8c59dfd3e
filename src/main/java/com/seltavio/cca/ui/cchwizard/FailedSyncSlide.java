/*
 * Shows the slide reached after a failed sync. It fills an HTML error text whose links respond to
 * taps. It rearranges the host's shared buttons so that cancel and try again are offered and next
 * is hidden.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;
import com.zentatix.android.everycallcontrol.R;

@TargetApi(18)
public class FailedSyncSlide extends BLESlide {

	private CCHDeviceWizardActivity wizard = null;

	public FailedSyncSlide(Context context) {
		super(context);
		this.wizard = ((CCHDeviceWizardActivity) context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.cch_wizard_failed_slide;
	}

	@Override
	public void populate() {
		// Relabel the skip button as a cancel button
		((Button) wizard.findViewById(R.id.cch_wizard_skip_btn))
				.setText(R.string.cancel_btn);
		TextView faild = (TextView) findViewById(R.id.cch_wizard_failed_text);
		faild.setText(Html.fromHtml(wizard
				.getString(R.string.cch_wizard_failed_text)));
		// Without LinkMovementMethod, the links parsed from the HTML string show as styled text
		// but do nothing when tapped.
		faild.setMovementMethod(LinkMovementMethod.getInstance());
		wizard.findViewById(R.id.cch_wizard_skip_btn).setVisibility(
				View.VISIBLE);
		wizard.findViewById(R.id.viewWizardPagerCountDots).setVisibility(
				View.GONE);
		// INVISIBLE hides the next button but keeps its space in the layout, unlike the GONE used
		// for the dots above.
		wizard.findViewById(R.id.cch_wizard_next_btn).setVisibility(
				View.INVISIBLE);
		wizard.findViewById(R.id.cch_wizard_try_again_btn).setVisibility(
				View.VISIBLE);
	}
}
