/*
 * Defines a first-start wizard slide that shows a message layout and, on auto-advance with ads
 * enabled, presses the wizard's next button in the hosting activity.
 */
package com.seltavio.cca.ui.startwizard;

import android.content.Context;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.seltavio.cca.ui.interview.Slide;
import unnamed.AppContext;


public class FirstStartWizardMessageSlide extends Slide {

    public MainActivity activity;

    public FirstStartWizardMessageSlide(Context context) {
        super(context);
        // The context must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (MainActivity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.first_start_message_page;
    }

    @Override
    public void autoAdvance() {
        super.autoAdvance();
        if(AppContext.isAdsEnabled()) {
            // This looks up the button in the whole activity's views, not in this slide's own
            // layout.
            activity.findViewById(R.id.first_start_wizard_next_btn).performClick();
        }
    }
}
