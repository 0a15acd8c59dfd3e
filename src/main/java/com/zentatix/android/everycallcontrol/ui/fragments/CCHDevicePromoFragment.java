/*
 * Shows a promo screen from the cch_promo layout and wires its three controls. Close goes back
 * through the activity, the main button opens a product web page in whatever app handles
 * ACTION_VIEW, and the footer calls AppContext.openPromoDetails. The view model needs no setup,
 * and isCloseable returns false.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;

import unnamed.AppContext;
import unnamed.BaseViewModel;
import unnamed.LogHelper;

public class CCHDevicePromoFragment extends BaseFragment<BaseViewModel> {
   
    @Override
    public void initViews() {
        // Only the layout id is set here; the click listeners are attached in onViewCreated, once
        // the views exist.
        setLayoutResId(R.layout.cch_promo);
    }

    @Override
    public void onViewModelReady() {
    }
    

    public final void goBack(View view) {
        // getActivity returns null once the fragment is detached, so the back press is skipped
        // then.
        Activity ac = getActivity();
        if (ac != null)
            ac.onBackPressed();
    }

    public final void openPromoLink(View view) {
        Uri webpage = Uri.parse("https://www.productsite.example/goto?section=device-android&item=getdevice");
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // resolveActivity checks that some app can open the link, since startActivity throws
        // ActivityNotFoundException when none can; in that case only a warning is logged.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            LogHelper.logWarning(this, "No app to handle this intent");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.cch_promo_close).setOnClickListener(this::goBack);
        view.findViewById(R.id.cch_promo_get_it).setOnClickListener(this::openPromoLink);
        view.findViewById(R.id.cch_promo_footer).setOnClickListener(v -> AppContext.openPromoDetails());
    }
    
    @Override
    public boolean isCloseable() {
        return false;
    }
}
