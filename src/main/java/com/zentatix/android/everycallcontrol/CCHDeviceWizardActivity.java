/*
 * Runs a step-by-step device wizard as a sequence of slide views swapped inside one container.
 * onCreate builds the ordered list of slide classes from the intent, creates one dot indicator per
 * step and shows the first slide. nextSlide and goToSlide walk that list. showSlide builds each
 * slide by reflection, hands it the device picked so far and animates the old slide out.
 * retryConnect, showFailedSync and the skip button change resultCode, and finish returns it as the
 * activity result after tearing down the current slide and releasing the screen lock.
 */
package com.zentatix.android.everycallcontrol;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.cchwizard.ActivateSlide;
import com.seltavio.cca.ui.cchwizard.BLESlide;
import com.seltavio.cca.ui.cchwizard.FailedSyncSlide;
import com.seltavio.cca.ui.cchwizard.FinishSlide;
import com.seltavio.cca.ui.cchwizard.FoundSlide;
import com.seltavio.cca.ui.cchwizard.LocationSlide;
import com.seltavio.cca.ui.cchwizard.NameSlide;
import com.seltavio.cca.ui.cchwizard.SearchSlide;
import com.seltavio.cca.ui.cchwizard.SyncSlide;
import com.seltavio.cca.ui.cchwizard.WelcomeSlide;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.util.CCHSynchronizer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import unnamed.BleDeviceRegistry;
import unnamed.CallerIdListener;
import unnamed.DialogUtils;
import unnamed.FirmwareUpdater;
import unnamed.Logger;
import unnamed.ProgressDialogHelper;

/**
 * Shows a slideshow wizard to walk the user through finding a CCH device
 */
@TargetApi(18)
public class CCHDeviceWizardActivity extends CCAFragmentActivity implements CallerIdListener {
    /**
     * Category to specify to exclude the activate slide
     */
    public static final String CATEGORY_EXCLUDE_ACTIVATE_SLIDE = CCHDeviceWizardActivity.class.getName() + ".CATEGORY_EXCLUDE_ACTIVATE_SLIDE";

    /**
     * The slide now in the container, or null before the first showSlide succeeds. Its
     * pickedDevice is how a device chosen on one slide reaches the next one and retryConnect.
     */
    public BLESlide currentSlide;
    /**
     * Filled once in onCreate; a class's index in this list is also the index of its dot in dots.
     */
    private ArrayList<Class<? extends BLESlide>> slideClasses;//< Classes of slides to show in order
    /**
     * Set to RESULT_CANCELED by the skip button and showFailedSync, and back to RESULT_OK by
     * retryConnect. finish passes it to setResult.
     */
    private int resultCode = RESULT_OK; //< Result code to return
    /**
     * Shared by the skip-button reveal and the retry timeout, so cancelSkipReveal removes only
     * skipButtonRevealer and leaves a pending timeoutTask in place.
     */
    private Handler handler = new Handler();
    /**
     * Device given by address in the intent
     */
    private BLEDevice device;
    /**
     * One bullet view per entry of slideClasses, in the same order, added to the dots row in
     * onCreate.
     */
    private TextView[] dots;
    /**
     * Timeout to reveal skip button
     */
    private Runnable skipButtonRevealer = new Runnable() {
        @Override
        public void run() {
            // Posted 30 seconds after scheduleSkipReveal and removed by cancelSkipReveal;
            // showSlide hides the button again on every slide change.
            findViewById(R.id.cch_wizard_skip_btn).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Animate out the previous slide
     *
     * @param slide   Slide to animate out
     * @param forward Whether we're going forward
     * @param parent  Parent view containing the slides
     */
    @TargetApi(11)
    private void animateOutSlide(final BLESlide slide, boolean forward, final ViewGroup parent) {

        // Slides the old view one width left when moving forward, or right when moving back, over
        // 200 ms. currentSlide already points at the new slide here, so onAnimationEnd fades in
        // the new slide, which showSlide added at alpha 0.
        slide.animate().translationX(forward ? -slide.getWidth() : slide.getWidth())
                .setDuration(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removing the old view only when the animation ends keeps it visible
                        // while it slides out.
                        parent.removeView(slide);
                        currentSlide.animate().alpha(1f).setDuration(200);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }
                });
    }

