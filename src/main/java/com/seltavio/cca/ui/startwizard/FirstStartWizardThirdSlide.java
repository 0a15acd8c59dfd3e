/*
 * Shows the third wizard page from first_start_third_page. On API 21 and above, after the base
 * populate has run, it lifts the wizard_scam_block and wizard_normal_block layouts with elevation
 * 48 and translation Z 5.
 */
package com.seltavio.cca.ui.startwizard;

import android.content.Context;
import android.os.Build;
import android.widget.LinearLayout;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.ui.interview.Slide;

public class FirstStartWizardThirdSlide extends Slide {

    public FirstStartWizardThirdSlide(Context context) {
        super(context);
    }

    @Override
    public void populate() {
        super.populate();

        // Older devices lack the elevation calls and keep the layout as inflated.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        final LinearLayout scamBlock = (LinearLayout) findViewById(R.id.wizard_scam_block);
        final LinearLayout normalBlock = (LinearLayout) findViewById(R.id.wizard_normal_block);

        scamBlock.setElevation(48f);
        scamBlock.setTranslationZ(5f);
        normalBlock.setElevation(48f);
        normalBlock.setTranslationZ(5f);
    }

    @Override
    public int getLayoutId() {
        return R.layout.first_start_third_page;
    }
}
