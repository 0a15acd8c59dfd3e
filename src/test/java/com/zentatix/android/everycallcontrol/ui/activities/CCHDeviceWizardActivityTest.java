package com.zentatix.android.everycallcontrol.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.ui.cchwizard.FinishSlide;
import com.seltavio.cca.ui.cchwizard.LocationSlide;
import com.seltavio.cca.ui.cchwizard.NameSlide;
import com.seltavio.cca.ui.cchwizard.SearchSlide;
import com.seltavio.cca.ui.cchwizard.SyncSlide;
import com.seltavio.cca.ui.cchwizard.WelcomeSlide;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.zentatix.android.everycallcontrol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Locale;

import cch.CchStandInDevice;
import cch.StandInBridge;
import unnamed.AppContext;
import unnamed.BlacklistEntry2;
import unnamed.BleDeviceRegistry;

/**
 * J107: the setup wizard searches, picks the only device found, connects and pairs with it; J108:
 * its sync page then fills the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCHDeviceWizardActivityTest {
	private static final String ADDRESS = "00:11:22:33:44:88";
	private static final byte[] SILICON_ID = {4, 3, 2, 1};
	private StandInBridge bridge;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		bridge = StandInBridge.attach(app, new CchStandInDevice(ADDRESS, SILICON_ID));
	}

	@After
	public void tearDown() {
		BleDeviceRegistry.clearDevices();
		ShadowChoreographer.setPaused(false);
	}

	@Test
	public void searchPairsTheOnlyDeviceAndTheSyncWritesTheRulesIntoIt() throws Exception {
		BlacklistEntry2 rule = new BlacklistEntry2().setNumber(new TelephoneNumber("+12025550143", "US"));
		rule.listType = Constants.PermissionType.BLACK_LIST;
		assertTrue(rule.save());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCHDeviceWizardActivity.class)
				.addCategory(CCHDeviceWizardActivity.excludeActivateCategory);
		ActivityController<CCHDeviceWizardActivity> controller = Robolectric.buildActivity(CCHDeviceWizardActivity.class, intent).setup();
		final CCHDeviceWizardActivity wizard = controller.get();
		assertTrue(wizard.currentSlide instanceof WelcomeSlide);

		wizard.findViewById(R.id.cch_wizard_next_btn).performClick();
		assertTrue(wizard.currentSlide instanceof SearchSlide);

		assertTrue(StandInBridge.runUntil(() -> wizard.currentSlide instanceof NameSlide, 20000));
		assertTrue(wizard.currentSlide.pickedDevice.isConnectedAuthorized());
		CCHDevice stored = new CCHDevice().findByAddress(ADDRESS);
		assertEquals(CCHDevice.Status.PAIRED, stored.status);
		assertArrayEquals(SILICON_ID, stored.siliconId);

		// J108: offline, so no firmware check and no community download to wait for.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The sync page's tips fade in and out for ever: frames wait for the clock.
		ShadowChoreographer.setPaused(true);
		wizard.findViewById(R.id.cch_wizard_next_btn).performClick();
		wizard.findViewById(R.id.cch_wizard_next_btn).performClick();
		assertTrue(wizard.currentSlide instanceof SyncSlide);
		assertTrue(StandInBridge.runUntil(() -> wizard.currentSlide instanceof FinishSlide, 30000));
		assertEquals(CCHDevice.Status.SYNCED, new CCHDevice().findByAddress(ADDRESS).status);
		assertEquals(1, bridge.device.getListNumbers(0x03).length);
		controller.pause().stop().destroy();
	}

	@Test
	public void aPhoneInANetworkWithoutAnIsoCountryStillReachesTheCountryPage() throws Exception {
		// Kosovo's networks report "xk", which is not among the ISO country codes.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("xk");
		// The device is paired but not named yet; the database keeps the rows of earlier tests.
		new CCHDevice().delete(null, null);
		CCHDevice paired = new CCHDevice();
		paired.address = ADDRESS;
		paired.siliconId = SILICON_ID;
		paired.status = CCHDevice.Status.PAIRED;
		assertTrue(paired.save());
		bridge.scanAndConnect();
		// Frames wait for the clock, as the sync page's endless tips of another test may still run.
		ShadowChoreographer.setPaused(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCHDeviceWizardActivity.class)
				.putExtra(BLEDevice.EXTRA_DEVICE_ADDRESS, ADDRESS);
		ActivityController<CCHDeviceWizardActivity> controller = Robolectric.buildActivity(CCHDeviceWizardActivity.class, intent).setup();
		CCHDeviceWizardActivity wizard = controller.get();
		assertTrue(wizard.currentSlide instanceof NameSlide);

		wizard.findViewById(R.id.cch_wizard_next_btn).performClick();
		assertTrue(wizard.currentSlide instanceof LocationSlide);
		assertEquals(new Locale("", Locale.getISOCountries()[0]).getDisplayCountry(),
				((TextView) wizard.currentSlide.findViewById(R.id.cch_wizard_location_spinner_text)).getText().toString());
		controller.pause().stop().destroy();
	}
}