    /**
     * Show a slide
     *
     * @param slideClass Class of slide to show
     * @param forward    Whether we're going forward
     */
    private void showSlide(Class<? extends BLESlide> slideClass, boolean forward) {
        // Every slide starts with skip and next INVISIBLE, so they keep their layout space, and
        // with try-again and finish GONE. The skip text is reset in case a slide relabelled it.
        findViewById(R.id.cch_wizard_skip_btn).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.cch_wizard_skip_btn)).setText(R.string.btn_skip);
        findViewById(R.id.cch_wizard_next_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cch_wizard_try_again_btn).setVisibility(View.GONE);
        findViewById(R.id.cch_wizard_finish_btn).setVisibility(View.GONE);

        // The old slide is torn down before the new one is built, but its view stays in the
        // container until animateOutSlide removes it.
        if (currentSlide != null) {
            currentSlide.teardown();
        }
        BLESlide slide;

        ViewGroup container = (ViewGroup) findViewById(R.id.cch_wizard_main_container);
        try {
            // Each slide class needs a public constructor taking a Context. Any failure in
            // construction or setup is logged and the method returns, leaving currentSlide
            // pointing at the old, already torn-down slide.
            Constructor<? extends BLESlide> slideConstructor = slideClass.getConstructor(Context.class);
            slide = slideConstructor.newInstance(this);
            // The first slide gets the device resolved from the intent, which is null when no
            // address was given. Each later slide inherits whatever the slide before it picked.
            slide.pickedDevice = currentSlide != null ? currentSlide.pickedDevice : device;
            slide.setup();
            // Only slides replacing an earlier one start transparent; the first slide appears at
            // full opacity because nothing animates out.
            if (currentSlide != null) {
                slide.setAlpha(0f);
            }
            container.addView(slide);
        } catch (Throwable e) {
            Logger.logError(this, "Error inflating slide", e);
            return;
        }


        // All dots are dimmed, then the current one is lit. Slides outside the sequence, such as
        // FailedSyncSlide, give index -1, so no dot is lit.
        for (int i = 0; i < slideClasses.size(); i++)

        {
            dots[i].setTextColor(getResources().getColor(R.color.lightblue_dots));
        }

        if (slideClasses.indexOf(slideClass) != -1)

        {
            dots[slideClasses.indexOf(slideClass)].setTextColor(getResources().getColor(R.color.white_fontcolor));
        }

        // The swap happens before animating because onAnimationEnd fades in whatever currentSlide
        // is at that time.
        BLESlide oldSlide = currentSlide;

        currentSlide = slide;
        if (oldSlide == null) {
            return;
        }

        animateOutSlide(oldSlide, forward, container);
    }

    /**
     * Proceed to the next slide
     */
    public void nextSlide() {
        // The shown slide decides through canProceed whether the user may leave it.
        if (currentSlide == null || !currentSlide.canProceed())
            return;

        Class<? extends BLESlide> nextSlideClass = null;
        if (currentSlide != null) {
            // A slide outside the sequence gives index -1, so nextIndex is 0 and the wizard
            // restarts at the first slide. From the last slide, nextIndex equals the size,
            // nextSlideClass stays null and goToSlide finishes.
            int oldIndex = slideClasses.indexOf(currentSlide.getClass());
            int nextIndex = oldIndex + 1;
            if (nextIndex < slideClasses.size())
                nextSlideClass = slideClasses.get(nextIndex);
            // When leaving WelcomeSlide and showBluetoothPrompt returns true, the move is held
            // back. The listener's onScanToggled(true) later calls nextSlide again to retry it.
            if (currentSlide.getClass() == WelcomeSlide.class
                    && DialogUtils.showBluetoothPrompt(this, new BleDeviceRegistry.ScanListener() {
                @Override
                public void onScanStarted() {
                }

                @Override
                public void onDeviceFound(BLEDevice device) {
                }

                @Override
                public void onScanToggled(boolean enabled) {
                    if (enabled) {
                        nextSlide();
                    }
                }

                @Override
                public void onScanStopped() {
                }
            })) {
                return;
            }
        }

        goToSlide(nextSlideClass);
    }

    /**
     * Go to a particular slide
     *
     * @param slideClass Class of slide to go to
     */
    public void goToSlide(@Nullable Class<? extends BLESlide> slideClass) {
        // Any pending skip reveal is dropped on every move. A null class means the end of the
        // sequence, so the activity finishes with the current resultCode.
        cancelSkipReveal();
        if (slideClass == null) {
            finish();
            return;
        }
        int slideId = slideClasses.indexOf(slideClass);
        // Only classes in the sequence are shown here; FailedSyncSlide is reached through
        // showFailedSync instead.
        if (slideId == -1) {
            Logger.logWarning(this, "Slide " + slideClass.getSimpleName() + " is not in the sequence!");
            return;
        }

        showSlide(slideClass, true);
    }

    /**
     * Permission results go to the slide on screen; true is returned whether or not a slide
     * exists.
     */
    @Override
    public boolean onPermissionGranted(Permission permission) {
        if (currentSlide != null) {
            currentSlide.onPermissionGranted(permission);
        }
        return true;
    }


    /**
     * Marks the run as cancelled and shows a slide outside the sequence, so no dot is lit.
     * Pressing next there leads back to the first slide.
     */
    public void showFailedSync() {
        resultCode = RESULT_CANCELED;
        cancelSkipReveal();
        showSlide(FailedSyncSlide.class, true);
    }

    @Override
    public boolean onPermissionDenied(Permission permission) {
        if (currentSlide != null) {
            currentSlide.onPermissionDenied(permission);
        }
        return true;
    }

    /**
     * Cancel the show skip button runner
     */
    public void cancelSkipReveal() {
        handler.removeCallbacks(skipButtonRevealer);
    }

    /**
     * Retry attempting to connect via BLE
     */
    public void retryConnect() {
        // Any running firmware update and sync are stopped before reconnecting, and the result is
        // reset to OK.
        resultCode = RESULT_OK;
        cancelSkipReveal();
        FirmwareUpdater.cancelUpdate();
        if (CCHSynchronizer.getInstance() != null)
            CCHSynchronizer.getInstance().cancelSync();
        // Without a picked device there is nothing to reconnect, so only a failure toast is shown.
        BLEDevice bleDevice = currentSlide != null ? currentSlide.pickedDevice : null;
        if (currentSlide == null || bleDevice == null) {
            Toast.makeText(this, R.string.cch_wizard_failed_toast, Toast.LENGTH_LONG).show();
        } else {
            ProgressDialogHelper.show(R.string.cch_wizard_sync_reconnecting);
            final BLEDevice device = bleDevice;
            // The same task is posted as a 5-second timeout and also run directly on connect. The
            // done flag makes the first of the two decide the outcome and the second do nothing.
            final Runnable timeoutTask = new Runnable() {
                private boolean done;

                @Override
                public void run() {
                    if (done) {
                        return;
                    }
                    done = true;
                    ProgressDialogHelper.dismiss();
                    // An authorized device goes to SyncSlide, animated backwards. Otherwise the
                    // user is told it failed, and a device that is not permanent is disconnected.
                    if (device.isAuthorized()) {
                        showSlide(SyncSlide.class, false);
                    } else {
                        Toast.makeText(CCHDeviceWizardActivity.this, R.string.cch_wizard_failed_toast, Toast.LENGTH_LONG).show();
                        if (!device.isPermanent()) {
                            device.disconnect(null);
                        }
                    }
                }
            };
            handler.postDelayed(timeoutTask, 5000);
            // The device is disconnected first and reconnected from onDisconnected. If a
            // connection is already pending, no second connect is started and the timeout decides.
            bleDevice.disconnect(new BLEDevice.Listeners.EmptyConnectionListener() {
                @Override
                public void onDisconnected(BLEDevice dev) {
                    if (device.connectionPending) {
                        return;
                    }
                    device.connect(new BLEDevice.Listeners.EmptyConnectionListener() {
                        @Override
                        public void onConnected(BLEDevice dev) {
                            // The pending timeout post is removed after the direct run, and the
                            // task runs at most once whichever comes first.
                            timeoutTask.run();
                            handler.removeCallbacks(timeoutTask);
                        }
                    });
                }
            });
        }
    }

    /**
     * Schedule the skip button to appear
     */
    public void scheduleSkipReveal() {
        // Delay is 30000 ms, that is 30 seconds.
        handler.postDelayed(skipButtonRevealer, 30000);
    }

    @Override
    public void finish() {
        if (currentSlide != null) {
            currentSlide.teardown();
        }
        BleDeviceRegistry.removeDisconnectedDevices();
        ScreenLockReceiver.disableLock(this);
        setResult(resultCode);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to both Permission and BackgroundWorker, whatever its
        // request code.
        Permission.handleResult(requestCode, resultCode, data);
        BackgroundWorker.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the skip button: the result is cancelled and the activity finishes.
        findViewById(R.id.cch_wizard_skip_btn).performClick();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cch_device_wizard_main);

        ScreenLockReceiver.enableLock(this);

        ((Button) findViewById(R.id.cch_wizard_skip_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleDeviceRegistry.removeDisconnectedDevices();
                // Skipping always reports RESULT_CANCELED, even if later steps were reached.
                resultCode = RESULT_CANCELED;
                finish();
            }
        });



        ((Button) findViewById(R.id.cch_wizard_finish_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findViewById(R.id.cch_wizard_try_again_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryConnect();
            }
        });

        ((Button) findViewById(R.id.cch_wizard_next_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSlide();
            }
        });

        slideClasses = new ArrayList<>();
        final String address = getIntent().getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS);
        // A stored record is looked up only when an address was given.
        CCHDevice cchDevice = address != null ? new CCHDevice().findByAddress(address) : null;
        // With no address, the full discovery path runs: ActivateSlide (unless the intent carries
        // CATEGORY_EXCLUDE_ACTIVATE_SLIDE), then welcome, search and found. With an address, the
        // BLE device comes from the registry and these steps are left out.
        if (address == null) {
            if (!getIntent().hasCategory(CATEGORY_EXCLUDE_ACTIVATE_SLIDE)) {
                slideClasses.add(ActivateSlide.class);
            }
            slideClasses.add(WelcomeSlide.class);
            slideClasses.add(SearchSlide.class);
            slideClasses.add(FoundSlide.class);
        } else {
            device = BleDeviceRegistry.getDevice(address);
        }
        // Naming and location are asked for when there is no stored record or its country is
        // unset. For example, an address whose record has a country gives the sequence SyncSlide,
        // FinishSlide: two dots.
        if (cchDevice == null || cchDevice.country == null) slideClasses.add(NameSlide.class);
        if (cchDevice == null || cchDevice.country == null) slideClasses.add(LocationSlide.class);
        slideClasses.add(SyncSlide.class);
        slideClasses.add(FinishSlide.class);

        // The dots are built only after the list is final, so their count matches
        // slideClasses.size().
        dots = new TextView[slideClasses.size()];
        for (int i = 0; i < slideClasses.size(); i++)

        {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            ((LinearLayout) findViewById(R.id.viewWizardPagerCountDots)).addView(dots[i]);
        }

        //noinspection ConstantConditions
        showSlide(slideClasses.get(0), true);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        Permission.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        ProgressDialogHelper.restore(this);
        if (currentSlide != null) {
            currentSlide.onResume();
        }
    }
}
