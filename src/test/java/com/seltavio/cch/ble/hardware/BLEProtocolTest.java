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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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
@Config(application = Application.class)
public class BLEProtocolTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private StandInBridge bridge;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		bridge = StandInBridge.attach(app, new CchStandInDevice(ADDRESS, new byte[] {1, 2, 3, 4}));
	}

	@After
	public void tearDown() {
		BleDeviceRegistry.clearDevices();
	}

	private BLEDevice connect() throws Exception {
		return bridge.scanAndConnect();
	}

	private <T> T call(final Callable<T> protocolCall) throws Exception {
		return StandInBridge.onWorker(protocolCall);
	}

	@Test
	public void connectsAuthenticatesAndReadsInfo() throws Exception {
		BLEDevice device = connect();
		assertArrayEquals(new byte[] {1, 2, 3, 4}, device.getExtraData());
		assertTrue(device.isConnectedAuthorized());
		assertTrue(bridge.device.isAuthorized());

		DeviceInfo info = call(() -> BLEProtocol.fetchRecord(device));
		assertNotNull(info);
		assertEquals(1, info.firmwareMajor);
		assertEquals(2, info.firmwareMinor);
		assertEquals(7, info.firmwarePatch);
		assertEquals(0, info.activeDataCopy);
	}

	@Test
	public void writesListIntoInactiveCopyAndActivatesIt() throws Exception {
		final BLEDevice device = connect();
		final byte[] page = new byte[256];
		Arrays.fill(page, (byte) -1);
		java.nio.ByteBuffer.wrap(page).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(0x1234L ^ 0xFEFFFFFFFFFFFFFFL);

		call(() -> BLEProtocol.fetchRecord(device));
		assertTrue(call(() -> BLEProtocol.writeBlockedPage(0, page, 5, device)));
		assertTrue(call(() -> BLEProtocol.flushBlockedPages(device)));
		assertTrue(call(() -> BLEProtocol.setBlockedListSize(1, device)));
		// Not active yet: the lists were written to copy 1.
		assertEquals(0, bridge.device.getListNumbers(0x03).length);
		assertTrue(call(() -> BLEProtocol.selectDataCopy(1, device)));
		assertTrue(call(() -> BLEProtocol.applyChanges(device)));
		assertEquals(1, bridge.device.getActiveCopy());
		assertArrayEquals(new long[] {0x1234L}, bridge.device.getListNumbers(0x03));
	}

	@Test
	public void readsCallLogPageAndDeliversLiveRecordsOnlyWhileOn() throws Exception {
		final BLEDevice device = connect();
		bridge.ring("5551234");
		byte[] page = call(() -> BLEProtocol.readCallLogPage(0, device));
		assertNotNull(page);
		assertEquals((byte) 0xFF, page[13]);
		// Last two digits first: the number is a little-endian long of BCD pairs.
		assertEquals(34, page[0]);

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
		assertEquals(0, message.page);
		assertEquals(26, message.offset);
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
		final BLEDevice device = connect();
		assertFalse(device.isAuthorized());
		assertNull(call(() -> BLEProtocol.readCallLogPage(0, device)));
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
