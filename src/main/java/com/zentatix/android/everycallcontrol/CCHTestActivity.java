/*
 * Runs a three-step test of a paired device: a start slide, a slide that waits for a call, and a
 * result slide. onCreate resolves the address both to a stored record and to a registry BLE
 * device, and finishes at once if either is missing. onResume registers a local broadcast
 * receiver. A call log record for this device that arrives while TestSearchSlide is showing is
 * decoded by handleCallLogData into the number, reason and isBlocked fields, which showSlide
 * copies into each new slide. Losing the device's permanent connection aborts to TestFailedSlide.
 */
package com.zentatix.android.everycallcontrol;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.Slide;
import com.seltavio.cca.ui.cchwizard.TestFailedSlide;
import com.seltavio.cca.ui.cchwizard.TestFinishSlide;
import com.seltavio.cca.ui.cchwizard.TestSearchSlide;
import com.seltavio.cca.ui.cchwizard.TestSlide;
import com.seltavio.cca.ui.cchwizard.TestStartSlide;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;
import com.seltavio.cch.util.CCHCallLogReceiver;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import unnamed.BcdCodec;
import unnamed.BleDeviceRegistry;
import unnamed.Logger;
import unnamed.VerifiedMessage;

/**
 * Shows a slideshow to test a CCH device
 */
@TargetApi(18)
public class CCHTestActivity extends CCAFragmentActivity {
    /**
     * Address of the device to test
     */
    public static final String EXTRA_DEVICE_ADDRESS = CCHTestActivity.class.getName() + ".EXTRA_DEVICE_ADDRESS";

