/*
 * Runs a step-by-step device setup wizard whose slides are views built by reflection from an
 * ordered list of classes assembled in onCreate from the intent. The next, skip, try-again and
 * finish buttons drive navigation. goToNextSlide picks the following class in the list, and
 * inflateSlide swaps the view in, passes the picked device along and lights the matching page dot.
 * finish cleans up and reports resultCode. One Handler serves both the delayed skip-button reveal
 * and the reconnect timeout in retrySync, and permission callbacks go to the slide on screen.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.receivers.ScreenLockReceiver;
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

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.util.CCHSynchronizer;

import unnamed.BleDeviceRegistry;
import unnamed.DialogUtils;
import unnamed.FirmwareUpdater;
import unnamed.LogHelper;
import unnamed.PermissionListener;
import unnamed.ProgressDialogHelper;
import com.seltavio.cca.sys.permissions.Permission;

@TargetApi(18)
public class CCHDeviceWizardActivity extends CCAFragmentActivity implements PermissionListener
{
    /**
     * Reported through setResult in finish; skip and onSyncFailed set it to RESULT_CANCELED and
     * retrySync sets it back to RESULT_OK.
     */
    public int resultCode = RESULT_OK;
    /**
     * Built once in onCreate; its indices match the dots array, so both must keep the same order
     * and length.
     */
    public ArrayList<Class<? extends BLESlide>> slideSequence;
    /**
     * Intent category that, when present on a launch without an address, leaves ActivateSlide out
     * of the sequence.
     */
    public static final String excludeActivateCategory = CCHDeviceWizardActivity.class.getName() + ".CATEGORY_EXCLUDE_ACTIVATE_SLIDE";
    /**
     * Slide currently in the container; its pickedDevice seeds the next slide and it receives
     * permission callbacks.
     */
    public BLESlide currentSlide;
    public Handler handler = new Handler();
    /**
     * Set in onCreate only when an address extra is supplied; otherwise null, and the first slide
     * starts with no picked device.
     */
    public BLEDevice device;
    public TextView[] dots;

    /**
     * Reveals the skip button once startSkipTimer's 30000 ms delay elapses; goToSlide,
     * onSyncFailed and retrySync remove it first.
     */
    public Runnable skipButtonTimer = new Runnable()
    {
        @Override
        public void run()
        {
            findViewById(R.id.cch_wizard_skip_btn).setVisibility(View.VISIBLE);
        }
    };

    /**
     * Moves the outgoing slide by its own width, leftward when toLeft is true, so a 720-pixel
     * slide ends at -720. When the 200 ms animation ends, the old view is removed and the new
     * slide, which inflateSlide set transparent, fades in over 200 ms.
     */
    @TargetApi(11)
    public final void animateOutSlide(final BLESlide slide, boolean toLeft, final ViewGroup container)
    {
        int distance = (toLeft ? -slide.getWidth() : slide.getWidth());
        slide.animate().translationX(distance).setDuration(200).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                container.removeView(slide);
                // By now currentSlide is the incoming slide, because inflateSlide assigns it
                // before starting this animation.
                currentSlide.animate().alpha(1.0f).setDuration(200);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
    }

    /**
     * A null class ends the wizard. A class outside the sequence is only logged and the current
     * slide stays. Any other class is shown with a leftward slide-out.
     */
    public void goToSlide(Class<? extends BLESlide> slide)
    {
        cancelSkipTimer();

        if (slide == null)
            finish();
        else if (slideSequence.indexOf(slide) == -1)
            LogHelper.logError(this, "Slide " + slide.getSimpleName() + " is not in the sequence!");
        else
            inflateSlide(slide, true);
    }

    /**
     * Resets all buttons to hidden before the new slide is inflated, so each slide shows only the
     * buttons it wants. Slides must have a public constructor taking a Context.
     */
    public final void inflateSlide(Class<? extends BLESlide> slide, boolean animate)
    {
        findViewById(R.id.cch_wizard_skip_btn).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.cch_wizard_skip_btn)).setText(R.string.btn_skip);
        findViewById(R.id.cch_wizard_next_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cch_wizard_try_again_btn).setVisibility(View.GONE);
        findViewById(R.id.cch_wizard_finish_btn).setVisibility(View.GONE);

        // The outgoing slide is cleaned up before the new one is constructed; if construction then
        // fails, it remains on screen with its buttons hidden.
        if (currentSlide != null) currentSlide.cleanup();

        ViewGroup container = (ViewGroup) findViewById(R.id.cch_wizard_main_container);

        BLESlide s;

        try
        {
            Constructor<? extends BLESlide> constructor = slide.getConstructor(new Class[] { Context.class });
            s = (BLESlide) constructor.newInstance(new Object[] { this });
            s.pickedDevice = (currentSlide != null ? currentSlide.pickedDevice : device);
            s.inflateLayout();

            // Only a replacement starts transparent; the very first slide is visible at once since
            // nothing fades it in.
            if (currentSlide != null) s.setAlpha(0);

            container.addView(s);
        }
        catch (Throwable e)
        {
            LogHelper.logErrorWithTrace(this, "Error inflating slide", e);
            return;
        }

        // All dots are dimmed, then the one at the slide's index is brightened; a slide outside
        // the sequence, such as FailedSyncSlide, leaves every dot dimmed.
        for (int i = 0; i < slideSequence.size(); i++)
            dots[i].setTextColor(getResources().getColor(R.color.lightblue_dots));

        if (slideSequence.indexOf(slide) != -1)
            dots[slideSequence.indexOf(slide)].setTextColor(getResources().getColor(R.color.white_fontcolor));

        BLESlide previousSlide = currentSlide;
        currentSlide = s;

        if (previousSlide == null) return;

        animateOutSlide(previousSlide, animate, container);
    }

    /**
     * Both permission callbacks forward to the slide on screen, if any, and return true
     * regardless.
     */
    @Override
    public boolean onPermissionGranted(Permission permission)
    {
        if (currentSlide != null) currentSlide.onPermissionGranted(permission);
        return true;
    }

    @Override
    public boolean onPermissionDenied(Permission permission)
    {
        if (currentSlide != null) currentSlide.onPermissionDenied(permission);
        return true;
    }

    @Override
    public void finish()
    {
        if (currentSlide != null) currentSlide.cleanup();

        // Discards the registry's new device and unregisters the screen-lock receiver before
        // setting the result.
        BleDeviceRegistry.discardNewDevice();
        ScreenLockReceiver.unregister(this);

        setResult(resultCode);

        super.finish();
    }

    /**
     * Marks the wizard as cancelled and shows FailedSyncSlide without touching the sequence or its
     * dots.
     */
    public void onSyncFailed()
    {
        resultCode = RESULT_CANCELED;
        cancelSkipTimer();
        inflateSlide(FailedSyncSlide.class, true);
    }

    public void goToNextSlide()
    {
        // Does nothing without a slide or when the slide refuses to advance.
        if (currentSlide == null || !currentSlide.canAdvance()) return;

        Class<? extends BLESlide> nextSlide = null;

        if (currentSlide != null)
        {
            // With no address and ActivateSlide excluded, the sequence is Welcome, Search, Found,
            // Name, Location, Sync, Finish, so Welcome at index 0 leads to Search. Past the last
            // index, nextSlide stays null and goToSlide finishes.
            int nextSlideIndex = slideSequence.indexOf(currentSlide.getClass()) + 1;

            if (nextSlideIndex < slideSequence.size()) nextSlide = slideSequence.get(nextSlideIndex);

            // Leaving WelcomeSlide stops here when checkBluetooth returns true; the listener calls
            // goToNextSlide again once Bluetooth reports enabled.
            if (currentSlide.getClass() == WelcomeSlide.class && DialogUtils.checkBluetooth(this, new BleDeviceRegistry.ScanListener()
            {
                @Override
                public void onScanStarted() { }
                @Override
                public void onDeviceFound(BLEDevice device) { }
                @Override
                public void onScanFinished() { }
                @Override
                public void onBluetoothStateChanged(boolean enabled)
                {
                    if (enabled) goToNextSlide();
                }
            }))
                return;
        }

        goToSlide(nextSlide);
    }

    public void cancelSkipTimer()
    {
        handler.removeCallbacks(skipButtonTimer);
    }

    public void startSkipTimer()
    {
        handler.postDelayed(skipButtonTimer, 30000);
    }

    /**
     * Stops any firmware update and sync before reconnecting the current slide's device.
     * Without a current slide or device, only a toast is shown.
     */
    public void retrySync()
    {
        // Clears a cancelled result from an earlier onSyncFailed before trying again.
        resultCode = RESULT_OK;
        cancelSkipTimer();
        FirmwareUpdater.cancelUpdate();
        if (CCHSynchronizer.getInstance() != null) CCHSynchronizer.getInstance().cancelSync();

        // Taken before any async work, so the callbacks below act on this device even if the slide
        // later changes.
        final BLEDevice reconnectDevice = (currentSlide != null ? currentSlide.pickedDevice : null);

        if (currentSlide != null && reconnectDevice != null)
        {
            ProgressDialogHelper.show(R.string.cch_wizard_sync_reconnecting);
            // Runs after 5000 ms, or earlier once the device is connected again. Authorized shows
            // SyncSlide without animation. Otherwise a non-permanent device is disconnected.
            final boolean[] outcomeDone = { false };
            final Runnable timeout = new Runnable()
            {
                @Override
                public void run()
                {
                    // The one-element array lets the anonymous classes flip a shared flag, so the
                    // outcome runs once whether the connect callback or the timeout fires first.
                    if (outcomeDone[0]) return;
                    outcomeDone[0] = true;
                    ProgressDialogHelper.hide();

                    if (reconnectDevice.isAuthorized()) showSlide(CCHDeviceWizardActivity.this, SyncSlide.class, false);
                    else
                    {
                        Toast.makeText(CCHDeviceWizardActivity.this, R.string.cch_wizard_failed_toast, Toast.LENGTH_LONG).show();
                        if (!reconnectDevice.isPermanent())
                            reconnectDevice.disconnect((BLEDevice.Listeners.ConnectionListener) null);
                    }
                }
            };

            // Arms the 5000 ms fallback before the disconnect starts, so a reconnect that never
            // completes still ends the progress dialog.
            handler.postDelayed(timeout, 5000);

            reconnectDevice.disconnect(new BLEDevice.Listeners.EmptyConnectionListener()
            {
                @Override
                public void onDisconnect(final BLEDevice device)
                {
                    // Ignores the disconnect while a connection is already pending.
                    if (reconnectDevice.connectionPending) return;

                    // Reconnects once the device has gone down; a successful connect runs the
                    // outcome at once.
                    reconnectDevice.connect(new BLEDevice.Listeners.EmptyConnectionListener()
                    {
                        @Override
                        public void onConnect(BLEDevice device)
                        {
                            timeout.run();
                            // Removes the posted fallback; the outcomeDone flag already stops it
                            // from acting twice.
                            getHandler(CCHDeviceWizardActivity.this).removeCallbacks(timeout);
                        }
                    });
                }
            });
        }
        else Toast.makeText(this, R.string.cch_wizard_failed_toast, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Permission.onActivityResult(requestCode, resultCode, data);
        BackgroundWorker.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Back behaves exactly like the skip button, cancelling the wizard.
        findViewById(R.id.cch_wizard_skip_btn).performClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cch_device_wizard_main);
        ScreenLockReceiver.register(this);

        ((Button) findViewById(R.id.cch_wizard_skip_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skipping discards the new device and reports RESULT_CANCELED through finish.
                BleDeviceRegistry.discardNewDevice();
                resultCode = RESULT_CANCELED;
                finish();
            }
        });
        ((Button) findViewById(R.id.cch_wizard_finish_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        ((Button) findViewById(R.id.cch_wizard_try_again_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                retrySync();
            }
        });
        ((Button) findViewById(R.id.cch_wizard_next_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextSlide();
            }
        });

        slideSequence = new ArrayList<Class<? extends BLESlide>>();

        String address = getIntent().getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS);
        CCHDevice setup = null;
        // A saved setup for the address decides below whether the naming slides are needed.
        if (address != null) setup = new CCHDevice().findByAddress(address);

        // Without an address, the wizard must discover a device first. With one, the device comes
        // from the registry and the discovery slides are left out.
        if (address == null)
        {
            if (!getIntent().hasCategory(excludeActivateCategory)) slideSequence.add(ActivateSlide.class);
            slideSequence.add(WelcomeSlide.class);
            slideSequence.add(SearchSlide.class);
            slideSequence.add(FoundSlide.class);
        }
        else device = BleDeviceRegistry.getDevice(address);

        // For example, an address whose saved setup has a name yields just Sync and Finish, so two
        // dots are drawn.
        if (setup == null || setup.name == null)
        {
            slideSequence.add(NameSlide.class);
            slideSequence.add(LocationSlide.class);
        }
        slideSequence.add(SyncSlide.class);
        slideSequence.add(FinishSlide.class);

        // One page indicator dot per slide
        dots = new TextView[slideSequence.size()];

        for (int i = 0; i < slideSequence.size(); i++)
        {
            dots[i] = new TextView(this);
            // Each dot is a bullet character rendered from its HTML entity.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);

            ((LinearLayout) findViewById(R.id.viewWizardPagerCountDots)).addView(dots[i]);
        }

        inflateSlide(slideSequence.get(0), true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-attaches the progress dialog helper to this instance and lets the slide on screen
        // refresh its state.
        ProgressDialogHelper.attach(this);
        if (currentSlide != null) currentSlide.refresh();
    }

    /**
     * Static accessors let anonymous classes, such as the reconnect callback and the timeout,
     * reach the handler and inflateSlide; setResultCode returns the value it stores.
     */
    public static Handler getHandler(CCHDeviceWizardActivity activity) { return activity.handler; }
    public static void showSlide(CCHDeviceWizardActivity activity, Class slide, boolean animate) { activity.inflateSlide(slide, animate); }
    public static int setResultCode(CCHDeviceWizardActivity activity, int resultCode) { return activity.resultCode = resultCode; }

}
