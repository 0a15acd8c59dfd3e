/*
 * Hosts a PreviewFragment built from a PreviewSettings object that arrives as a serializable
 * intent extra. init sets a null view-model class, so BaseActivity creates no view model, observes
 * nothing and never calls onViewModelReady here.
 */
package com.zentatix.android.everycallcontrol.ui.activities.theme;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.settings.theme.PreviewFragment;

import unnamed.BaseViewModel;
import unnamed.PreviewSettings;
import androidx.core.content.ContextCompat;

public class PreviewActivity extends BaseActivity<BaseViewModel> {

	/**
	 * Extra key that carries the serialized PreviewSettings.
	 */
	public static final String TYPE_EXTRA = PreviewActivity.class.getSimpleName() + "_type";

	private void setupWindow() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(),
				android.R.color.transparent));
		window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(),
				android.R.color.transparent));
	}

	@Override
	public void onViewModelReady() {

	}

	@Override
	public void init() {
		// preview is the container that BaseActivity.showFragment replaces into.
		layoutResId = R.layout.activity_preview;
		viewModelClass = null;
		containerId = R.id.preview;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupWindow();

		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		// A missing extra yields null, and that null is handed to PreviewFragment.newInstance.
		PreviewSettings settings = (PreviewSettings) intent.getSerializableExtra(TYPE_EXTRA);

		showFragment(PreviewFragment.newInstance(settings), false);
	}
}
