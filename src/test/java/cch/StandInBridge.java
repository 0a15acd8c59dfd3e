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

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * Puts the stand-in CCH device on Robolectric's Bluetooth: the adapter is switched on, the device's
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
