/*
 * Final slide of the redeem-code wizard: populate attaches a click listener to its one button, and
 * that listener closes the hosting activity.
 */
package com.seltavio.cca.ui.redeemcodewizard;

import android.content.Context;
import android.view.View;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.RedeemCodeWizardActivity;
import com.seltavio.cca.ui.interview.Slide;

public class RedeemCodeWizardFinishSlide extends Slide {
    private RedeemCodeWizardActivity activity;

    public RedeemCodeWizardFinishSlide(Context context) {
        super(context);
        // The cast requires the slide to be built with a RedeemCodeWizardActivity as its context;
        // any other context throws ClassCastException.
        activity = (RedeemCodeWizardActivity) context;
    }

    @Override
    public void populate() {
        findViewById(R.id.redeem_code_wizard_start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.redeem_code_wizard_finish_slide;
    }
}
