/*
 * Runs a short test of a saved call-control device through a fixed three-slide sequence. While the
 * search slide is on screen, a call-log record broadcast for this device is decoded into a number
 * and a reason that pick the next slide. onCreate finishes at once unless both a saved setup and a
 * registry device exist for the address extra. The status receiver is registered on resume and
 * unregistered on finish, destroy and connection loss, and a lost connection switches to the
 * failure slide. Decoded call details are kept in fields that inflateSlide copies into each new
 * slide.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.interview.Slide;
import com.seltavio.cca.ui.cchwizard.TestFailedSlide;
import com.seltavio.cca.ui.cchwizard.TestFinishSlide;
import com.seltavio.cca.ui.cchwizard.TestSearchSlide;
import com.seltavio.cca.ui.cchwizard.TestSlide;
import com.seltavio.cca.ui.cchwizard.TestStartSlide;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import unnamed.LogHelper;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;
import com.seltavio.cch.util.CCHCallLogReceiver;
import unnamed.BcdCodec;
import unnamed.BleDeviceRegistry;
import unnamed.MessageHeader;
import unnamed.VerifiedMessage;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@TargetApi(18)
public class CCHTestActivity extends CCAFragmentActivity
{
    /**
     * Key of the address extra; onCreate finishes when it is absent or unknown.
     */
    public static final String deviceAddressExtra = CCHTestActivity.class.getName() + ".EXTRA_DEVICE_ADDRESS";

    public ArrayList<Class<? extends TestSlide>> slideSequence;
    public BLEDevice device;
    public TestSlide currentSlide;
    /**
     * These three are filled by processCallLog and copied into every slide that inflateSlide
     * builds; they stay null or false until a record arrives.
     */
    public TelephoneNumber callInfo = null;
    public CCHCallLogReceiver.CCHReason callReason = null;
    public boolean hasReason = false;

    @Override
    public void finish()
    {
        if (currentSlide != null) currentSlide.cleanup();
        ScreenLockReceiver.unregister(this);

        // Unregistering here and in onDestroy covers both ways out.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.finish();
    }

    @TargetApi(11)
    public final void animateOutSlide(final Slide slide, boolean toLeft, final ViewGroup container)
    {
        // On API 12 and up, the outgoing slide moves off by its width, as in the wizard. Older
        // versions remove it at once, and the new slide, never made transparent there, shows
        // directly.
        if (Build.VERSION.SDK_INT > 11)
        {
            int distance = (toLeft ? -slide.getWidth() : slide.getWidth());

            slide.animate().translationX(distance).setDuration(200).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation) { }

                @TargetApi(12)
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    container.removeView(slide);
                    // Fetched through the static accessor; it already refers to the incoming
                    // slide.
                    getCurrentSlide(CCHTestActivity.this).animate().alpha(1.0f).setDuration(200);
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }
        else container.removeView(slide);
    }

    /**
     * Unlike the wizard there are no page dots. The call details are copied into the slide before
     * it is inflated, so its populate can use them.
     */
    public final void inflateSlide(Class<? extends TestSlide> slide, boolean animate)
    {
        // Every slide starts from the blue background with its buttons hidden.
        findViewById(R.id.bg).setBackgroundResource(R.drawable.blue_bg);

        findViewById(R.id.cch_test_skip_btn).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.cch_test_skip_btn)).setText(R.string.cancel_btn);
        findViewById(R.id.cch_test_next_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cch_test_finish_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cch_test_fix_btn).setVisibility(View.GONE);
        findViewById(R.id.cch_test_contact_support_btn).setVisibility(View.GONE);

        // Cleans up the outgoing slide first; if construction fails, it stays on screen.
        if (currentSlide != null) currentSlide.cleanup();

        ViewGroup container = (ViewGroup) findViewById(R.id.cch_test_main_container);

        TestSlide s;

        try
        {
            Constructor<? extends TestSlide> constructor = slide.getConstructor(new Class[] { Context.class });
            s = (TestSlide) constructor.newInstance(new Object[] { this });
            // Values are copied when a slide is built; a later record changes only the fields, not
            // slides already shown.
            s.phoneNumber = callInfo;
            s.reason = callReason;
            // isBlocked mirrors hasReason, so it is false until a record with a blocking reason
            // arrives.
            s.isBlocked = hasReason;

            s.inflateLayout();

            if (Build.VERSION.SDK_INT > 11 && currentSlide != null) s.setAlpha(0);

            container.addView(s);
        }
        catch (Throwable e)
        {
            LogHelper.logErrorWithTrace(this, "Error inflating slide", e);
            return;
        }

        // The first slide has no predecessor and is not animated.
        TestSlide previousSlide = currentSlide;
        currentSlide = s;

        if (previousSlide == null) return;

        animateOutSlide(previousSlide, animate, container);
    }

    /**
     * Needs a saved setup with id > 0 and a non-empty name, otherwise the test fails. number
     * must hold at least 8 bytes, or getLong throws BufferUnderflowException.
     */
    public final void processCallLog(byte[] callBytes)
    {
        Class<? extends TestSlide> nextSlide;
        // The setup is looked up by the device's name, the same value the receiver compares with
        // the broadcast's address extra.
        CCHDevice setup = new CCHDevice().findByAddress(device.getName());

        if (setup.rowId > 0L && !setup.name.isEmpty())
        {
            MessageHeader callLog = new VerifiedMessage(callBytes);

            ByteBuffer buffer = ByteBuffer.wrap(callLog.number); // Number is stored little-endian (Java default is big-endian)
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Reads the first eight bytes as one little-endian long: bytes 01 00 00 00 00 00 00 00
            // give 1.
            long number = buffer.getLong();
            // The long is turned back into bytes and decoded as digits by BcdCodec, then paired
            // with the setup's country.
            String formattedNumber = BcdCodec.decodeDigits(BcdCodec.longToBytes(number));

            callInfo = new TelephoneNumber(formattedNumber, setup.country);
            // Masking keeps the low 8 bits, so a reason of -1 becomes code 255.
            callReason = CCHCallLogReceiver.CCHReason.fromCode((int)callLog.reason & 0xff);
            // hasReason is taken before the private and unknown overrides, so it reflects the code
            // reported by the device.
            hasReason = !(callReason == CCHCallLogReceiver.CCHReason.REASON_NONE || callReason == CCHCallLogReceiver.CCHReason.REASON_WHITELIST);

            if (callLog.isPrivateCaller()) callReason = CCHCallLogReceiver.CCHReason.REASON_PRIVATE_CALL;
            else if (callLog.isUnknownCaller()) callReason = CCHCallLogReceiver.CCHReason.REASON_UNKNOWN_CALL;

            // A null or REASON_REPORT reason returns without changing slides, so the search slide
            // keeps waiting; any other reason ends on TestFinishSlide.
            if (callReason != null && callReason != CCHCallLogReceiver.CCHReason.REASON_REPORT) nextSlide = TestFinishSlide.class;
            else return;
        }
        else nextSlide = TestFailedSlide.class;

        inflateSlide(nextSlide, true);
    }

    public void onConnectionLost()
    {
        // Stops listening, turns off notifications for the device, then shows the failure slide.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        BLEProtocol.setNotifyState(false, device);
        inflateSlide(TestFailedSlide.class, true);
    }

    public void goToNextSlide()
    {
        // With Start, Search, Finish, advancing from Finish computes index 3, equal to the size,
        // so nextSlide stays null and the activity finishes.
        if (currentSlide == null || !currentSlide.canAdvance()) return;

        Class<? extends TestSlide> nextSlide = null;

        if (currentSlide != null)
        {
            int nextSlideIndex = slideSequence.indexOf(currentSlide.getClass()) + 1;

            if (nextSlideIndex < slideSequence.size())
                nextSlide = slideSequence.get(nextSlideIndex);
        }

        if (nextSlide == null) finish();
        else
        {
            if (slideSequence.indexOf(nextSlide) == -1)
                LogHelper.logError(this, "Slide " + nextSlide.getSimpleName() + " is not in the sequence!");
            else
                inflateSlide(nextSlide, true);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back acts as the cancel button.
        findViewById(R.id.cch_test_skip_btn).performClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_cch);
        ScreenLockReceiver.register(this);

        ((Button) findViewById(R.id.cch_test_finish_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        ((Button) findViewById(R.id.cch_test_skip_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancelling discards the registry's new device; no result code is set.
                BleDeviceRegistry.discardNewDevice();

                finish();
            }
        });
        ((Button) findViewById(R.id.cch_test_next_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextSlide();
            }
        });
        ((Button) findViewById(R.id.cch_test_contact_support_btn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the main screen in its support category, clearing activities above an
                // existing instance.
                Intent intent = new Intent(CCHTestActivity.this, MainActivity.class);

                intent.addCategory(CCAService.CATEGORY_SUPPORT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        String address = getIntent().getStringExtra(deviceAddressExtra);
        CCHDevice setup = (address != null ? new CCHDevice().findByAddress(address) : null);

        // Without a saved setup or a registry device, the activity closes before slideSequence is
        // built.
        if (setup == null)
        {
            finish();
            return;
        }

        device = BleDeviceRegistry.getDevice(address);

        if (device == null)
        {
            finish();
            return;
        }

        slideSequence = new ArrayList<Class<? extends TestSlide>>();
        slideSequence.add(TestStartSlide.class);
        slideSequence.add(TestSearchSlide.class);
        slideSequence.add(TestFinishSlide.class);

        inflateSlide(slideSequence.get(0), true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (currentSlide != null) currentSlide.refresh();
        /* Add device communication callbacks */
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG");
        filter.addAction("com.seltavio.cch.intent.ACTION_PERMANENT_LOST");
        filter.addAction("com.seltavio.cch.intent.ACTION_PERMANENT_READY");

        // It stays registered while paused, so a call log arriving with the screen off still
        // counts; a second resume replaces the registration instead of adding one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onResume in case the activity is destroyed without
        // finish.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * Receives the three device actions registered in onResume; the call-log and lost actions
     * ignore other addresses.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            switch (action)
            {
                case "com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG":
                    // Call logs are handled on the UI thread and only while TestSearchSlide is
                    // current; records arriving on any other slide are dropped.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!device.getName().equals(intent.getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS))) return;
                            if (getCurrentSlide(CCHTestActivity.this) instanceof TestSearchSlide) forwardCallLog(CCHTestActivity.this, intent.getByteArrayExtra(BLEProtocol.EXTRA_CALL_LOG_RECORD));
                        }
                    });
                    break;
                // LOST ends the test as failed; READY does not. This runs on the receiver's
                // thread, not through runOnUiThread.
                case "com.seltavio.cch.intent.ACTION_PERMANENT_READY":
                    break;
                case "com.seltavio.cch.intent.ACTION_PERMANENT_LOST":
                    if (device.getName().equals(intent.getStringExtra(BLEDevice.EXTRA_DEVICE_ADDRESS))) onConnectionLost();
                    break;
            }
        }
    };

    /**
     * Static accessors used from the anonymous receiver and animation listener.
     */
    public static TestSlide getCurrentSlide(CCHTestActivity activity) { return activity.currentSlide; }
    public static void forwardCallLog(CCHTestActivity activity, byte[] callBytes) { activity.processCallLog(callBytes); }

}
