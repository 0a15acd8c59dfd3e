package com.zentatix.android.everycallcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.util.CCHSynchronizer;
import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;

import java.util.List;

import unnamed.BleDeviceRegistry;
import unnamed.BleUtils;
import unnamed.CchSettingsFragment;

/**
 * The CCH device screen: the settings of one paired device (the one the intent names by address,
 * else the first stored one). Without any device it starts the setup wizard at once. Settings
 * changed here are sent to the device, when it is connected, by a sync as the screen is left.
 */
public class CCHDevicesActivity extends CCAFragmentActivity {
	public static final int WIZARD_REQUEST_CODE = 0x2C1;

	public CCHDevice mSelectedDevice;
	/** Set by the settings screen when the device needs the changed settings. */
	public boolean mPendingSettingsSync = false;
	/** The pending sync runs without telling the user. */
	public boolean mSilentSettingsSync = false;

	private final BroadcastReceiver headersReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String address = intent.getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS);
			if (mSelectedDevice != null && (address == null || address.equals(mSelectedDevice.address))) {
				mSelectedDevice.reload();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cch_devices_activity);

		String address = getIntent().getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS);
		if (address != null) {
			mSelectedDevice = new CCHDevice().findByAddress(address);
		} else {
			List<CCHDevice> devices = new CCHDevice().findDevicesByPriority(null);
			mSelectedDevice = devices == null || devices.isEmpty() ? null : devices.get(0);
		}

		if (mSelectedDevice == null) {
			if (!startDeviceWizard()) {
				finish();
			}
		} else if (savedInstanceState == null || getSupportFragmentManager().getFragments().isEmpty()) {
			showFragment(this, CchSettingsFragment.class, null, false, true, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(headersReceiver,
				new IntentFilter("com.seltavio.cch.intent.ACTION_UPDATE_HEADERS"));
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(headersReceiver);
		if (mPendingSettingsSync && mSelectedDevice != null) {
			mPendingSettingsSync = false;
			BLEDevice device = BleDeviceRegistry.getDevice(mSelectedDevice.address);
			if (device != null && device.isConnectedAuthorized()) {
				new CCHSynchronizer().execute(device);
				if (!mSilentSettingsSync) {
					Toast.makeText(this, R.string.cch_settings_sync_started, Toast.LENGTH_SHORT).show();
				}
			}
			mSilentSettingsSync = false;
		}
		super.onPause();
	}

	/**
	 * Starts the setup wizard for a result: for the selected device, which must be known to the
	 * BLE registry, or for a new device when none is selected. Returns false when it cannot start.
	 */
	public boolean startDeviceWizard() {
		if (!BleUtils.isBleSupported()) {
			return false;
		}
		Intent intent = new Intent(this, CCHDeviceWizardActivity.class);
		if (mSelectedDevice != null && !TextUtils.isEmpty(mSelectedDevice.address)) {
			if (BleDeviceRegistry.getDevice(mSelectedDevice.address) == null) {
				return false;
			}
			intent.putExtra(BLEDevice.EXTRA_DEVICE_ADDRESS, mSelectedDevice.address);
		}
		startActivityForResult(intent, WIZARD_REQUEST_CODE);
		return true;
	}

	/**
	 * After setting up a new device, its settings are shown; a cancelled setup of a new device
	 * leaves the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != WIZARD_REQUEST_CODE || mSelectedDevice != null) {
			return;
		}
		List<CCHDevice> devices = new CCHDevice().findDevicesByPriority(null);
		if (resultCode == RESULT_OK && devices != null && !devices.isEmpty()) {
			mSelectedDevice = devices.get(0);
			showFragment(this, CchSettingsFragment.class, null, false, true, false);
		} else {
			finish();
		}
	}
}
