package com.zentatix.android.everycallcontrol.ui.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentatix.android.everycallcontrol.R;

import unnamed.MessageAppInfo;

/**
 * Settings of one messaging app that takes this app's blocking data (given by
 * DATA_SHARE_PACKAGE_EXTRA): sharing on or off, and making it the default SMS app.
 */
public class ThirdPartySettingsFragment extends Fragment {

	public static final String DATA_SHARE_PACKAGE_EXTRA = ThirdPartySettingsFragment.class.getName() + ".DATA_SHARE_PACKAGE";

	private MessageAppInfo app;
	private Button defaultButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		app = MessageAppInfo.find(args == null ? null : args.getString(DATA_SHARE_PACKAGE_EXTRA));

		LinearLayout layout = new LinearLayout(requireContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(requireContext());
		title.setText(getAppLabel());
		layout.addView(title);

		Switch share = new Switch(requireContext());
		share.setText(R.string.data_third_party_share);
		share.setChecked(app != null && app.isEnabled());
		share.setEnabled(app != null && app.isInstalled());
		share.setOnCheckedChangeListener((button, checked) -> app.setEnabled(checked));
		layout.addView(share);

		defaultButton = new Button(requireContext());
		defaultButton.setText(R.string.data_third_party_make_default);
		defaultButton.setOnClickListener(v -> app.requestDefault());
		layout.addView(defaultButton);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The user may come back from the default-app dialog.
		defaultButton.setVisibility(app != null && app.isInstalled() && !app.isDefault() ? View.VISIBLE : View.GONE);
	}

	private CharSequence getAppLabel() {
		if (app == null) return getString(R.string.data_third_party_not_installed);
		PackageManager pm = requireContext().getPackageManager();
		try {
			return pm.getApplicationLabel(pm.getApplicationInfo(app.getPackageName(), 0));
		} catch (PackageManager.NameNotFoundException e) {
			return getString(R.string.data_third_party_not_installed);
		}
	}
}
