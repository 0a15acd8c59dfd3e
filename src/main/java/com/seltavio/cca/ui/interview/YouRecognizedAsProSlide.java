/*
 * Informational slide that tells the user the pro upgrade succeeded; it only sets the title and
 * message text and saves no settings.
 */
package com.seltavio.cca.ui.interview;

import android.content.Context;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

public class YouRecognizedAsProSlide extends Slide {

    public YouRecognizedAsProSlide(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return R.layout.interview_informational;
    }

    /**
     * Slide.populate has an empty body, so skipping super here loses nothing.
     */
    @Override public void populate() {
        ((TextView) findViewById(R.id.interview_title)).setText(R.string.msg_successful_pro_upgrade_title);
        ((TextView) findViewById(R.id.interview_description)).setText(R.string.msg_successful_pro_upgrade);
    }
}
