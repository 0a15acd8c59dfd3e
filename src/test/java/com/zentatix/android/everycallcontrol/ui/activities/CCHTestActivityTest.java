package com.zentatix.android.everycallcontrol.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.ui.cchwizard.TestFinishSlide;
import com.seltavio.cca.ui.cchwizard.TestSearchSlide;
import com.seltavio.cca.ui.cchwizard.TestStartSlide;
import com.seltavio.cch.util.CCHCallLogReceiver;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cch.CchStandInDevice;
import cch.StandInBridge;
import unnamed.AppContext;
import unnamed.BleDeviceRegistry;

/**
 * J109: the device test switches the device's call reports on, waits for a test call and shows
 * how the device saw it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCHTestActivityTest {
	private static final String ADDRESS = "00:11:22:33:44:99";
	private StandInBridge bridge;
	/** While set, the device takes no command and answers none. */
	private boolean silent;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		bridge = StandInBridge.attach(app, new CchStandInDevice(ADDRESS, new byte[] {1, 1, 2, 2}) {
			@Override
			public synchronized void onWrite(byte[] packet, Link link) {
				if (!silent)
					super.onWrite(packet, link);
			}
		});
		CCHDevice stored = new CCHDevice();
		stored.address = ADDRESS;
		stored.name = "Home";
		stored.country = "US";
		stored.siliconId = new byte[] {1, 1, 2, 2};
		stored.status = CCHDevice.Status.SYNCED;
		assertTrue(stored.save());
	}

	@After
	public void tearDown() {
		BleDeviceRegistry.clearDevices();
	}

	@Test
	public void testCallFromWithheldNumberIsReportedAsPrivate() throws Exception {
		bridge.scanAndConnect();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCHTestActivity.class)
				.putExtra(CCHTestActivity.deviceAddressExtra, ADDRESS);
		final CCHTestActivity test = Robolectric.buildActivity(CCHTestActivity.class, intent).setup().get();
		assertTrue(test.currentSlide instanceof TestStartSlide);

		test.findViewById(R.id.cch_test_next_btn).performClick();
		assertTrue(StandInBridge.runUntil(() -> test.currentSlide instanceof TestSearchSlide, 5000));
		assertTrue(bridge.device.isLiveRecordsOn());

		bridge.ring(null);

		assertTrue(StandInBridge.runUntil(() -> test.currentSlide instanceof TestFinishSlide, 5000));
		assertEquals(CCHCallLogReceiver.CCHReason.REASON_PRIVATE_CALL, test.callReason);
	}

	@Test
	public void testCallArrivingWhileTheScreenIsOffStillFinishesTheTest() throws Exception {
		bridge.scanAndConnect();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCHTestActivity.class)
				.putExtra(CCHTestActivity.deviceAddressExtra, ADDRESS);
		ActivityController<CCHTestActivity> controller = Robolectric.buildActivity(CCHTestActivity.class, intent).setup();
		final CCHTestActivity test = controller.get();
		test.findViewById(R.id.cch_test_next_btn).performClick();
		assertTrue(StandInBridge.runUntil(() -> test.currentSlide instanceof TestSearchSlide, 5000));

		// The screen goes off while the user calls the landline from another phone.
		controller.pause().stop();
		bridge.ring("2025550143");

		assertTrue(StandInBridge.runUntil(() -> test.currentSlide instanceof TestFinishSlide, 5000));
	}

	@Test
	public void leavingBeforeTheDeviceAnswersShowsNoLateFailure() throws Exception {
		bridge.scanAndConnect();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCHTestActivity.class)
				.putExtra(CCHTestActivity.deviceAddressExtra, ADDRESS);
		CCHTestActivity test = Robolectric.buildActivity(CCHTestActivity.class, intent).setup().get();
		silent = true;
		test.findViewById(R.id.cch_test_next_btn).performClick();
		test.onBackPressed();
		assertTrue(test.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(test.currentSlide instanceof TestStartSlide);
	}
}