    /**
     * Resolved from the registry in onCreate. Its getName() is compared with the address extra of
     * each broadcast to decide whether the broadcast is about this device.
     */
    public BLEDevice device;
    private TestSlide currentSlide;
    /**
     * Fixed in onCreate to start, search and finish; TestFailedSlide is shown outside this list.
     */
    private ArrayList<Class<? extends TestSlide>> slideClasses;
    /**
     * Phone number received
     */
    private TelephoneNumber number = null;
    /**
     * Call logging reason for blocking
     */
    private CCHCallLogReceiver.CCHReason reason = null;
    /**
     * True when the raw reason is neither REASON_NONE nor REASON_WHITELIST. It is worked out
     * before a private or unknown caller replaces the reason.
     */
    private boolean isBlocked = false;
    /**
     * Call log receiver
     */
    private BroadcastReceiver callLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts for other devices are ignored. A call log record is handled on the UI
            // thread and only while TestSearchSlide is showing. A permanent-lost event for this
            // device aborts the test.
            switch (intent.getAction())
            {
                case "com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG":
                    //Call log data retrieved
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!device.getName().equals(intent.getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS)))
                                //Not our device
                                return;
                            if (currentSlide instanceof TestSearchSlide) {
                                handleCallLogData(intent.getByteArrayExtra(BLEProtocol.EXTRA_CALL_LOG_RECORD));
                            }
                        }
                    });
                    break;
                // Listed in the filter but has no effect.
                case "com.seltavio.cch.intent.ACTION_PERMANENT_READY":
                    break;
                case "com.seltavio.cch.intent.ACTION_PERMANENT_LOST":
                    //Lost connection to our device
                    if(!device.getName().equals(intent.getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS)))
                        //Not our device
                        return;
                    abortTest();
                    break;
            }
        }
    };

    /**
     * Animate out a slide
     *
     * @param slide   Slide to animate out
     * @param forward Whether we're going forward
     * @param parent  Parent view holding slides
     */
    @TargetApi(11)
    private void animateOutSlide(final Slide slide, boolean forward, final ViewGroup parent) {
        // Above SDK 11 the old slide slides out over 200 ms; otherwise it is removed at once.
        if (Build.VERSION.SDK_INT > 11) {
            slide.animate().translationX(forward ? -slide.getWidth() : slide.getWidth())
                    .setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                @TargetApi(12)
                public void onAnimationEnd(Animator animation) {
                    // Removal waits for the animation to end, then the new currentSlide, set
                    // before this was called, fades in.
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
        } else {
            parent.removeView(slide);
        }
    }

    /**
     * Show a testing slide
     *
     * @param slideClass Slide to show
     * @param forward    Whether forward animation
     */
    private void showSlide(Class<? extends TestSlide> slideClass, boolean forward) {
        // Each slide starts from the blue background, with skip relabelled as cancel and every
        // other control hidden.
        findViewById(R.id.bg).setBackgroundResource(R.drawable.blue_bg);
        findViewById(R.id.cch_test_skip_btn).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.cch_test_skip_btn)).setText(R.string.cancel_btn);
        findViewById(R.id.cch_test_next_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cch_test_finish_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cch_test_fix_btn).setVisibility(View.GONE);
        findViewById(R.id.cch_test_contact_support_btn).setVisibility(View.GONE);

        if (currentSlide != null) {
            currentSlide.teardown();
        }
        TestSlide slide;

        ViewGroup container = (ViewGroup) findViewById(R.id.cch_test_main_container);
        try {
            Constructor<? extends TestSlide> slideConstructor = slideClass.getConstructor(Context.class);
            slide = slideConstructor.newInstance(this);
            // The decoded call data is copied in before setup so the slide can use it. The values
            // stay null and false until a call log record has been handled.
            slide.phoneNumber = number;
            slide.reason = reason;
            slide.isBlocked = isBlocked;
            slide.setup();
            // Only a slide replacing another starts transparent; it fades in when the old slide's
            // animation ends.
            if (Build.VERSION.SDK_INT > 11) {
                if (currentSlide != null) {
                    slide.setAlpha(0f);
                }
            }
            container.addView(slide);
        } catch (Throwable e) {
            // On failure the old slide, already torn down, stays as currentSlide.
            Logger.logError(this, "Error inflating slide", e);
            return;
        }


        TestSlide oldSlide = currentSlide;

        currentSlide = slide;
        if (oldSlide == null) {
            return;
        }

        animateOutSlide(oldSlide, forward, container);
    }

    /**
     * Handle call log data received
     *
     * @param data Call log data received
     */
    private void handleCallLogData(byte[] data) {
        // The stored record is needed for its country, which is used to parse the number. A record
        // with rowId <= 0 or an empty country fails the test at once.
        CCHDevice cchDevice = new CCHDevice().findByAddress(device.getName());
        if (cchDevice.rowId <= 0 || cchDevice.country.isEmpty()) {
            showSlide(TestFailedSlide.class, true);
            return;
        }
        VerifiedMessage verifiedMessage = new VerifiedMessage(data);
        // The first eight payload bytes are read as a little-endian long, turned back into bytes
        // by BcdCodec and decoded as digits.
        ByteBuffer bis = ByteBuffer.wrap(verifiedMessage.payload);
        bis.order(ByteOrder.LITTLE_ENDIAN);
        String decoded = BcdCodec.decodeDigits(BcdCodec.longToBytes(bis.getLong()));
        number = new TelephoneNumber(decoded, cchDevice.country);
        // The mask turns the signed byte into 0–255; for example, a byte of 0x90 gives 144 rather
        // than -112.
        reason = CCHCallLogReceiver.CCHReason.fromCode(verifiedMessage.reasonCode & 0xFF);
        isBlocked = reason != CCHCallLogReceiver.CCHReason.REASON_NONE
                && reason != CCHCallLogReceiver.CCHReason.REASON_WHITELIST;
        // A private or unknown caller replaces the reason, but isBlocked keeps the value from the
        // raw code.
        if(verifiedMessage.isPrivateCaller())
            reason = CCHCallLogReceiver.CCHReason.REASON_PRIVATE_CALL;
        else if(verifiedMessage.isUnknownCaller())
            reason = CCHCallLogReceiver.CCHReason.REASON_UNKNOWN_CALL;
        // A null or report reason leaves the search slide showing, so a later record can still
        // finish the test.
        if(reason == null || reason == CCHCallLogReceiver.CCHReason.REASON_REPORT) {
            return;
        }
        showSlide(TestFinishSlide.class, true);
    }

    /**
     * Go to the next slide
     */
    public void nextSlide() {
        // A slide outside the list, such as TestFailedSlide, gives index -1, so next leads to
        // TestStartSlide. From the last slide the next class is null and the activity finishes.
        if (currentSlide == null || !currentSlide.canProceed())
            return;
        Class<? extends TestSlide> nextSlideClass = null;
        if (currentSlide != null) {
            int oldIndex = slideClasses.indexOf(currentSlide.getClass());
            int nextIndex = oldIndex + 1;
            if (nextIndex < slideClasses.size())
                nextSlideClass = slideClasses.get(nextIndex);
        }

        if (nextSlideClass == null) {
            finish();
            return;
        }

        int slideId = slideClasses.indexOf(nextSlideClass);
        if (slideId == -1) {
            Logger.logWarning(this, "Slide " + nextSlideClass.getSimpleName() + " is not in the sequence!");
            return;
        }

        showSlide(nextSlideClass, true);
    }

    /**
     * Abort test, and show failed slide
     */
    public void abortTest() {
        // Unregistering first stops later records or loss events from acting on the failed test.
        // Notifications on the device are then turned off.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogReceiver);
        BLEProtocol.setNotifyState(false, device);
        showSlide(TestFailedSlide.class, true);
    }

    @Override
    public void finish() {
        if (currentSlide != null) {
            currentSlide.teardown();
        }
        // Releases the screen lock enabled in onCreate.
        ScreenLockReceiver.disableLock(this);
        // The receiver is registered in onResume and unregistered here, in onDestroy and in abortTest.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogReceiver);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back acts like the cancel button.
        findViewById(R.id.cch_test_skip_btn).performClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_cch);

        ScreenLockReceiver.enableLock(this);

        ((Button) findViewById(R.id.cch_test_finish_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findViewById(R.id.cch_test_skip_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling drops disconnected devices from the registry before closing.
                BleDeviceRegistry.removeDisconnectedDevices();
                finish();
            }
        });

        ((Button) findViewById(R.id.cch_test_next_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSlide();
            }
        });

        ((Button) findViewById(R.id.cch_test_contact_support_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen with the support category, clearing activities above it in
                // its task.
                Intent mainActivityIntent = new Intent(CCHTestActivity.this, MainActivity.class);
                mainActivityIntent.addCategory(CCAService.CATEGORY_SUPPORT);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivityIntent);
            }
        });
        final String address = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
        // This local variable hides the device field. A stored record and a registry device must
        // both exist for the address, or the activity finishes without showing a slide.
        CCHDevice device = address != null? new CCHDevice().findByAddress(address) : null;
        if(device == null) {
            finish();
            return;
        }
        this.device = BleDeviceRegistry.getDevice(address);
        if(this.device == null) {
            finish();
            return;
        }
        this.slideClasses = new ArrayList<>();
        slideClasses.add(TestStartSlide.class);
        slideClasses.add(TestSearchSlide.class);
        slideClasses.add(TestFinishSlide.class);

        showSlide(slideClasses.get(0), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slide is told about the resume before the receiver is registered.
        if(currentSlide != null)
            currentSlide.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG");
        intentFilter.addAction("com.seltavio.cch.intent.ACTION_PERMANENT_LOST");
        intentFilter.addAction("com.seltavio.cch.intent.ACTION_PERMANENT_READY");
        // It stays registered while paused, so a call log arriving with the screen off still
        // counts; a second resume replaces the registration instead of adding one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(callLogReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Unregistering here covers the activity being destroyed without finish or abortTest
        // having been called.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogReceiver);
        super.onDestroy();
    }
}
