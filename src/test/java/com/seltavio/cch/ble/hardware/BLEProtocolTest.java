package com.seltavio.cch.ble.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cch.CchStandInDevice;
import cch.StandInBridge;
import unnamed.AppContext;
import unnamed.BleDeviceRegistry;
import unnamed.DeviceInfo;
import unnamed.VerifiedMessage;

/**
 * The app's BLE link (BLEDevice over the SweetBlue replacement) and its blocking protocol calls,
 * against the stand-in device on Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEProtocolTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private StandInBridge bridge;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		bridge = StandInBridge.attach(app, new CchStandInDevice(ADDRESS, new byte[] {1, 2, 3, 4}));
	}

	/** Scans, connects and authenticates; returns the device once it is ready for requests. */
	private BLEDevice connect() throws Exception {
		final List<BLEDevice> found = new ArrayList<>();
		BleDeviceRegistry.startScan(new BleDeviceRegistry.ScanListener() {
			@Override
			public void onScanStarted() {
			}

			@Override
			public void onDeviceFound(BLEDevice device) {
				found.add(device);
			}

			@Override
			public void onBluetoothStateChanged(boolean enabled) {
			}

			@Override
			public void onScanFinished() {
			}
		}, 3000);
		assertTrue(StandInBridge.runUntil(() -> !found.isEmpty(), 2000));
		BleDeviceRegistry.stopScan();
		final BLEDevice device = found.get(0);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, device.getExtraData());
		final boolean[] connected = {false};
		device.connect(new BLEDevice.Listeners.EmptyConnectionListener() {
			@Override
			public void onConnect(BLEDevice d) {
				connected[0] = true;
			}
		});
		assertTrue(StandInBridge.runUntil(() -> connected[0], 5000));
		return device;
	}

	/** Runs a blocking protocol call on a worker thread while the main looper keeps going. */
	private <T> T call(final Callable<T> protocolCall) throws Exception {
		final AtomicReference<Object> result = new AtomicReference<>();
		Thread worker = new Thread(() -> {
			try {
				result.set(protocolCall.call());
			} catch (Exception e) {
				result.set(e);
			}
		});
		worker.start();
		assertTrue(StandInBridge.runUntil(() -> !worker.isAlive(), 20000));
		@SuppressWarnings("unchecked")
		T value = (T) result.get();
		return value;
	}

	@Test
	public void connectsAuthenticatesAndReadsInfo() throws Exception {
		BLEDevice device = connect();
		assertTrue(device.isConnectedAuthorized());
		assertTrue(bridge.device.isAuthorized());

		DeviceInfo info = call(() -> BLEProtocol.fetchRecord(device));
		assertNotNull(info);
		assertEquals(1, info.productId);
		assertEquals(2, info.vendorId);
		assertEquals(7, info.serial);
		assertEquals(0, info.protocolVersion);
	}

	@Test
	public void writesListIntoInactiveCopyAndActivatesIt() throws Exception {
		final BLEDevice device = connect();
		final byte[] page = new byte[256];
		Arrays.fill(page, (byte) -1);
		java.nio.ByteBuffer.wrap(page).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(0x1234L ^ 0xFEFFFFFFFFFFFFFFL);

		call(() -> BLEProtocol.fetchRecord(device));
		assertTrue(call(() -> BLEProtocol.queryPage(0, page, 5, device)));
		assertTrue(call(() -> BLEProtocol.checkStatus(device)));
		assertTrue(call(() -> BLEProtocol.sendCommand(1, device)));
		// Not active yet: the lists were written to copy 1.
		assertEquals(0, bridge.device.getListNumbers(0x03).length);
		assertTrue(call(() -> BLEProtocol.readFlag(1, device)));
		assertTrue(call(() -> BLEProtocol.queryFlag(device)));
		assertEquals(1, bridge.device.getActiveCopy());
		assertArrayEquals(new long[] {0x1234L}, bridge.device.getListNumbers(0x03));
	}

	@Test
	public void readsCallLogPageAndDeliversLiveRecordsOnlyWhileOn() throws Exception {
		final BLEDevice device = connect();
		bridge.ring("5551234");
		byte[] page = call(() -> BLEProtocol.readBytes(0, device));
		assertNotNull(page);
		assertEquals((byte) 0xFF, page[13]);
		assertEquals((byte) 0x34, page[0]);

		final List<byte[]> live = new ArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				live.add(intent.getByteArrayExtra(BLEProtocol.EXTRA_CALL_LOG_RECORD));
			}
		}, new IntentFilter("com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG"));

		bridge.ring("5550000");
		StandInBridge.runUntil(() -> false, 200);
		assertTrue(live.isEmpty());

		final boolean[] on = {false};
		BLEProtocol.setNotifyStateWithCallback(true, device, new BLEProtocol.Callback() {
			@Override
			public void onStatus(boolean result) {
				on[0] = result;
			}
		});
		assertTrue(StandInBridge.runUntil(() -> on[0], 2000));
		bridge.ring("5559999");
		assertTrue(StandInBridge.runUntil(() -> !live.isEmpty(), 2000));
		VerifiedMessage message = new VerifiedMessage(live.get(0));
		assertTrue(message.checksumValid);
		assertEquals(0, message.count);
		assertEquals(26, message.mode);
	}

	@Test
	public void refusedKeyLeavesDeviceUnauthorized() throws Exception {
		bridge.device.onWrite(authPacket(new byte[] {9, 9, 9, 9, 9, 9}), new CchStandInDevice.Link() {
			@Override
			public void notify(byte[] value) {
			}

			@Override
			public void drop() {
			}
		});
		final BLEDevice device;
		final List<BLEDevice> found = new ArrayList<>();
		BleDeviceRegistry.startScan(new BleDeviceRegistry.ScanListener() {
			public void onScanStarted() {
			}

			public void onDeviceFound(BLEDevice d) {
				found.add(d);
			}

			public void onBluetoothStateChanged(boolean enabled) {
			}

			public void onScanFinished() {
			}
		}, 3000);
		assertTrue(StandInBridge.runUntil(() -> !found.isEmpty(), 2000));
		device = found.get(0);
		final Boolean[] auth = {null};
		device.connect(new BLEDevice.Listeners.EmptyConnectionListener());
		BLEProtocol.addListener(device, (d, ok) -> auth[0] = ok);
		assertTrue(StandInBridge.runUntil(() -> auth[0] != null, 5000));
		assertFalse(auth[0]);
		assertFalse(device.isAuthorized());
		assertNull(call(() -> BLEProtocol.readBytes(0, device)));
	}

	private static byte[] authPacket(byte[] key) {
		byte[] packet = new byte[9];
		packet[0] = 0x10;
		packet[1] = 0x06;
		System.arraycopy(key, 0, packet, 2, 6);
		byte sum = 0x10;
		for (int i = 1; i < 8; i++)
			sum += packet[i];
		packet[8] = (byte) ((sum ^ 0xFF) + 1);
		return packet;
	}
}
