/*
 * Shows the last wizard slide. Populating it reveals the host activity's finish button and sets
 * the page-count dots to GONE, which removes them from the layout. The constructor needs the
 * device wizard activity as its context, or the cast fails.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;

import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;
import com.zentatix.android.everycallcontrol.R;

@TargetApi(18)
public class FinishSlide extends BLESlide {

	private CCHDeviceWizardActivity wizard = null;

	public FinishSlide(Context context) {
		super(context);
		this.wizard = ((CCHDeviceWizardActivity) context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.cch_wizard_finish_slide;
	}

	@Override
	public void populate() {
		wizard.findViewById(R.id.cch_wizard_finish_btn).setVisibility(
				View.VISIBLE);
		wizard.findViewById(R.id.viewWizardPagerCountDots).setVisibility(
				View.GONE);
	}
}
