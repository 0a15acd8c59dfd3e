/*
 * Shows the community blacklist preference as an enable/disable radio pair: populate checks the
 * button matching the stored value, and saveSettings writes back whichever button is checked.
 */
package com.seltavio.cca.ui.interview;

import android.content.Context;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

import com.seltavio.cca.core.configuration.Preferences;

public class CommunityBlacklistSlide extends RadioButtonSettingSlide {
    public CommunityBlacklistSlide(Context context) {
        super(context);
    }

    public void populate() {
        super.populate();
        ((TextView) findViewById(R.id.interview_title)).setText(R.string.interview_community_screen_title);
        ((TextView) findViewById(R.id.interview_description)).setText(R.string.interview_community_screen_descripiton);
        ((TextView) findViewById(R.id.interview_tip)).setText(R.string.interview_community_tip);
        setOptionEnabled(Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean());
    }

    @Override public void saveSettings() {
        super.saveSettings();
        // The enable button's state is stored as it is, so choosing disable turns the community
        // blacklist off.
        Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.set(isOptionEnabled());
    }
}
