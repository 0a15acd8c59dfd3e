/*
 * Base for settings screens that show SettingItem rows from one adapter in the layout's
 * rvCallBlocking list. Toggling an item writes the value to its preference, updates the item and
 * then refreshes that row.
 */
package com.zentatix.android.everycallcontrol.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;

import java.util.List;

import unnamed.BaseViewModel;
import unnamed.SettingItem;
import unnamed.SettingsAdapter;

public abstract class BaseSettingFragment<T extends BaseViewModel> extends BaseFragment<T> {

	public final SettingsAdapter adapter = new SettingsAdapter();
	public RecyclerView recyclerView;

	/**
	 * position must index both settings and the adapter, and an out-of-range index throws. The
	 * refresh is posted to the main looper, so the adapter is notified only after the current call
	 * returns.
	 */
	public void setItemChecked(boolean checked, int position, List<SettingItem> settings) {
		SettingItem setting = settings.get(position);
		setting.getPreference().set(checked);
		setting.setChecked(checked);
		new Handler(Looper.getMainLooper()).post(() -> refreshItem(position, setting));
	}

	public final void refreshItem(int position, SettingItem setting) {
		// The item is passed as a payload, so only that row is rebound.
		adapter.notifyItemChanged(position, setting);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The layout set by the subclass must contain rvCallBlocking.
		recyclerView = view.findViewById(R.id.rvCallBlocking);
		recyclerView.setAdapter(adapter);
	}
}
