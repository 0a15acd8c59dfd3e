package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleManager;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.util.CCHSyncIntentService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The CCH devices this app knows in this run, by address (the BLE device name): each device a scan
 * finds is kept as one BLEDevice. A device whose stored record is SYNCED is made permanent, so it
 * connects at once and stays connected. What the devices report (ready, lost, live call records)
 * and the app's requests for a device sync are handed on to CCHSyncIntentService. All calls are
 * made on the main thread.
 */
public class BleDeviceRegistry {
	/**
	 * The service every CCH device advertises.
	 */
	private static final UUID CCH_SERVICE_UUID = UUID.fromString("0000CAAA-0000-1000-8000-00805F9B34FB");

	private static final Map<String, BLEDevice> devices = new LinkedHashMap<>();
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static ScanListener scanListener;
	private static boolean forwarding = false;

	/**
	 * Hands the devices' local broadcasts on to the sync service, which keeps the records.
	 */
	private static final BroadcastReceiver forwarder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent service = new Intent(intent);
			service.setClass(context, CCHSyncIntentService.class);
			AppContext.startService(context, service);
		}
	};

	private static final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			ScanListener listener = scanListener;
			stopScan();
			if (listener != null) {
				listener.onScanFinished();
			}
		}
	};

	private static final BleManager.DiscoveryListener discoveryListener = new BleManager.DiscoveryListener() {
		@Override
		public void onEvent(DiscoveryEvent e) {
			onDiscovered(e.device());
		}
	};

	/**
	 * Scans for the given time, then reports onScanFinished. With Bluetooth off the listener hears
	 * onBluetoothStateChanged(false) and the scan finishes empty after the same time.
	 */
	public static void startScan(ScanListener listener, int durationMs) {
		handler.removeCallbacks(scanTimeout);
		scanListener = listener;
		boolean started = BleManager.get(AppContext.getContext()).startScan(discoveryListener);
		if (started) {
			listener.onScanStarted();
		} else {
			listener.onBluetoothStateChanged(false);
		}
		handler.postDelayed(scanTimeout, durationMs);
	}

	public static void stopScan() {
		handler.removeCallbacks(scanTimeout);
		scanListener = null;
		BleManager.get(AppContext.getContext()).stopScan();
	}

	public static synchronized BLEDevice getDevice(String address) {
		return address == null ? null : devices.get(address.toUpperCase());
	}

	public static synchronized List<BLEDevice> getConnectedDevices() {
		List<BLEDevice> list = new ArrayList<>();
		for (BLEDevice device : devices.values()) {
			if (device.isConnectedAuthorized()) {
				list.add(device);
			}
		}
		return list;
	}

	/**
	 * Found devices without an authorized connection, in the order they were found.
	 */
	public static synchronized List<BLEDevice> getDisconnectedDevices() {
		List<BLEDevice> list = new ArrayList<>();
		for (BLEDevice device : devices.values()) {
			if (!device.isConnectedAuthorized()) {
				list.add(device);
			}
		}
		return list;
	}

	/**
	 * Forgets the found devices that are neither connected nor permanent.
	 */
	public static synchronized void removeDisconnectedDevices() {
		for (BLEDevice device : getDisconnectedDevices()) {
			if (!device.isPermanent()) {
				devices.remove(device.getName().toUpperCase());
			}
		}
	}

	public static synchronized void removeDevice(BLEDevice device) {
		devices.remove(device.getName().toUpperCase());
	}

	/**
	 * Ends a setup run: a device it synced becomes permanent and connects; the other devices it
	 * found are disconnected and forgotten.
	 */
	public static synchronized void discardNewDevice() {
		for (BLEDevice device : new ArrayList<>(devices.values())) {
			if (device.isPermanent()) {
				continue;
			}
			CCHDevice stored = new CCHDevice().findByAddress(device.getName());
			if (stored != null && stored.status == CCHDevice.Status.SYNCED) {
				device.setPermanent();
				if (!device.isConnectedAuthorized()) {
					device.connect(null);
				}
			} else {
				devices.remove(device.getName().toUpperCase());
				device.disconnect((BLEDevice.Listeners.ConnectionListener) null);
			}
		}
	}

	/**
	 * Disconnects and forgets every device.
	 */
	public static synchronized void clearDevices() {
		for (BLEDevice device : new ArrayList<>(devices.values())) {
			device.disconnect((BLEDevice.Listeners.ConnectionListener) null);
		}
		devices.clear();
	}

	private static void onDiscovered(BleDevice bleDevice) {
		boolean isCch = false;
		for (UUID uuid : bleDevice.getAdvertisedServices()) {
			isCch |= CCH_SERVICE_UUID.equals(uuid);
		}
		if (!isCch) {
			return;
		}

		BLEDevice device;
		boolean found = false;
		synchronized (BleDeviceRegistry.class) {
			if (!forwarding) {
				IntentFilter filter = new IntentFilter("com.seltavio.cch.intent.ACTION_PERMANENT_READY");
				filter.addAction("com.seltavio.cch.intent.ACTION_PERMANENT_LOST");
				filter.addAction("com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG");
				LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(forwarder, filter);
				// The app's own sync requests (rules changed, a test fix) come as package broadcasts.
				IntentFilter needSync = new IntentFilter("com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC");
				if (Build.VERSION.SDK_INT >= 33) {
					AppContext.getContext().registerReceiver(forwarder, needSync, Context.RECEIVER_NOT_EXPORTED);
				} else {
					AppContext.getContext().registerReceiver(forwarder, needSync);
				}
				forwarding = true;
			}
			String address = bleDevice.getMacAddress().toUpperCase();
			device = devices.get(address);
			if (device == null) {
				CCHDevice stored = new CCHDevice().findByAddress(address);
				boolean synced = stored != null && stored.status == CCHDevice.Status.SYNCED;
				device = new BLEDevice(bleDevice, synced, bleDevice.getManufacturerData());
				devices.put(address, device);
				found = true;
			}
		}
		device.lastSeen = System.currentTimeMillis();
		if (found && scanListener != null) {
			scanListener.onDeviceFound(device);
		}
	}

	public interface ScanListener {
		void onScanStarted();

		void onDeviceFound(BLEDevice device);

		void onBluetoothStateChanged(boolean enabled);

		void onScanFinished();
	}
}
