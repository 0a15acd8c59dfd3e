/*
 * Runs the sync step of the device setup wizard: it connects to the picked device, checks for and
 * flashes new firmware, then runs the synchronizer and marks the stored device record as synced.
 * Control moves through callbacks: fetchFirmware asks the device for its record, the download task
 * answers in onFirmwareReady, the updater answers in onUpdateFinished, and both paths end in
 * scheduleTimeout and startSync. The synchronizer then reports to onStart, onProgress and
 * onFinished. A main-thread handler carries the retry, sync-poll, timeout and dot-animation
 * runnables, and cleanup clears them all. While this runs, rotating tips and a row of dots are
 * animated.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;
import com.seltavio.cch.util.CCHSynchronizer;

import unnamed.AppContext;
import unnamed.CallLogSyncTask;
import unnamed.DeviceInfo;
import unnamed.DialogUtils;
import unnamed.FirmwareDownloadTask;
import unnamed.FirmwareHistory;
import unnamed.FirmwareUpdater;
import unnamed.LogHelper;

/**
 * Listens to three sources, the synchronizer, the firmware download task and the firmware updater,
 * and all three report into the same progress bar and progress text.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SyncSlide extends BLESlide implements CCHSynchronizer.ProgressListener, FirmwareDownloadTask.FirmwareDownloadListener, FirmwareUpdater.FirmwareUpdateListener {

    /**
     * The hosting wizard, which receives success through goToNextSlide and failure through
     * onSyncFailed.
     */
    private CCHDeviceWizardActivity activity = null;
    private TextView[] dotViews;
    /**
     * Index of the next dot to light, always from 0 to 4.
     */
    private int dotIndex = 0;
    /**
     * Index of the next tip to show; it wraps to 0 when it reaches the end of tips.
     */
    private int tipIndex = 0;
    public ProgressBar progressBar = null;
    public TextView progressText = null;
    private Spanned[] tips = null;
    private CCHSynchronizer synchronizer = new CCHSynchronizer();
    /**
     * Stored record for the picked device, looked up in populate; it stays null when the device is
     * not in the database.
     */
    private CCHDevice device = null;
    /**
     * Uses the main looper, so every runnable posted here runs on the UI thread and can touch
     * views. cleanup clears everything posted to this handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the user picks skip in the timeout dialog; from then on startSync runs the
     * synchronizer at once instead of waiting for the community download.
     */
    private boolean skipped = false;
    /**
     * Stage whose text was last shown, so onProgress changes the text only when the stage changes.
     */
    private CCHSynchronizer.CCHStage lastStage;

    public SyncSlide(Context context) {
        super(context);
        // The context must be the wizard activity, or this cast throws ClassCastException.
        activity = (CCHDeviceWizardActivity) context;
    }

    private void installFirmware(final CCHDevice device, DeviceInfo info) {
        // The task reports its result to onFirmwareReady, with null bytes when there is nothing to
        // flash.
        new FirmwareDownloadTask(device, this).execute(info);
    }

    /**
     * Does nothing once the synchronizer is cancelled, for example after cleanup, so a download
     * that finishes late does not start flashing.
     */
    private void flashFirmware(byte[] bytes) {
        if (!synchronizer.isCancelled()) {
            FirmwareUpdater.startUpdate(pickedDevice, this, bytes);
        } else {
            LogHelper.logError(this, "Not doing firmware since the task was canceled");
        }
    }

    private void fetchFirmware() {
        // Another synchronizer is still running, so this checks again every second until it is
        // idle before talking to the device.
        if (!CCHSynchronizer.isIdle()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.logDebug(this, "Waiting for previous task to finish");
                    fetchFirmware();
                }
            }, 1000);
            return;
        }
        BLEProtocol.requestRecord(pickedDevice, new BLEProtocol.Callback() {
            @Override
            public void onResponse(final DeviceInfo info) {
                // With no record or no network, firmware is skipped and the sync starts directly.
                if (info == null || !AppContext.isOnline()) {
                    LogHelper.logError(this, "Error getting firmware");
                    scheduleTimeout();
                    return;
                }

                try {
                    installFirmware(SyncSlide.this.device, info);
                } catch (final Throwable t) {
                    LogHelper.logError(this, t.getMessage());
                    abortSync();
                }
            }
        });
    }

    private void scheduleTimeout() {
        // Removing both runnables first keeps at most one timeout and one sync poll pending; the
        // timeout fires after 120000 ms, which is two minutes.
        handler.removeCallbacks(syncRunnable);
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 120000L);
        startSync();
    }

    private void startSync() {
        // Waits only while the community download status is still UNKNOWN, the user has not
        // skipped, the task is not cancelled and the device is online; any other case runs the
        // sync now.
        if (!skipped && !synchronizer.isCancelled() && AppContext.isOnline() && Preferences.getCommunityDownloadStatus() == Constants.CommunityDownloadStatus.UNKNOWN) {
            progressBar.setIndeterminate(true);
            progressText.setText(R.string.cch_wizard_sync_download_community);
            // Polls again every 2 s; if this is still waiting when the two-minute timeout fires,
            // the timeout dialog appears.
            handler.postDelayed(syncRunnable, 2000);
        } else {
            // The sync is starting, so the "taking too long" dialog is no longer needed.
            handler.removeCallbacks(timeoutRunnable);   //cancel timeout
            if (!synchronizer.isCancelled()) {
                synchronizer.execute(pickedDevice);
            } else {
                LogHelper.logError(this, "TASK IS CANCELED BEFORE EVEN STARTED");
            }
        }
    }

    private void abortSync() {
        // Every failure path ends here, which hands control back to the wizard.
        activity.onSyncFailed();
    }

    @Override
    public void onUpdateStarted() {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressText.setText(R.string.cch_wizard_sync_checking_firmware);
        // Firmware work has begun, so the wizard's skip timer is stopped and the user cannot skip
        // part way through.
        activity.cancelSkipTimer();
    }

    @Override
    public void onPageProgress(final int max, final int progress) {
        // Posted to the UI thread so the updater can report page progress from a worker thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                progressText.setText(R.string.cch_wizard_sync_update_firmware);
            }
        });
    }

    @Override
    public void onProgress(int total, int progress, CCHSynchronizer.CCHStage stage) {
        // An empty stage with total 0 shows a full bar (max 1, progress 1); for example total 40
        // and progress 10 shows a quarter.
        progressBar.setMax(total == 0 ? 1 : total);
        progressBar.setProgress(total == 0 ? 1 : progress);

        // Avoid flooding UI with the same status
        if (lastStage == stage) return;

        if (stage.equals(CCHSynchronizer.CCHStage.CALL_LOGS)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressText.setText(R.string.cch_wizard_sync_calllog);
                }
            });
        } else if (stage.equals(CCHSynchronizer.CCHStage.ALLOW_LIST)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressText.setText(R.string.cch_wizard_sync_allow_list);
                }
            });
        } else if (stage.equals(CCHSynchronizer.CCHStage.BLACK_LIST)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressText.setText(R.string.cch_wizard_sync_block_list);
                }
            });
        }

        // Recorded only after the text has been posted, so each stage's text is set once.
        lastStage = stage;
    }

    @Override
    public void onFinished(BLEDevice device, boolean result) {
        progressText.setText(R.string.cch_wizard_sync_done);
        if (result) {
            Analytics.logEvent(this, Analytics.Event.CCH_SYNC_FINISHED);
            // The device record is looked up by the BLE device's name, which is used here as its
            // address.
            CCHDevice pickedCCHDevice = new CCHDevice().findByAddress(pickedDevice.getName());
            if (pickedCCHDevice == null) {
                LogHelper.logError(this, "Picked device is not in our DB!");
                abortSync();
                return;
            }
            // A firmware history entry of silicon id and firmware version is written only when the
            // record moves into SYNCED, not on every re-sync.
            if (pickedCCHDevice.status != CCHDevice.Status.SYNCED) {
                FirmwareHistory.save(new FirmwareHistory(
                        pickedCCHDevice.getSiliconIdHex(),
                        pickedCCHDevice.firmwareVersion.toVersionString()));
                FirmwareHistory.flush();
            }
            pickedCCHDevice.status = CCHDevice.Status.SYNCED;
            // The first-sync time is kept once; later syncs update only syncAt.
            if (pickedCCHDevice.firstSyncAt == 0) {
                pickedCCHDevice.firstSyncAt = System.currentTimeMillis();
            }
            // A device that was never synced before counts as activated
            if (pickedCCHDevice.syncAt == 0) {
                Analytics.logEvent(this, Analytics.Event.CCH_DEVICE_ACTIVATION);
            }
            // Saving before goToNextSlide means the next slide reads the synced state.
            pickedCCHDevice.syncAt = System.currentTimeMillis();
            pickedCCHDevice.save();
            activity.goToNextSlide();
        } else {
            abortSync();
        }
    }

    @Override
    public void onUpdateFinished(boolean result) {
        if (result) {
            progressBar.setIndeterminate(true);
            progressText.setText(R.string.cch_wizard_sync_reboot);
            // Clears the stored sync flags after a successful flash, so the synchronizer starts
            // from a fresh state.
            if (device != null) {
                device.syncStatus.clearFlags();
                device.save();
            }

            // The device reboots after flashing, so this disconnects, reconnects and then resumes
            // the normal sync path through scheduleTimeout.
            pickedDevice.disconnect(new BLEDevice.Listeners.EmptyConnectionListener() {
                @Override
                public void onDisconnect(final BLEDevice device) {
                    // A connection attempt is already under way, so no second connect is started.
                    if (device.connectionPending) return;

                    device.connect(new BLEDevice.Listeners.EmptyConnectionListener() {
                        @Override
                        public void onConnect(BLEDevice device) {
                            scheduleTimeout();
                        }
                    });
                }
            });
        } else {
            abortSync();
        }
    }

    @Override
    public void onFirmwareReady(final byte[] bytes, boolean isSpecificUnit) {
        // Tells the synchronizer whether the firmware was built for this one unit.
        synchronizer.specificUnit = isSpecificUnit;
        // Null bytes mean there is no firmware to install, so the sync goes on without flashing.
        if (bytes == null) {
            scheduleTimeout();
        } else {
            flashFirmware(bytes);
        }
    }

    @Override
    public void onStart() {
        Analytics.logEvent(this, Analytics.Event.CCH_SYNC_BEGIN);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        // Starting at COMMUNITY makes the first COMMUNITY progress report leave this text
        // unchanged.
        lastStage = CCHSynchronizer.CCHStage.COMMUNITY;
        progressText.setText(R.string.cch_wizard_sync_update_community);
        activity.cancelSkipTimer();
    }

    @Override
    public void populate() {
        // The wizard's skip button is reused as a cancel button while this slide is shown.
        activity.findViewById(R.id.cch_wizard_skip_btn).setVisibility(View.VISIBLE);
        ((Button)activity.findViewById(R.id.cch_wizard_skip_btn)).setText(R.string.cch_cancel_btn);
        progressBar = (ProgressBar) findViewById(R.id.cch_wizard_sync_progress_bar);
        progressText = (TextView) findViewById(R.id.cch_wizard_sync_progress_text);
        synchronizer.setListener(this);
        // Decides between the update and first-setup wording: a record that is already SYNCED gets
        // the update texts, and a null record keeps the layout defaults.
        device = new CCHDevice().findByAddress(pickedDevice.getName());
        if (device != null) {
            boolean updateDevice = (device.status == CCHDevice.Status.SYNCED);
            ((TextView) findViewById(R.id.cch_wizard_sync_header)).setText((updateDevice) ? R.string.cch_update_device_header : R.string.cch_wizard_sync_header);
            ((TextView) findViewById(R.id.cch_wizard_sync_title)).setText((updateDevice) ? R.string.cch_update_device_text : R.string.cch_wizard_sync_title);
        }

        // Load and parse tips.
        String[] tipsList = activity.getResources().getStringArray(R.array.cch_wizard_tips);
        tips = new Spanned[tipsList.length];
        for (int i = 0; i < tipsList.length; i++) {
            tips[i] = Html.fromHtml(tipsList[i]);
        }
        final TextView tipsText = (TextView) findViewById(R.id.cch_wizard_tips_text);
        // Shows tips[0] and leaves tipIndex at 1; the tip array must hold at least one entry.
        tipsText.setText(tips[tipIndex++]);
        tipsText.setLinkTextColor(getResources().getColor(R.color.white_fontcolor));
        tipsText.setMovementMethod(LinkMovementMethod.getInstance());
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(500);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // Each tip fades in over 500 ms, stays about 5 s, then fades out over 500 ms, so one cycle
        // takes about 5.5 s.
        fadeOut.setStartOffset(5000);
        fadeOut.setDuration(500);
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.setRepeatCount(0);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Wraps around: with 3 tips the order is 0, 1, 2, 0, and the set is restarted for
                // the new text.
                if (tipIndex >= tips.length) tipIndex = 0;
                tipsText.setText(tips[tipIndex++]);
                animationSet.reset();
                animationSet.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        tipsText.setAnimation(animationSet);
        animationSet.start();

        // Start animating dots.
        dotViews = new TextView[5];
        for (int i = 0; i < 5; i++) {
            dotViews[i] = new TextView(activity);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(30);
            dotViews[i].setTextColor(getResources().getColor(R.color.lightblue_dots));
            ((LinearLayout) findViewById(R.id.viewSyncPagerCountDots)).addView(dotViews[i]);
        }
        // Every 500 ms one more dot turns white, from left to right; after the fifth, the next
        // tick resets all of them to light blue and starts again at the first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops the loop once the wizard has moved to another slide.
                if (activity.currentSlide != SyncSlide.this) {
                    handler.removeCallbacks(this);
                    return;
                }
                if (dotIndex == 0) {
                    for (int i = 0; i < 5; i++) {
                        dotViews[i].setTextColor(getResources().getColor(R.color.lightblue_dots));
                    }
                }
                dotViews[dotIndex].setTextColor(getResources().getColor(android.R.color.white));
                if (dotIndex == 4) {
                    dotIndex = 0;
                } else {
                    dotIndex += 1;
                }
                handler.postDelayed(this, 500);
            }
        });

        // Start sync magick.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressText.setText(R.string.cch_wizard_sync_preparing);
        // Started here and stopped by onStart or onUpdateStarted once real work begins.
        activity.startSkipTimer();

        // fetchFirmware needs an authorized connection, so it waits for onConnect when there is
        // none.
        if (!pickedDevice.isConnectedAuthorized()) {
            pickedDevice.connect(new BLEDevice.Listeners.EmptyConnectionListener() {
                @Override
                public void onConnect(BLEDevice bleDevice) {
                    fetchFirmware();
                }
            });
        } else {
            fetchFirmware();
        }
    }

    @Override
    public void cleanup() {
        // Clears every pending runnable: dot animation, firmware retry, sync poll and timeout.
        handler.removeCallbacksAndMessages(null);
        FirmwareUpdater.cancelUpdate();
        synchronizer.cancelSync();
        CallLogSyncTask task = CallLogSyncTask.getCurrentTask();
        if (task != null)
            task.cancelSync();
        // A device kept as permanent stays connected after the wizard leaves this slide.
        if (!pickedDevice.isPermanent()) {
            pickedDevice.disconnect((BLEDevice.Listeners.ConnectionListener) null);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.cch_wizard_sync_slide;
    }

    /**
     * Re-checks the conditions for waiting on the community download each time it is posted.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            startSync();
        }
    };

    /**
     * Shown when the sync has not started within two minutes: skip runs the sync without waiting,
     * and wait arms another two-minute timeout.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(syncRunnable);
            AlertDialog.Builder b = DialogUtils.createBuilder((Context) activity);
            b.setTitle(R.string.oops_title);
            b.setMessage(R.string.cch_sync_server_too_long);
            b.setPositiveButton(R.string.cch_sync_server_too_long_skip_btn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Must be set before startSync so that it takes the run-now branch.
                    skipped = true;
                    startSync();
                    dialog.cancel();
                }
            });
            b.setNegativeButton(R.string.cch_sync_server_too_long_wait_btn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Arms a fresh two-minute timeout and checks again at once.
                    scheduleTimeout();
                }
            });
            b.create().show();
        }
    };
}
