/*
 * Builds a trial slide from its own layout: a fixed title and description, then one row per item
 * of a list string split on the literal "<br/>". Each row shows the text beside an image drawn in
 * grayscale.
 */
package com.seltavio.cca.ui.interview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

public class TrialCommunityBlackListSlide extends RadioButtonSettingSlide {

    public TrialCommunityBlackListSlide(Context context) {
        super(context);
    }

    @Override protected int getLayoutId() {
        return R.layout.interview_trial_community;
    }

    @Override public void populate() {
        super.populate();
        ((TextView) findViewById(R.id.trial_title)).setText(R.string.trial_title);
        ((TextView) findViewById(R.id.trial_description)).setText(R.string.trial_description);

        LinearLayout trialParagraph = (LinearLayout) findViewById(R.id.trial_description_list);
        // Example: "a<br/>b" gives two rows, "a" and "b".
        String[] lists = getContext().getString(R.string.trial_description_list).split("<br/>");
        android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
        // Saturation 0 removes all colour, so each row's image is shown in grey tones.
        matrix.setSaturation(0);

        android.graphics.ColorMatrixColorFilter cf = new android.graphics.ColorMatrixColorFilter(matrix);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < lists.length; i++) {
            // Inflated against the list container without attaching, so its layout params fit the
            // container, then added explicitly.
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.image_and_text_layout, trialParagraph, false);
            ((TextView) item.findViewById(R.id.text)).setText(lists[i]);
            ((ImageView) item.findViewById(R.id.image)).getDrawable().setColorFilter(cf);
            trialParagraph.addView(item);
        }
    }
}
