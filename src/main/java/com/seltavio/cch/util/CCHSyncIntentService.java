/*
 * Runs on an IntentService worker thread and turns home-device intents into notifications,
 * reminder alarms, disconnection bookkeeping and call log or full syncs. onHandleIntent dispatches
 * by action; the sync paths start a CallLogSyncTask or a CCHSynchronizer and then block on
 * syncLatch, which onHandleIntent creates before each sync and which the listener classes or
 * onTaskRemoved count down. Connection changes store or clear disconnectedAt on the device row,
 * then reschedule a weekly reminder alarm from the earliest disconnection. A finished full sync
 * starts this service again with ACTION_CCH_NEED_SYNC one second later, which runs syncDevice
 * again without an address.
 */
package com.seltavio.cch.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zentatix.android.everycallcontrol.CCHDevicesActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import unnamed.AppContext;
import unnamed.BleDeviceRegistry;
import unnamed.BleUtils;
import unnamed.CallLogSyncTask;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.VerifiedMessage;

@TargetApi(18)
public class CCHSyncIntentService extends IntentService{

    private static final String EXTRA_NOTIFICATION_TEXT = CCHSyncIntentService.class.getCanonicalName() + "" +
            ".EXTRA_NOTIFICATION_TEXT";
    public static final String EXTRA_NOTIFICATION_TITLE =
            CCHSyncIntentService.class.getCanonicalName() + "" + ".EXTRA_NOTIFICATION_TITLE";

    public static final String EXTRA_SYNC_PROGRESS = CCHSyncIntentService.class.getCanonicalName() +
            ".EXTRA_SYNC_PROGRESS";

    /**
     * Only intents whose action is in this list are handled; onHandleIntent returns at once for
     * any other action, including a null one.
     */
    private List<String> actions = Arrays.asList(
            "com.seltavio.cch.intent.ACTION_UPDATE_CALL_LOG_ADAPTER",
            "com.seltavio.cch.intent.ACTION_UPDATE_HEADERS",
            "com.seltavio.cch.intent.ACTION_SHOW_NOTIFICATION",
            "com.seltavio.cch.intent.ACTION_CCH_UPDATE_NOTIFICATION",
            "com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC",
            "com.seltavio.cch.intent.ACTION_CCH_FIRMWARE_NEED_UPDATE",
            "com.seltavio.cch.intent.ACTION_PERMANENT_READY",
            "com.seltavio.cch.intent.ACTION_PERMANENT_LOST",
            "com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG"
    );

    public CCHSyncIntentService() {
        super("CCHSyncIntentService");
    }

    /**
     * Replaced in onHandleIntent by a fresh latch with a count of one before each sync or live
     * record; the worker thread waits on it, and a listener callback or onTaskRemoved releases it.
     */
    @Nullable
    public CountDownLatch syncLatch;

