/*
 * Plain wizard page that only supplies its layout, first_start_first_page, to the Slide base
 * class.
 */
package com.seltavio.cca.ui.startwizard;

import android.content.Context;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.ui.interview.Slide;

public class FirstStartWizardFirstSlide extends Slide {

    public FirstStartWizardFirstSlide(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.first_start_first_page;
    }
}
