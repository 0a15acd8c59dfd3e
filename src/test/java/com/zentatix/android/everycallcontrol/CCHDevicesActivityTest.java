package com.zentatix.android.everycallcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import cch.CchStandInDevice;
import cch.StandInBridge;
import unnamed.AppContext;
import unnamed.BleDeviceRegistry;

/**
 * J106 (device settings) and J110 (support request) on the device screen, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCHDevicesActivityTest {
	private static final String ADDRESS = "00:11:22:33:44:AA";
	private Application app;
	private StandInBridge bridge;
	private CCHDevice stored;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		bridge = StandInBridge.attach(app, new CchStandInDevice(ADDRESS, new byte[] {0x0A, 0x0B, 0x0C, 0x0D}));
		stored = new CCHDevice();
		stored.address = ADDRESS;
		stored.name = "Home";
		stored.country = "US";
		stored.siliconId = new byte[] {0x0A, 0x0B, 0x0C, 0x0D};
		stored.status = CCHDevice.Status.SYNCED;
		assertTrue(stored.save());
	}

	@After
	public void tearDown() {
		BleDeviceRegistry.clearDevices();
	}

	private ActivityController<CCHDevicesActivity> open() throws Exception {
		bridge.scanAndConnect();
		return Robolectric.buildActivity(CCHDevicesActivity.class,
				new Intent(app, CCHDevicesActivity.class).putExtra(BLEDevice.EXTRA_DEVICE_ADDRESS, ADDRESS)).setup();
	}

	@Test
	public void changedBlockingOptionIsSentToTheDeviceOnLeaving() throws Exception {
		ActivityController<CCHDevicesActivity> controller = open();
		CheckBox blockUnknown = controller.get().findViewById(R.id.cch_settings_block_unknown_calls);
		assertFalse(blockUnknown.isChecked());

		blockUnknown.performClick();
		assertTrue(new CCHDevice().findByAddress(ADDRESS).settings.isBlockUnknownCalls());
		controller.pause();

		assertTrue(StandInBridge.runUntil(() -> (bridge.device.getSettings() & (1 << 3)) != 0, 20000));
	}

	@Test
	public void supportRequestWritesTheDeviceInfoAndOpensSupport() throws Exception {
		final CCHDevicesActivity activity = open().get();

		activity.findViewById(R.id.cch_settings_device_support_request).performClick();

		assertTrue(StandInBridge.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		File info = new File(app.getFilesDir(), stored.getSiliconIdHex() + ".dat");
		assertEquals(17, info.length());
	}

	@Test
	public void aDeviceSetUpWhileTheScreenWasRecreatedShowsItsSettings() throws Exception {
		// No device is set up yet; the database keeps the rows of earlier tests.
		assertTrue(stored.delete());
		new CCHDevice().delete(null, null);
		bridge.scanAndConnect();
		ActivityController<CCHDevicesActivity> controller = Robolectric.buildActivity(CCHDevicesActivity.class).setup();
		Intent wizard = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(CCHDeviceWizardActivity.class.getName(), wizard.getComponent().getClassName());

		// The wizard stores the new device while the screen behind it is recreated (a rotation).
		assertTrue(stored.save());
		controller.recreate();
		controller.get().onActivityResult(CCHDevicesActivity.WIZARD_REQUEST_CODE, Activity.RESULT_OK, null);

		assertNotNull(controller.get().findViewById(R.id.cch_settings_block_unknown_calls));
	}
}
