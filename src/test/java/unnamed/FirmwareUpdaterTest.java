package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cch.CchStandInDevice;
import cch.StandInBridge;

/**
 * J108: flashing firmware onto the device (the sync slide's update step) against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirmwareUpdaterTest {
	private StandInBridge bridge;
	private final int[] pages = {0, 0};
	private Boolean finished;

	private final FirmwareUpdater.FirmwareUpdateListener listener = new FirmwareUpdater.FirmwareUpdateListener() {
		@Override
		public void onUpdateStarted() {
		}

		@Override
		public void onPageProgress(int max, int progress) {
			pages[0] = max;
			pages[1] = progress;
		}

		@Override
		public void onUpdateFinished(boolean success) {
			finished = success;
		}
	};

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		bridge = StandInBridge.attach(app, new CchStandInDevice("00:11:22:33:44:66", new byte[] {5, 6, 7, 8}));
	}

	@After
	public void tearDown() {
		FirmwareUpdater.cancelUpdate();
		BleDeviceRegistry.clearDevices();
	}

	@Test
	public void sendsImagePagesThenRestartsDeviceIntoIt() throws Exception {
		final BLEDevice device = bridge.scanAndConnect();
		// As the sync slide does: the info record comes first (it also tells that pages are checksummed).
		StandInBridge.onWorker(() -> BLEProtocol.fetchRecord(device));
		byte[] image = new byte[600];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) i;

		FirmwareUpdater.startUpdate(device, listener, image);

		assertTrue(StandInBridge.runUntil(() -> finished != null, 20000));
		assertTrue(finished);
		assertEquals(3, pages[0]);
		assertEquals(3, pages[1]);
		assertEquals(600, bridge.device.getFirmwareBytes());
		// The device restarted; the app's link comes back and authenticates again.
		assertTrue(StandInBridge.runUntil(device::isConnectedAuthorized, 5000));
	}

	@Test
	public void refusedPagesEndTheUpdateUnsuccessfully() throws Exception {
		bridge.device.onWrite(new byte[] {0x10, 0x06, 1, 1, 1, 1, 1, 1, (byte) 0xE4}, new CchStandInDevice.Link() {
			@Override
			public void notify(byte[] value) {
			}

			@Override
			public void drop() {
			}
		});
		final BLEDevice device = bridge.scanAndConnect();

		FirmwareUpdater.startUpdate(device, listener, new byte[300]);

		assertTrue(StandInBridge.runUntil(() -> finished != null, 30000));
		assertFalse(finished);
		assertEquals(0, bridge.device.getFirmwareBytes());
	}
}
