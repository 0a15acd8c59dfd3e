package com.zentatix.android.everycallcontrol.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.ui.cchwizard.NameSlide;
import com.seltavio.cca.ui.cchwizard.SearchSlide;
import com.seltavio.cca.ui.cchwizard.WelcomeSlide;
import com.zentatix.android.everycallcontrol.R;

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
import unnamed.BleDeviceRegistry;

/**
 * J107: the setup wizard searches, picks the only device found, connects and pairs with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCHDeviceWizardActivityTest {
	private static final String ADDRESS = "00:11:22:33:44:88";
	private static final byte[] SILICON_ID = {4, 3, 2, 1};

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		StandInBridge.attach(app, new CchStandInDevice(ADDRESS, SILICON_ID));
	}

	@After
	public void tearDown() {
		BleDeviceRegistry.clearDevices();
	}

	@Test
	public void searchPicksTheOnlyDeviceAndPairsWithIt() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCHDeviceWizardActivity.class)
				.addCategory(CCHDeviceWizardActivity.excludeActivateCategory);
		final CCHDeviceWizardActivity wizard = Robolectric.buildActivity(CCHDeviceWizardActivity.class, intent).setup().get();
		assertTrue(wizard.currentSlide instanceof WelcomeSlide);

		wizard.findViewById(R.id.cch_wizard_next_btn).performClick();
		assertTrue(wizard.currentSlide instanceof SearchSlide);

		assertTrue(StandInBridge.runUntil(() -> wizard.currentSlide instanceof NameSlide, 20000));
		assertTrue(wizard.currentSlide.pickedDevice.isConnectedAuthorized());
		CCHDevice stored = new CCHDevice().findByAddress(ADDRESS);
		assertEquals(CCHDevice.Status.PAIRED, stored.status);
		assertArrayEquals(SILICON_ID, stored.siliconId);
	}
}
