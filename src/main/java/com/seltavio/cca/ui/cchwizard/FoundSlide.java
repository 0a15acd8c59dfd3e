/*
 * Shows the device-found slide. Populating it does nothing but call the host wizard activity's
 * startSkipTimer, and the constructor needs that activity as its context.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.content.Context;

import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;
import com.zentatix.android.everycallcontrol.R;

@TargetApi(18)
public class FoundSlide extends BLESlide {

	private CCHDeviceWizardActivity wizard = null;

	public FoundSlide(Context context) {
		super(context);
		this.wizard = ((CCHDeviceWizardActivity) context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.cch_wizard_found_slide;
	}

	@Override
	public void populate() {
		wizard.startSkipTimer();
	}
}
