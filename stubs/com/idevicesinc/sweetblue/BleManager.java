/*
 * Working replacement for SweetBlue's com.idevicesinc.sweetblue.BleManager (the library is not served
 * here), over android.bluetooth: one manager per application, BLE scanning with BluetoothLeScanner and
 * one BleDevice per MAC address for every peripheral a scan has found. Discovery events are delivered
 * on the main thread, as SweetBlue does by default.
 */
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleManager {
	private static BleManager instance;

	final Context context;
	final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, BleDevice> devices = new HashMap<>();
	private DiscoveryListener discoveryListener;
	private boolean scanning;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onDiscovered(result);
				}
			});
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results)
				onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	};

	private BleManager(Context context) {
		this.context = context;
	}

	public static synchronized BleManager get(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app)
			instance = new BleManager(app);
		return instance;
	}

	public boolean isBleSupported() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && getAdapter() != null;
	}

	/**
	 * The device a scan has found under this address, or null when no scan found it yet.
	 */
	public synchronized BleDevice getDevice(String macAddress) {
		return macAddress == null ? null : devices.get(macAddress.toUpperCase());
	}

	/**
	 * Scans until stopScan; each advertisement is reported, found devices again on every sighting.
	 * Returns false when Bluetooth is off or missing, and nothing is reported then.
	 */
	public boolean startScan(DiscoveryListener listener) {
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null || !adapter.isEnabled())
			return false;
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner == null)
			return false;
		discoveryListener = listener;
		if (scanning)
			scanner.stopScan(scanCallback);
		scanning = true;
		scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
		return true;
	}

	public void stopScan() {
		discoveryListener = null;
		if (!scanning)
			return;
		scanning = false;
		BluetoothAdapter adapter = getAdapter();
		BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
		if (scanner != null && adapter.isEnabled())
			scanner.stopScan(scanCallback);
	}

	BluetoothAdapter getAdapter() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager != null ? manager.getAdapter() : null;
	}

	private void onDiscovered(ScanResult result) {
		if (!scanning || result.getDevice() == null)
			return;
		BleDevice device;
		synchronized (this) {
			String address = result.getDevice().getAddress().toUpperCase();
			device = devices.get(address);
			if (device == null) {
				device = new BleDevice(this, result.getDevice());
				devices.put(address, device);
			}
		}
		device.onAdvertised(result.getScanRecord());
		if (discoveryListener != null)
			discoveryListener.onEvent(new DiscoveryListener.DiscoveryEvent(device));
	}

	public interface DiscoveryListener {
		void onEvent(DiscoveryEvent e);

		class DiscoveryEvent {
			private final BleDevice device;

			DiscoveryEvent(BleDevice device) {
				this.device = device;
			}

			public BleDevice device() {
				return device;
			}
		}
	}
}
