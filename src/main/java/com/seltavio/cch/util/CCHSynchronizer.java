/*
 * Runs a background sync that copies one device's stored lists and settings to a BLE device over
 * BLEProtocol, and keeps the active task in a static field. The call path is doInBackground, then
 * syncDevice, then runSync. runSync reads the device info and updates the firmware records, writes
 * community pages into RecordLogger files and sends them, receives call logs, and sends the block
 * list, the allow list and the settings. It then activates the other data copy and marks that copy
 * up to date. Progress travels as (total, current, stage ordinal) through publishProgress to
 * onProgressUpdate, and the finish callbacks clear the static instance, the idle flag and the
 * protocol latch.
 */
package com.seltavio.cch.util;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Constants.PermissionType;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import unnamed.BlacklistEntry;
import unnamed.CallLogSyncTask;
import unnamed.DeviceInfo;
import unnamed.FirmwareHistory;
import unnamed.LogHelper;
import unnamed.RecordLogger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CCHSynchronizer extends AsyncTask<BLEDevice, Integer, Boolean> {
	/**
	 * Set by the constructor. onPostExecute always clears it, while onCancelled clears it only
	 * when it still points at that task, so a replacement task is not dropped.
	 */
	private static CCHSynchronizer instance = null;
	/**
	 * Shared by all tasks. onPreExecute clears it and onPostExecute sets it. onCancelled sets it
	 * only when no stored instance is still RUNNING.
	 */
	private static boolean idle = true;
	/**
	 * A weak reference, so the listener can be collected while the task runs. cancelSync sets it
	 * to null, which stops every later callback.
	 */
	private WeakReference<ProgressListener> listenerRef = null;
	/**
	 * Set in syncDevice. cancelSync sets it to null, and each later step in runSync and
	 * sendCommunity then counts as a failure.
	 */
	private WeakReference<BLEDevice> deviceRef = null;
	/**
	 * Read only to pick the wording of the firmware history message.
	 */
	public boolean specificUnit = false;
	
	/**
	 * Stages travel as ordinals through the Integer progress values and are mapped back by index
	 * in onProgressUpdate.
	 */
	public static enum CCHStage {
		COMMUNITY,
		CALL_LOGS,
		BLACK_LIST,
		ALLOW_LIST
	}

	/**
	 * onStart, onFinished and most onProgress calls arrive through the AsyncTask main-thread
	 * callbacks. The CALL_LOGS onProgress calls come directly from runSync on the background
	 * thread.
	 */
	public interface ProgressListener {
		public void onStart();
		public void onProgress(int max, int current, CCHStage stage);
		public void onFinished(BLEDevice device, boolean success);
	}
	
	/**
	 * Writes every block list record for dev into the RecordLogger files. It then opens them for
	 * reading only to learn the page counts. An empty list writes no record, and cancelling stops
	 * writing but still closes the files.
	 */
	private RecordLogger.PageCounts buildCommunityPages(CCHDevice dev) {
		BlacklistEntry record = new BlacklistEntry();
		Cursor c = record.queryFor(dev);
		RecordLogger logger = new RecordLogger();
		logger.open();
		// The moveToFirst guard plus do-while writes the first row before any cancellation check,
		// then checks cancellation after each record.
		if (c != null && c.moveToFirst()) do {
			record.fromCursor(c);
			logger.writeRecord(record.record);
		} while(!isCancelled() && c.moveToNext());
		if (c != null)
			c.close();
		logger.close();
		
		// Opening the readers is only a way to get the page counts. The files remain on disk for
		// sendCommunity to read again.
		RecordLogger.PageCounts pc = logger.openForReading();
		logger.closeReaders();
		return pc;
	}

	/**
	 * Reads back the pages that buildCommunityPages left in the RecordLogger files and sends them
	 * with indexes 0, 1, 2 and so on. total is used only for progress. A failed send or a
	 * cancellation closes the readers and returns false without deleting the files. The files are
	 * deleted only after every page has been read, and the flush and size calls run only when page
	 * counts were obtained.
	 */
	private boolean sendCommunity(int total) {
		RecordLogger logger = new RecordLogger();
		RecordLogger.PageCounts pc = logger.openForReading();

		publishProgress(total, 0, CCHStage.COMMUNITY.ordinal());
		byte[] data = logger.readPage();
		int i = 0;
		while(data != null) {
			LogHelper.logInfo(this, "Sending CBL page " + i + " of " + (pc.indexPages + pc.dataPages));
			// A null deviceRef means cancelSync has run, and it is treated like a failed send.
			if (deviceRef == null || !BLEProtocol.sendPage(i, data, 5, deviceRef.get())) {
				LogHelper.logError(this, "Giving up on sending page");
				logger.closeReaders();
				return false;
			}
			if (isCancelled()) {
				logger.closeReaders();
				return false;
			}
			i++;
			data = logger.readPage();
			// Progress is published after the next read, so current equals the number of pages
			// already sent.
			publishProgress(total, i, CCHStage.COMMUNITY.ordinal());
		}
		logger.closeReaders();
		RecordLogger.deleteFiles();

		if (pc != null && (deviceRef == null || !BLEProtocol.flushCommunityPages(deviceRef.get()))) {
			LogHelper.logError(this, "Error flushing CBL page");
			return false;
		}
		if (pc != null && (deviceRef == null || !BLEProtocol.setCommunityListSize(pc.indexPages, pc.dataPages, deviceRef.get()))) {
			LogHelper.logError(this, "Error Setting CBL boundaries");
			return false;
		}
		return true;
	}

	/**
	 * Packs the permitted numbers for type into 256-byte pages of little-endian longs, writes them
	 * to the block or allow area, then flushes and sets the list size. Example: 70 numbers give
	 * ceil(70 / 32) = 3 pages, and the third holds 6 numbers followed by 26 slots of 0xFF bytes.
	 * With no numbers, zero pages are written, but the flush still runs and a size of 0 is set.
	 */
	private boolean sendPermissionList(BLEDevice device, PermissionType type, CCHDevice cch) {
		Long[] numLst = cch.getPermittedNumbers(type, 8192);
		byte[] page = new byte[256];
		ByteBuffer buff = ByteBuffer.wrap(page);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		// a page holds 32 numbers of 8 bytes each
		int pages = (int) Math.ceil((double) numLst.length / 32);
		boolean flushed = true;
		int i = 0;
		while (i < pages) {
			if (isCancelled())
				return false;
			// rewind puts the write position back at byte 0 for each page, and the fill pads any
			// unused slots with -1 bytes.
			buff.rewind();
			Arrays.fill(page, (byte) -1);

			int from = i * 32;
			int to = Math.min(from + 32, numLst.length);
			for (int p = from; p < to; p++) {
				buff.putLong(numLst[p]);
			}
			LogHelper.logInfo(this, "Sending " + type.name() + " page " + i + " of " + pages);
			if (type == PermissionType.BLACK_LIST) {
				if (!BLEProtocol.writeBlockedPage(i, page, 5, device)) {
					LogHelper.logError(this, "Giving up on sending page");
					return false;
				}
			} else {
				if (!BLEProtocol.writeAllowedPage(i, page, 5, device)) {
					LogHelper.logError(this, "Giving up on sending page");
					return false;
				}
			}
			
			publishProgress(pages, i + 1, type == PermissionType.BLACK_LIST ? 
					CCHStage.BLACK_LIST.ordinal() : 
					CCHStage.ALLOW_LIST.ordinal());
			i++;
		}

		// The flush runs once, after every page. The list size is set only when the flush
		// succeeded.
		if (type == PermissionType.BLACK_LIST) {
			if (!BLEProtocol.flushBlockedPages(device))
				flushed = false;
		} else {
			if (!BLEProtocol.flushAllowedPages(device))
				flushed = false;
		}

		if (flushed) {
			if (type == PermissionType.BLACK_LIST) {
				if (!BLEProtocol.setBlockedListSize(pages, device)) {
					LogHelper.logError(this, "Error Setting PBL boundaries");
					return false;
				}
			} else {
				if (!BLEProtocol.setAllowedListSize(pages, device)) {
					LogHelper.logError(this, "Error Setting PBL boundaries");
					return false;
				}
			}
			return true;
		} else {
			LogHelper.logError(this, "Error flushing " + type.name() + " page");
			return false;
		}
	}

	/**
	 * It synchronizes on the class, the same lock that clearInstance uses.
	 */
	@Nullable
	public synchronized static CCHSynchronizer getInstance() {
		return instance;
	}
	
	/**
	 * Polls once a second and returns when no instance is stored or the stored one is cancelled.
	 * Exceptions from sleep, including interruption, are ignored.
	 */
	public static void waitForIdle() {
		while(getInstance() != null && !getInstance().isCancelled()) {
			LogHelper.logInfo(getInstance(), "CCHSynchronizer is busy, waiting...");
			try {
				Thread.sleep(1000L);
			} catch(Exception e) {}
		}
	}
	
	public static boolean isIdle() {
		return idle;
	}
	
	/**
	 * cancelSync marks the previous task as cancelled, so waitForIdle does not block on it, and
	 * the new task then replaces it as the instance.
	 */
	public CCHSynchronizer() {
		if (instance != null)
			instance.cancelSync();
		waitForIdle();
		CCHSynchronizer.instance = this;
	}
	
	private synchronized static void clearInstance() {
		CCHSynchronizer.instance = null;
	}

	private Boolean runSync() {
		CCHDevice hardware = new CCHDevice().findByAddress(deviceRef.get().getName());
		// A device without a country stops the sync before any BLE traffic.
		if (TextUtils.isEmpty(hardware.country)) {
			LogHelper.logError(this, "Device country is not set");
			return false;
		}

		if (deviceRef != null && deviceRef.get() != null) {
			if(!deviceRef.get().isAuthorized()) {
				LogHelper.logError(this, "Device is not authorized to perform sync");
				return false;
			}
			
			if (isCancelled())
				return false;
			// Waits for any call log sync to go idle before this task talks to the device.
			CallLogSyncTask.waitUntilIdle();
			
			DeviceInfo info = BLEProtocol.fetchRecord(deviceRef.get());
			if (info == null) {
				LogHelper.logError(this, "Error getting device info!");
				return false;
			}
			
			hardware.availableFeatures = info.capabilities;
			
			CCHDevice.FirmwareVersion fv = new CCHDevice.FirmwareVersion(info.firmwareMajor, info.firmwareMinor, info.firmwarePatch);
			
			// A history entry is saved only when the stored firmware differs from the reported
			// firmware and the device status is SYNCED.
			if (!hardware.firmwareVersion.toVersionString().equals(fv.toVersionString()) && hardware.status == CCHDevice.Status.SYNCED) {
				FirmwareHistory.save(new FirmwareHistory(hardware.getSiliconIdHex(), fv.toVersionString(),
					String.format("Firmware updated from %s to %s (%s)",
						hardware.firmwareVersion.toVersionString(), 
						fv.toVersionString(),
						specificUnit ? "specific for the unit" : "stock")));
				FirmwareHistory.flush();
			}
			
			// firmwareVersionForUpdate takes the reported version when it still equals a
			// default-constructed version or when the firmware changed. Otherwise it keeps its
			// value.
			if (hardware.firmwareVersionForUpdate.toVersionString().equals(new CCHDevice.FirmwareVersion().toVersionString()) 
					|| !hardware.firmwareVersion.toVersionString().equals(fv.toVersionString()))
				hardware.firmwareVersionForUpdate = fv;
			hardware.firmwareVersion = fv;
			hardware.save();
			
			if (info.capabilities.bondRequired) {
				deviceRef.get().bondDefault();
			}

			RecordLogger.PageCounts pc = null;
			// Pages are built only while a data copy is out of date. When both are up to date,
			// leftover files are deleted and numCblPages is 0.
			if (!hardware.syncStatus.isFullySynced()) {
				pc = buildCommunityPages(hardware);
			}

			if (hardware.syncStatus.isFullySynced())
				RecordLogger.deleteFiles();
			
			if (isCancelled())
				return false;
			
			// The same index, 1 - activeDataCopy, is checked here, activated by selectDataCopy and
			// marked up to date at the end. With activeDataCopy 0 it is 1.
			if (!hardware.syncStatus.hasFlag(1 - info.activeDataCopy)) {
				// Example: page counts of 3 data pages and 1 index page give a progress total of
				// 4. Without page counts the total is 0.
				int numCblPages = pc != null ? pc.dataPages + pc.indexPages : 0;
				if (!sendCommunity(numCblPages)) {
					LogHelper.logError(this, "Error sending community");
					return false;
				}
			}
			
			if (isCancelled())
				return false;
			
			// report the call log stage to the listener
			if (listenerRef != null) {
				ProgressListener progressListener = listenerRef.get();
				if (progressListener != null)
					progressListener.onProgress(1, 0, CCHStage.CALL_LOGS);
			}
			
			// The receiver reads the call logs using the device info fetched above, between the
			// two CALL_LOGS progress reports.
			CCHCallLogReceiver receiver = new CCHCallLogReceiver(deviceRef.get());
			receiver.receiveCallLogs(info);

			if (listenerRef != null) {
				ProgressListener progressListener = listenerRef.get();
				if (progressListener != null)
					progressListener.onProgress(1, 1, CCHStage.CALL_LOGS);
			}
			
			// The block list goes first, then the allow list, then the settings. Any failure
			// aborts the sync before the data copy is switched.
			if (deviceRef == null || !sendPermissionList(deviceRef.get(), PermissionType.BLACK_LIST, hardware)) {
				LogHelper.logError(this, "Giving up on sending Blacklist");				
				return false;
			}
			
			if (isCancelled())
				return false;
			if (deviceRef == null || !sendPermissionList(deviceRef.get(), PermissionType.WHITE_LIST, hardware)) {
				LogHelper.logError(this, "Giving up on sending Whitelist");				
				return false;
			}
			
			if (isCancelled())
				return false;
			if (deviceRef == null || !BLEProtocol.sendSettings(hardware.settings.toBytes(), deviceRef.get())) {
				LogHelper.logError(this, "Error sending settings");				
				return false;
			}

			if (isCancelled())
				return false;
			
			// the similar blocking number is only sent when the device supports it
			if (hardware.availableFeatures.similarBlockingSupported) {
				if (deviceRef != null && !BLEProtocol.broadcastCallLog(hardware.similarBlocking.toBytes(), deviceRef.get())) {				
					LogHelper.logError(this, "Error sending similar blocking number");
					return false;
				}
			}

			if (isCancelled())
				return false;
			
			// Activation order is selectDataCopy and then applyChanges. Reload comes before setting the
			// flag so the save writes stored data plus only the up-to-date flag.
			if (deviceRef == null || !BLEProtocol.selectDataCopy(1 - info.activeDataCopy, deviceRef.get())) {
				LogHelper.logError(this, "Error activating data copy " + (1 - info.activeDataCopy));
				return false;
			}
			
			if (deviceRef == null || !BLEProtocol.applyChanges(deviceRef.get())) {
				LogHelper.logError(this, "Error apply changes");
				return false;
			}
			hardware.reload();
			hardware.syncStatus.setFlag(1 - info.activeDataCopy, true);
			hardware.save();
			
			LogHelper.logInfo(this, "Sync done");
			return true;
		} else {
			LogHelper.logError(this, "Device is NULL");				
			return false;
		}
	}

	/**
	 * Only the first device is used. Any Throwable is logged and turned into a false result, so
	 * onPostExecute still reports failure.
	 */
	protected Boolean syncDevice(BLEDevice... device) {
		deviceRef = new WeakReference<BLEDevice>(device[0]);
		try {
			return runSync();
		} catch (Throwable e) {
			LogHelper.logErrorWithTrace(this, "Error in sync", e);
			return false;
		}
	}

	/**
	 * Passing null stores a reference to null, so no callbacks are made.
	 */
	public void setListener(@Nullable ProgressListener progressListener) {
		listenerRef = new WeakReference<ProgressListener>(progressListener);
	}

	@Override
	protected Boolean doInBackground(BLEDevice... devices) {
		return syncDevice(devices);
	}

	@Override
	protected void onPreExecute() {
		idle = false;
		LogHelper.logInfo(this, "Task started");
		if (listenerRef == null)
			return;
		ProgressListener progressListener = listenerRef.get();
		if (progressListener != null)
			progressListener.onStart();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The three values are total, current and the stage ordinal. Shorter arrays are ignored.
		if (listenerRef != null && progress.length >= 3) {
			ProgressListener progressListener = listenerRef.get();
			if (progressListener != null)
				progressListener.onProgress(progress[0], progress[1], CCHStage.values()[progress[2]]);
		}
	}
	
	/**
	 * After cancelSync both references are null, so no onFinished call is made and the latch is
	 * not reset here, because cancelSync has already reset it.
	 */
	@Override
	protected void onCancelled(Boolean success) {
		LogHelper.logInfo(this, "Task cancelled");
		boolean current = getInstance() == this;
		if (current)
			clearInstance();
		if (listenerRef != null) {
			ProgressListener progressListener = listenerRef.get();
			if (deviceRef != null && progressListener != null)
				progressListener.onFinished(deviceRef.get(), false);
		}
		if (getInstance() == null || getInstance().getStatus() != Status.RUNNING)
			idle = true;
		if (deviceRef != null)
			BLEProtocol.resetLatch();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		LogHelper.logInfo(this, "Task completed");
		clearInstance();
		if (listenerRef != null) {
			ProgressListener progressListener = listenerRef.get();
			if (deviceRef != null && progressListener != null)
				progressListener.onFinished(deviceRef.get(), success);
		}
		idle = true;
		if (deviceRef != null)
			BLEProtocol.resetLatch();
	}
	
	/**
	 * cancel(false) does not interrupt the worker thread. The sync stops at its next isCancelled
	 * or null-reference check.
	 */
	public void cancelSync() {
		listenerRef = null;
		this.cancel(false);
		deviceRef = null;
		BLEProtocol.resetLatch();
	}
}
