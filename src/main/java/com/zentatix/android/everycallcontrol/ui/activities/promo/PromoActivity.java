/*
 * Full-screen promo screen that shows one PromoFragment, chosen by a promo-type name passed in the
 * launching intent. init fills the layout, view-model and container fields that
 * BaseActivity.onCreate reads. onCreate then makes the system bars transparent and places the
 * fragment.
 */
package com.zentatix.android.everycallcontrol.ui.activities.promo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.promo.PromoFragment;

import unnamed.PromoType;
import unnamed.PromoViewModel;
import androidx.core.content.ContextCompat;

public class PromoActivity extends BaseActivity<PromoViewModel> {

	/**
	 * Intent extra key for the name of a PromoType constant; the name must match a constant
	 * exactly.
	 */
	public static final String TYPE_EXTRA = PromoActivity.class.getSimpleName() + "_type";
	public boolean backEnabled = true;

	/**
	 * Lets content draw behind a translucent navigation bar and clears the color of both system
	 * bars.
	 */
	public final void setupWindow() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),
				android.R.color.transparent));
		window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(),
				android.R.color.transparent));
	}

	@Override
	public void init() {
		layoutResId = R.layout.promo_activity;
		viewModelClass = PromoViewModel.class;
		containerId = R.id.fragmentContainer;
	}

	@Override
	public void onViewModelReady() {

	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupWindow();

		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		// With no intent or an empty type nothing is added, so the container stays empty.
		// PromoType.valueOf throws IllegalArgumentException for a name that matches no constant.
		String type = intent.getStringExtra(TYPE_EXTRA);
		if (TextUtils.isEmpty(type)) {
			return;
		}

		// Not added to the back stack, so the promo is the root content of this activity.
		showFragment(PromoFragment.newInstance(PromoType.valueOf(type)), false);
	}
}
