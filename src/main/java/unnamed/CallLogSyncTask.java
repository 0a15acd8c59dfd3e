package unnamed;

import android.os.AsyncTask;

import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;
import com.seltavio.cch.util.CCHCallLogReceiver;
import com.seltavio.cch.util.CCHSynchronizer;

/**
 * Fetches only the call log of a CCH device (no lists or settings), after any full sync has
 * finished. One runs at a time: the newest task is the current one until it ends.
 */
public class CallLogSyncTask extends AsyncTask<BLEDevice, Void, Boolean> {

	public interface CallLogSyncListener {
		void onSyncStarted();

		void onFinished(BLEDevice device, boolean success);

		void onUnauthorized(BLEDevice device);
	}

	private static CallLogSyncTask currentTask;

	private CallLogSyncListener listener;
	private BLEDevice device;
	private boolean unauthorized;

	public CallLogSyncTask() {
		synchronized (CallLogSyncTask.class) {
			currentTask = this;
		}
	}

	public static synchronized CallLogSyncTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * Blocks the calling thread, polling every second, until no call-log sync is running.
	 */
	public static void waitUntilIdle() {
		CallLogSyncTask task;
		while ((task = getCurrentTask()) != null && !task.isCancelled()
				&& task.getStatus() == Status.RUNNING) {
			LogHelper.logInfo(task, "CallLogSyncTask is busy, waiting...");
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void setListener(CallLogSyncListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops the task at its next step; the listener hears nothing more.
	 */
	public void cancelSync() {
		listener = null;
		cancel(false);
		BLEProtocol.resetLatch();
		clearCurrent();
	}

	private void clearCurrent() {
		synchronized (CallLogSyncTask.class) {
			if (currentTask == this) {
				currentTask = null;
			}
		}
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onSyncStarted();
		}
	}

	@Override
	protected Boolean doInBackground(BLEDevice... devices) {
		device = devices[0];
		CCHSynchronizer.waitForIdle();
		if (isCancelled()) {
			return false;
		}
		if (!device.isAuthorized()) {
			unauthorized = true;
			return false;
		}
		try {
			DeviceInfo info = BLEProtocol.fetchRecord(device);
			if (info == null || isCancelled()) {
				return false;
			}
			return new CCHCallLogReceiver(device).receiveCallLogs(info);
		} catch (Throwable e) {
			LogHelper.logErrorWithTrace(this, "Error in call log sync", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		clearCurrent();
		if (listener == null) {
			return;
		}
		if (unauthorized) {
			listener.onUnauthorized(device);
		} else {
			listener.onFinished(device, success);
		}
	}

	@Override
	protected void onCancelled(Boolean success) {
		clearCurrent();
	}
}
