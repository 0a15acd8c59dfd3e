/*
 * One radio pair drives both private and unknown call blocking: populate shows it enabled only
 * when both options are on, and saveSettings writes the same value to both.
 */
package com.seltavio.cca.ui.interview;

import android.content.Context;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

import com.seltavio.cca.core.configuration.Preferences;

public class PrivateUnknownSlide extends RadioButtonSettingSlide {
    public PrivateUnknownSlide(Context context) {
        super(context);
    }

    public void populate() {
        super.populate();
        ((TextView) findViewById(R.id.interview_title)).setText(R.string.interview_unknown_private_screen_title);
        ((TextView) findViewById(R.id.interview_description))
            .setText(R.string.interview_unknown_private_screen_description);
        // Example: private on and unknown off shows disable, and saving then turns private off
        // too.
        setOptionEnabled(Preferences.Option.BLOCKING_PRIVATE_CALLS.getBoolean() && Preferences.Option.BLOCKING_UNKNOWN_CALLS.getBoolean());
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        Preferences.Option.BLOCKING_PRIVATE_CALLS.set(isOptionEnabled());
        Preferences.Option.BLOCKING_UNKNOWN_CALLS.set(isOptionEnabled());
    }
}
