package com.seltavio.cca.ui.cchwizard;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

/**
 * First page of the device wizard: what comes next, and whether Bluetooth must be switched on
 * first (the host asks for it when the user goes on, see DialogUtils.checkBluetooth).
 */
public class WelcomeSlide extends BLESlide {

	public WelcomeSlide(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.uifw_cch_welcome_slide;
	}

	@Override
	public void populate() {
		BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		boolean on = manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
		((TextView) findViewById(R.id.uifw_cch_welcome_text)).setText(on ? R.string.cch_welcome_text : R.string.cch_welcome_bluetooth_off);
	}
}
