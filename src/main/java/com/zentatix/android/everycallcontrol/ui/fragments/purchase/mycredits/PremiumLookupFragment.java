/*
 * Shows a static informational page reached from the credits screen, with a back-only toolbar and
 * no view-model wiring.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.purchase.mycredits;

import android.view.View;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;

import unnamed.BaseViewModel;

public class PremiumLookupFragment extends BaseFragment<BaseViewModel> {

    @Override
    public void initViews() {
        setLayoutResId(R.layout.fragment_premium_lookup);
    }

    @Override
    public void onViewModelReady() {

    }

    /**
     * A null title is passed to the nav bar as is.
     */
    public String getTitle() {
        return null;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getTitle(), this::onBackClick);
        // Actions are hidden so the toolbar offers only back navigation.
        getNavBar().hideActions();
    }

    public final void onBackClick(View view) {
        activity.onBackPressed();
    }
}