    /**
     * Picks the earliest known disconnection time, from lastConnection or from the oldest
     * disconnected device, and sets a repeating alarm one week after it. A null, zero or negative
     * lastConnection counts as unknown.
     */
    private void scheduleNotification(@Nullable Long lastConnection) {
        long lowestDisconnected = 0L;

        if(lastConnection != null && lastConnection > 0) {
            lowestDisconnected = lastConnection;
        }

        CCHDevice firstDisconnected = new CCHDevice().findOldestDisconnected();

        // The stored device wins when it disconnected earlier, or when lastConnection gave no
        // time. Example: lastConnection 5000 and disconnectedAt 3000 give 3000; lastConnection 0
        // and disconnectedAt 3000 also give 3000.
        if(firstDisconnected != null && firstDisconnected.disconnectedAt > 0 &&
                (lowestDisconnected == 0 || firstDisconnected.disconnectedAt < lowestDisconnected)) {
            lowestDisconnected = firstDisconnected.disconnectedAt;
        }

        // Returning here skips the cancel below, so any reminder alarm set earlier stays in place.
        if(lowestDisconnected == 0) {
            LogHelper.logInfo(this, "No need to schedule notification");
            return;
        }

        Intent notificationIntent = new Intent(
                "com.seltavio.cca.receivers.IntentToServiceTransportReceiver.ACTION_CCH_SHOW_NOTIFICATION");
        notificationIntent.putExtra(EXTRA_NOTIFICATION_TITLE, R.string.cch_notification_title);
        notificationIntent.putExtra(EXTRA_NOTIFICATION_TEXT, R.string.cch_notification_text);

        // The same request code and intent on every call let the cancel below match and remove the
        // earlier reminder, so at most one repeating alarm is set by this method.
        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(this, 0x229,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.cancel(notificationPendingIntent);
        // One week is 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int; the first
        // alarm fires a week after the chosen disconnection and then repeats weekly.
        am.setRepeating(AlarmManager.RTC_WAKEUP, lowestDisconnected + (1000 * 60 * 60 * 24 * 7),
                (1000 * 60 * 60 * 24 * 7), notificationPendingIntent);
    }

    private void handlePermanentReady(String connectedAddress) {
        if(TextUtils.isEmpty(connectedAddress)) {
            return;
        }

        CCHDevice cchDevice = new CCHDevice().findByAddress(connectedAddress);

        if(cchDevice == null) {
            return;
        }

        // The previous disconnection time is kept before clearing it, so the reminder is
        // rescheduled from the earlier of it and any device still disconnected; nothing is
        // rescheduled if the save fails.
        long lastTime = cchDevice.disconnectedAt;

        cchDevice.disconnectedAt = 0;

        if(cchDevice.save()) {
            scheduleNotification(lastTime);
        }
    }

    private void showNotification(String contentTitle, String contentText) {
        Intent intent = new Intent(this, CCHDevicesActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Tapping the notification opens CCHDevicesActivity in a new task.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The cch_service channel is created in onCreate on Android 8.0 and above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "cch_service");

        builder.setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_blocked)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(contentText));

