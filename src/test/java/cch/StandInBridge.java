package cch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.seltavio.cch.ble.hardware.BLEDevice;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.BleDeviceRegistry;

/**
 * Puts the stand-in CCH device on Robolectric's Bluetooth: the phone has Bluetooth LE and the adapter
 * is switched on, the device's
 * advertisement is a scan result, and every GATT client connection to its address is joined to it:
 * the link connects, offers the device's service, hands each characteristic write to the device and
 * delivers its answers as notifications, as a radio would, on the main looper.
 */
public final class StandInBridge implements CchStandInDevice.Link {
	public final CchStandInDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic characteristic;

	private StandInBridge(CchStandInDevice device) {
		this.device = device;
	}

	public static StandInBridge attach(Context context, CchStandInDevice device) {
		final StandInBridge bridge = new StandInBridge(device);
		shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		adapter.enable();
		BluetoothDevice remote = adapter.getRemoteDevice(device.address);
		shadowOf(remote).setGattConnectionInterceptor(bridge::onNewGatt);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(remote,
				ScanRecord.parseFromBytes(device.advertisement()), -50, SystemClock.elapsedRealtimeNanos()));
		return bridge;
	}

	private void onNewGatt(BluetoothGatt newGatt) {
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		BluetoothGattService service = device.createService();
		characteristic = service.getCharacteristic(CchStandInDevice.CHARACTERISTIC_UUID);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);
		gatt = newGatt;
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED)
					device.onDisconnected();
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				final byte[] value = c.getValue().clone();
				main.post(() -> device.onWrite(value, StandInBridge.this));
			}
		});
		main.post(() -> shadow.notifyConnection(device.address));
	}

	@Override
	public void notify(final byte[] value) {
		final BluetoothGatt g = gatt;
		main.post(() -> app.onCharacteristicChanged(g, characteristic, value));
	}

	/** The device restarts: the link drops and the next connection attempt reaches it again. */
	@Override
	public void drop() {
		final BluetoothGatt g = gatt;
		device.onDisconnected();
		main.post(() -> shadowOf(g).notifyDisconnection(device.address));
	}

	/** A call reaches the device's line now. */
	public void ring(String digits) {
		device.ring(digits, Calendar.getInstance(), this);
	}

	/**
	 * Finds the device with a registry scan and connects the app's BLEDevice to it; returns once
	 * the connection is set up (authorized or not). A permanent device connects by itself.
	 */
	public BLEDevice scanAndConnect() throws Exception {
		final List<BLEDevice> found = new ArrayList<>();
		BleDeviceRegistry.startScan(new BleDeviceRegistry.ScanListener() {
			@Override
			public void onScanStarted() {
			}

			@Override
			public void onDeviceFound(BLEDevice d) {
				found.add(d);
			}

			@Override
			public void onBluetoothStateChanged(boolean enabled) {
			}

			@Override
			public void onScanFinished() {
			}
		}, 3000);
		if (!runUntil(() -> !found.isEmpty(), 2000))
			throw new AssertionError("the scan did not find the stand-in device");
		BleDeviceRegistry.stopScan();
		final BLEDevice d = found.get(0);
		if (d.isPermanent()) {
			// A device set up before connects by itself as soon as it is found.
			if (!runUntil(d::isConnectedAuthorized, 5000))
				throw new AssertionError("the permanent device did not connect");
			return d;
		}
		final boolean[] connected = {false};
		d.connect(new BLEDevice.Listeners.EmptyConnectionListener() {
			@Override
			public void onConnect(BLEDevice device) {
				connected[0] = true;
			}
		});
		if (!runUntil(() -> connected[0], 5000))
			throw new AssertionError("the stand-in device did not connect");
		return d;
	}

	/** Runs a blocking app call on a worker thread while the main looper keeps going. */
	@SuppressWarnings("unchecked")
	public static <T> T onWorker(final Callable<T> call) throws Exception {
		final AtomicReference<Object> result = new AtomicReference<>();
		Thread worker = new Thread(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				result.set(e);
			}
		});
		// A call stuck on the protocol's latch must not keep the test JVM alive.
		worker.setDaemon(true);
		worker.start();
		if (!runUntil(() -> !worker.isAlive(), 30000))
			throw new AssertionError("the worker did not finish");
		if (result.get() instanceof Exception)
			throw (Exception) result.get();
		return (T) result.get();
	}

	/**
	 * Runs the main looper (and its delayed tasks, as time passes) until the condition holds or
	 * the given time runs out; worker threads of the app keep running meanwhile.
	 */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			looper.idle();
			if (condition.call())
				return true;
			looper.idleFor(java.time.Duration.ofMillis(10));
			Thread.sleep(2);
		}
		return condition.call();
	}
}
