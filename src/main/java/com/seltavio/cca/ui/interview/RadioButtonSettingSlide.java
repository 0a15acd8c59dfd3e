/*
 * Base for slides that offer one option as an enable/disable radio pair, with a shared default
 * layout that subclasses may replace as long as it still holds both buttons.
 */
package com.seltavio.cca.ui.interview;

import android.content.Context;
import android.widget.RadioButton;

import com.zentatix.android.everycallcontrol.R;

public abstract class RadioButtonSettingSlide extends Slide {
    public RadioButtonSettingSlide(Context context) {
        super(context);
    }

    protected int getLayoutId() {
        return R.layout.interview_radiobutton_setting;
    }

    protected final boolean isOptionEnabled() {
        // Reads only the enable button, so any other state counts as off.
        return ((RadioButton) findViewById(R.id.rdb_enable)).isChecked();
    }

    protected final void setOptionEnabled(boolean isEnabled) {
        if (isEnabled) {
            ((RadioButton) findViewById(R.id.rdb_enable)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.rdb_disable)).setChecked(true);
        }
    }
}
