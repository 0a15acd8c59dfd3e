package com.seltavio.cch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cch.CchStandInDevice;
import cch.StandInBridge;
import unnamed.AppContext;
import unnamed.BlacklistEntry;
import unnamed.BlacklistEntry2;
import unnamed.BleDeviceRegistry;
import unnamed.CallLogEntry;

/**
 * J112 (background device sync), J113 (live call records) and J114 (notices) through the sync
 * service, against the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCHSyncIntentServiceTest {
	private static final String ADDRESS = "00:11:22:33:44:77";
	private Application app;
	private StandInBridge bridge;
	private CCHDevice stored;
	private CCHSyncIntentService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		bridge = StandInBridge.attach(app, new CchStandInDevice(ADDRESS, new byte[] {9, 8, 7, 6}));
		stored = new CCHDevice();
		stored.address = ADDRESS;
		stored.name = "Home";
		stored.country = "US";
		stored.siliconId = new byte[] {9, 8, 7, 6};
		stored.status = CCHDevice.Status.SYNCED;
		stored.lastCallLogTime = System.currentTimeMillis() - 60000;
		assertTrue(stored.save());
		service = Robolectric.buildService(CCHSyncIntentService.class).create().get();
	}

	@After
	public void tearDown() {
		BleDeviceRegistry.clearDevices();
	}

	private void handle(final Intent intent) throws Exception {
		StandInBridge.onWorker(() -> {
			service.onHandleIntent(intent);
			return null;
		});
	}

	@Test
	public void needSyncSendsTheRulesToTheConnectedDeviceAndActivatesThem() throws Exception {
		BlacklistEntry2 rule = new BlacklistEntry2().setNumber(new TelephoneNumber("+12025550143", "US"));
		rule.listType = Constants.PermissionType.BLACK_LIST;
		assertTrue(rule.save());
		BlacklistEntry community = new BlacklistEntry();
		community.setNumber(new TelephoneNumber("+12025550199", "US"));
		assertTrue(community.save());
		Preferences.Option.INTERNAL_RULES_MODIFIEDAT.set(System.currentTimeMillis());
		bridge.scanAndConnect();

		handle(new Intent("com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC").putExtra(BLEDevice.EXTRA_DEVICE_ADDRESS, ADDRESS));

		// Written into the spare data copy (1), then switched to.
		assertEquals(1, bridge.device.getActiveCopy());
		assertEquals(1, bridge.device.getListNumbers(0x03).length);
		CCHDevice after = new CCHDevice().findByAddress(ADDRESS);
		assertTrue(after.syncStatus.hasFlag(1));
		assertTrue(after.syncAt > 0);
		assertEquals("1.2.7", after.firmwareVersion.toVersionString());
	}

	@Test
	public void recentlySyncedDeviceOnlyHandsOverItsNewCalls() throws Exception {
		stored.syncAt = System.currentTimeMillis();
		assertTrue(stored.save());
		bridge.ring("2025550101");
		bridge.ring("2025550102");
		bridge.ring("2025550103");
		bridge.scanAndConnect();

		handle(new Intent("com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC").putExtra(BLEDevice.EXTRA_DEVICE_ADDRESS, ADDRESS));

		CCHDevice after = new CCHDevice().findByAddress(ADDRESS);
		assertEquals(3, new CallLogEntry().count(CallLogEntry.CCH_ID + " = ?", new String[] {String.valueOf(after.rowId)}));
		assertEquals(39, after.lastCallLogIndex);
		// Only the call log: no data copy was written or switched.
		assertEquals(0, bridge.device.getActiveCopy());
	}

	@Test
	public void aFullCallLogPageHandsOverItsLastCallToo() throws Exception {
		stored.syncAt = System.currentTimeMillis();
		assertTrue(stored.save());
		// A page holds 19 records, so the 20th call starts the next page.
		for (int i = 0; i < 20; i++)
			bridge.ring("20255501" + (10 + i));
		bridge.scanAndConnect();

		handle(new Intent("com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC").putExtra(BLEDevice.EXTRA_DEVICE_ADDRESS, ADDRESS));

		CCHDevice after = new CCHDevice().findByAddress(ADDRESS);
		assertEquals(20, new CallLogEntry().count(CallLogEntry.CCH_ID + " = ?", new String[] {String.valueOf(after.rowId)}));
		assertEquals(1, after.lastCallLogPage);
		assertEquals(13, after.lastCallLogIndex);
	}

	@Test
	public void firmwareNoticeOpensTheDeviceScreen() throws Exception {
		handle(new Intent("com.seltavio.cch.intent.ACTION_CCH_FIRMWARE_NEED_UPDATE"));

		android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification notice = shadowOf(manager).getNotification(1331);
		Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(com.zentatix.android.everycallcontrol.CCHDevicesActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void liveCallRecordIsStoredAndMovesTheReadPosition() throws Exception {
		BLEDevice device = bridge.scanAndConnect();
		final boolean[] on = {false};
		BLEProtocol.setNotifyStateWithCallback(true, device, new BLEProtocol.Callback() {
			@Override
			public void onStatus(boolean result) {
				on[0] = result;
			}
		});
		assertTrue(StandInBridge.runUntil(() -> on[0], 3000));

		bridge.ring("2025550143");
		// The registry hands the device's local broadcasts on to the service (the first one told
		// that the device is ready).
		final Intent[] record = {null};
		assertTrue(StandInBridge.runUntil(() -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				if (next.hasExtra(BLEProtocol.EXTRA_CALL_LOG_RECORD))
					record[0] = next;
			}
			return record[0] != null;
		}, 3000));
		handle(record[0]);

		CCHDevice after = new CCHDevice().findByAddress(ADDRESS);
		assertEquals(1, new CallLogEntry().count(CallLogEntry.CCH_ID + " = ?", new String[] {String.valueOf(after.rowId)}));
		assertEquals(0, after.lastCallLogPage);
		assertEquals(13, after.lastCallLogIndex);
	}
}
