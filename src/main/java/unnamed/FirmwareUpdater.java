package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import java.util.Arrays;

/**
 * Flashes a firmware image onto a CCH device: the image goes out in 256-byte pages (the last padded
 * with 0xFF), then the update is started with the image size and the device restarts into it.
 * One update runs at a time, on its own thread; the listener hears on the main thread.
 */
public class FirmwareUpdater {
	private static final int PAGE_SIZE = 256;
	private static final int PAGE_RETRIES = 3;

	public interface FirmwareUpdateListener {
		void onUpdateStarted();

		void onPageProgress(int max, int progress);

		void onUpdateFinished(boolean success);
	}

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static volatile Thread running;

	public static synchronized void startUpdate(final BLEDevice device, final FirmwareUpdateListener listener, final byte[] image) {
		cancelUpdate();
		running = new Thread(new Runnable() {
			@Override
			public void run() {
				final Thread self = Thread.currentThread();
				post(self, new Runnable() {
					@Override
					public void run() {
						listener.onUpdateStarted();
					}
				});
				int pages = (image.length + PAGE_SIZE - 1) / PAGE_SIZE;
				boolean success = true;
				for (int i = 0; i < pages && success; i++) {
					byte[] page = Arrays.copyOfRange(image, i * PAGE_SIZE, (i + 1) * PAGE_SIZE);
					if ((i + 1) * PAGE_SIZE > image.length) {
						Arrays.fill(page, image.length - i * PAGE_SIZE, PAGE_SIZE, (byte) 0xFF);
					}
					success = running == self && BLEProtocol.sendPage(i, page, PAGE_RETRIES, device);
					final int max = pages;
					final int progress = i + 1;
					post(self, new Runnable() {
						@Override
						public void run() {
							listener.onPageProgress(max, progress);
						}
					});
				}
				if (success && running == self) {
					success = BLEProtocol.startFirmwareUpdate(image.length, device);
				}
				final boolean result = success;
				post(self, new Runnable() {
					@Override
					public void run() {
						listener.onUpdateFinished(result);
					}
				});
			}
		}, "FirmwareUpdater");
		running.start();
	}

	/**
	 * Stops the running update after the page in flight; its listener hears nothing more.
	 */
	public static synchronized void cancelUpdate() {
		if (running != null) {
			running = null;
			BLEProtocol.resetLatch();
		}
	}

	private static void post(final Thread owner, final Runnable task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (running == owner) {
					task.run();
				}
			}
		});
	}
}