        builder.setContentTitle(contentTitle);

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(manager != null) {
            // The fixed id makes each call replace the previous notification instead of adding
            // another.
            manager.notify(1331, notification);
        }
    }

    /**
     * Handles a single live record, and does nothing while another call log or sync task runs. If
     * the checksum fails, or the record's page and index (offset) differ from the saved
     * position, a full call log download runs instead and this thread waits for it.
     */
    private boolean syncCallLog(byte[] record, String connectedAddress) {
        if(record.length == 0) {
            return false;
        }

        // Returning false here leaves the record unstored by this call, and no adapter refresh is
        // broadcast.
        if(CallLogSyncTask.getCurrentTask() != null) {
            LogHelper.logInfo(this, "Another call log task is in progress, postpone");
            return false;
        }

        if(CCHSynchronizer.getInstance() != null) {
            LogHelper.logInfo(this, "Another sync task is in progress, postpone");
            return false;
        }

        VerifiedMessage message = new VerifiedMessage(record);

        if(connectedAddress == null || connectedAddress.isEmpty()) {
            return false;
        }

        CCHDevice cchDevice = new CCHDevice().findByAddress(connectedAddress);

        if(cchDevice == null) {
            return false;
        }

        /*
         * If we have some problems with call log position, need to reload whole call log
         * from device
         */
        if(!message.checksumValid || cchDevice.lastCallLogPage != message.page ||
                cchDevice.lastCallLogIndex != message.offset) {

            LogHelper.logWarning(this, "we have some problems with call log positions");

            BLEDevice device = BleDeviceRegistry.getDevice(connectedAddress);

            if(device != null && device.isConnectedAuthorized() && device.isAuthorized()) {
                CallLogSyncTask.waitUntilIdle();

                CallLogSyncTask task = new CallLogSyncTask();

                task.setListener(callLogListener);

                task.execute(device);

                try {
                    // Returns true once the latch is released, whether the download succeeded or
                    // not, so onHandleIntent still broadcasts the adapter update.
                    syncLatch.await();
                }catch(Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            // The record is dropped when the device is unknown to the registry or not authorized.
            return false;
        }

        // Live records are stored with the current time, neither silent nor blocked.
        return CCHCallLogReceiver.processCallLogBatch(message, cchDevice, System.currentTimeMillis(), false, false);
    }

    private void handlePermanentLost(String disconnectedAddress) {
        CCHDevice cchDevice = new CCHDevice().findByAddress(disconnectedAddress);

        if(cchDevice == null) {
            return;
        }

        // Marks the device as disconnected now and reschedules from the oldest disconnection
        // across all devices.
        cchDevice.disconnectedAt = System.currentTimeMillis();

        if(cchDevice.save()) {
            scheduleNotification((Long) null);
        }
    }

    private void syncDevice(String address) {
        if(CallLogSyncTask.getCurrentTask() != null) {
            LogHelper.logInfo(this, "Another call log task is in progress, postpone");
            return;
        }

        if(CCHSynchronizer.getInstance() != null) {
            LogHelper.logInfo(this, "Another sync task is in progress, postpone");
            return;
        }

        CCHDevice candidate;
        // Filled only when no address is given, to pick among devices the registry reports as
        // connected.
        HashSet<String> connectedDeviceNames = new HashSet<>();

        if(address != null && !address.isEmpty()) {
            candidate = new CCHDevice().findByAddress(address);
        } else {

            for(BLEDevice connected: BleDeviceRegistry.getConnectedDevices()) {
                connectedDeviceNames.add(connected.getName());
            }

            candidate = new CCHDevice().findRandomSyncedDevice(connectedDeviceNames);
        }

        if(candidate == null) {
            return;
        }

        BLEDevice bleDevice = BleDeviceRegistry.getDevice(candidate.address);

        // If no matching device is connected and authorized, no task starts and this method
        // returns without waiting on syncLatch.
        if(bleDevice != null && bleDevice.isConnectedAuthorized() && bleDevice.isAuthorized()) {
            LocalBroadcastManager.getInstance(AppContext.getApplication()).sendBroadcast(new Intent(
                    "com.seltavio.cch.intent.ACTION_UPDATE_HEADERS"));

            // Only a call log download runs when the device does not allow contacts and its last
            // sync is no older than both the community sync and the rules change. Example: syncAt
            // 500, community 400 and rules 450 give max 450, and 500 >= 450, so only call logs are
            // fetched; with rules 600 a full sync runs.
            if(!candidate.allowsContacts() && candidate.syncAt >= Math.max(Preferences
                    .Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME
                    .getLong(),

                    Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong())) {

                LogHelper.logInfo("CCHSyncIntentService", "device has already synced, so we should just " +
                        "update call logs");

                CallLogSyncTask.waitUntilIdle();

                CallLogSyncTask task = new CallLogSyncTask();

                task.setListener(callLogListener);
                task.execute(bleDevice);
            }else {
                LogHelper.logInfo("CCHSyncIntentService", "candidate for sync found and should be sync in " +
                        "background");

                CCHSynchronizer.waitForIdle();

                CCHSynchronizer synchronizer = new CCHSynchronizer();

                synchronizer.setListener(progressListener);
                synchronizer.execute(bleDevice);
            }

            try {
                // Waiting keeps onHandleIntent from returning, and so keeps the next queued intent
                // from starting, until a listener or onTaskRemoved counts the latch down; the
                // second headers broadcast then follows the finished sync.
                syncLatch.await();
            }catch(Exception e) {
                e.printStackTrace();
            }

            LocalBroadcastManager.getInstance(AppContext.getApplication()).sendBroadcast(new Intent
                    ("com.seltavio.cch.intent.ACTION_UPDATE_HEADERS"));
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources looked up by this service, including notification texts, come from the context
        // returned by LocaleHelper.applyStoredLanguage.
        super.attachBaseContext(LocaleHelper.applyStoredLanguage(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android 8.0 and above the service runs in the foreground with an empty notification
        // on the same channel that showNotification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AppContext.createNotificationChannel("cch_service", "Call Control Home Service", false);

            Notification notification = new NotificationCompat.Builder(this, "cch_service")
                    .setContentTitle("")
                    .setContentText("").build();
            startForeground(4, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        if(!actions.contains(action)) {
            return;
        }

        String address = intent.getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS);

        if(action.equals("com.seltavio.cch.intent.ACTION_SHOW_NOTIFICATION")) {
            // The title and text arrive as string resource ids, as put by scheduleNotification.
            showNotification(getResources().getString(intent.getIntExtra(EXTRA_NOTIFICATION_TITLE, 0)),
                    getResources().getString(intent.getIntExtra(EXTRA_NOTIFICATION_TEXT, 0)));
            return;
        }

        if(action.equals("com.seltavio.cch.intent.ACTION_CCH_UPDATE_NOTIFICATION")) {
            scheduleNotification((Long) null);
            return;
        }

        if(action.equals("com.seltavio.cch.intent.ACTION_CCH_FIRMWARE_NEED_UPDATE")) {
            LogHelper.logError("CCHSyncIntentService", "Show notification for CCH FIRMWARE!!!");
            showNotification(getResources().getString(R.string
                    .cch_firmware_need_update_notification_title),
                    getResources().getString(R.string
                    .cch_firmware_need_update_notification_text));
                    return;
        }

        // There is no return here, so after clearing the disconnection the intent goes on to the
        // sync steps below and, lacking a record extra, syncs that device.
        if(action.equals("com.seltavio.cch.intent.ACTION_PERMANENT_READY")) {
            handlePermanentReady(address);
        }

        if(action.equals("com.seltavio.cch.intent.ACTION_PERMANENT_LOST")) {
            handlePermanentLost(address);
            return;
        }

        // Intents reaching here carry ACTION_PERMANENT_READY, ACTION_CCH_NEED_SYNC,
        // ACTION_RETRIEVE_CALL_LOG or one of the two update actions; a call log record extra
        // selects the live-record path, otherwise syncDevice runs.
        byte[] callLogRecord = intent.getByteArrayExtra(BLEProtocol.EXTRA_CALL_LOG_RECORD);

        syncLatch = new CountDownLatch(1);

        if(callLogRecord == null) {
            syncDevice(address);
        }else {
            if(!syncCallLog(callLogRecord, address)) {
                return;
            }

            LocalBroadcastManager.getInstance(AppContext.getApplication()).sendBroadcast(new Intent
                    ("com.seltavio.cch.intent.ACTION_UPDATE_CALL_LOG_ADAPTER"));

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Cancels any running sync and releases syncLatch so a worker thread blocked in await can
        // finish, then clears the BLE registry when BLE is supported.
        CCHSynchronizer synchronizer = CCHSynchronizer.getInstance();

        if(synchronizer != null) {
            synchronizer.cancelSync();
        }

        CallLogSyncTask task = CallLogSyncTask.getCurrentTask();

        if(task != null) {
            task.cancelSync();
        }

        if(syncLatch != null) {
            syncLatch.countDown();
        }


        if(BleUtils.isBleSupported()) {
            BleDeviceRegistry.stopScan();
            BleDeviceRegistry.removeDisconnectedDevices();
            BleDeviceRegistry.clearDevices();
        }
    }

    private CallLogListener callLogListener = new CallLogListener();

    /**
     * Both onFinished and onUnauthorized release syncLatch, so the waiting thread resumes on
     * success, failure or lost authorization.
     */
    class CallLogListener implements CallLogSyncTask.CallLogSyncListener {

        private CallLogListener() {}

        @Override
        public void onSyncStarted() {

        }

        @Override
        public void onFinished(BLEDevice deviceInfo, boolean success) {
            syncLatch.countDown();
        }

        @Override
        public void onUnauthorized(BLEDevice device) {
            syncLatch.countDown();
        }
    }

    private SyncProgressListener progressListener = new SyncProgressListener();

    class SyncProgressListener implements CCHSynchronizer.ProgressListener {
        private int stageCount = CCHSynchronizer.CCHStage.values().length;

        private SyncProgressListener() {}

        @Override
        public void onStart() {
            LocalBroadcastManager.getInstance(AppContext.getApplication()).sendBroadcast(new Intent
                    ("com.seltavio.cch.intent.ACTION_START_SYNC_PROGRESS"));
        }

        @Override
        public void onProgress(int cached, int max, CCHSynchronizer.CCHStage progressStage) {
            // Whole stages give an integer share each. Example: with four stages, each is worth
            // 100 / 4 = 25, so the stage with ordinal 2 starts at 50.
            long progress = 100 / stageCount * progressStage.ordinal();

            Intent progressIntent = new Intent("com.seltavio.cch.intent.ACTION_UPDATE_SYNC_PROGRESS");
            // With nothing cached, the local share is a full stage; a nonzero max below overrides
            // it.
            long localProgress = cached == 0 ? 100 / stageCount : 0;

            if (max != 0) {
                // Example with four stages: max 3 and cached 6 give 3 / 6 * 100 = 50, times 0.25
                // is 12.5, which rounds to 13.
                double localProgressDouble = (double) (max / (float) cached * 100.0F) *
                        (1 / (double) stageCount);
                localProgressDouble = Math.round(localProgressDouble);
                localProgress = (long) localProgressDouble;

                double localProgressOld = 0L;

                if(max > 1) {
                    // The same value for max - 1, in the example 2 / 6 * 100 * 0.25 = 8.33,
                    // rounded to 8; when max is 1 it stays 0.
                    localProgressOld = (double) ((max - 1) / (float) cached * 100.0F) * (1/(double) stageCount);
                    localProgressOld = Math.round(localProgressOld);
                }

                // Skips the broadcast when this step did not change the rounded local value, which
                // limits repeated progress updates.
                if (localProgressOld == localProgress) {
                    return;
                }
            }

            long totalProgress = progress + localProgress;

            if(totalProgress == 0) {
                return;
            }

            // Progress is sent as a string extra under EXTRA_SYNC_PROGRESS; in the example 50 + 13
            // gives 63.
            progressIntent.putExtra(EXTRA_SYNC_PROGRESS, totalProgress + "");

            LocalBroadcastManager.getInstance(AppContext.getApplication()).sendBroadcast(progressIntent);
        }

        @Override
        public void onFinished(BLEDevice device, boolean success) {
            // Released first, so the waiting worker thread may resume while the rest of this
            // callback runs.
            syncLatch.countDown();

            LocalBroadcastManager.getInstance(AppContext.getApplication()).sendBroadcast(new Intent
                    ("com.seltavio.cch.intent.ACTION_END_SYNC_PROGRESS"));

            if(success) {
                // The device name is used as the address key, the same lookup CCHCallLogReceiver
                // uses; if no row is found the delayed restart below is skipped too.
                CCHDevice cchDevice = new CCHDevice().findByAddress(device.getName());

                if(cchDevice == null) {
                    return;
                }

                cchDevice.syncAt = System.currentTimeMillis();
                cchDevice.save();
            }

            // One second later on the main thread the service is started again with
            // ACTION_CCH_NEED_SYNC and no address, so syncDevice picks its next device itself.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Application application = AppContext.getApplication();
                    Intent intent = new Intent(application, CCHSyncIntentService.class);

                    intent.setAction("com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC");

                    if(application != null) {
                        AppContext.startService(application, intent);
                    }
                }
            }, 1000);
        }
    }
}
