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
import com.seltavio.cca.ui.Slide;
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
import unnamed.BroadcastHub;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.CallLogProtocol;
import unnamed.CallPacket;
import unnamed.CallReasons;
import unnamed.CchDevice;
import unnamed.DeviceRegistry;
import unnamed.DeviceSetup;
import unnamed.PhoneFormat;
import unnamed.RawCallPacket;

/**
 * Test run for a configured device: start, search for a logged call, then finish, or a failure
 * slide.
 */
@TargetApi(18)
public class CCHTestActivity extends CCAFragmentActivity
{
    public static final String deviceAddressExtra = CCHTestActivity.class.getName() + ".EXTRA_DEVICE_ADDRESS";

    public ArrayList<Class<? extends TestSlide>> slideSequence;
    public CchDevice device;
    public TestSlide currentSlide;
    public TelephoneNumber callInfo = null;
    public CallReasons.CallReason callReason = null;
    public boolean hasReason = false;

    @Override
    public void finish()
    {
        if (currentSlide != null) currentSlide.cleanup();
        ScreenLockReceiver.unregister(this);

        // Pairs with the registration made in onResume.
        BroadcastHub.getInstance(this).unregisterReceiver(statusReceiver);
        super.finish();
    }

    @TargetApi(11)
    public final void animateOutSlide(final Slide slide, boolean toLeft, final ViewGroup container)
    {
        // Animates only on API 12 and above. Below that, the old slide is removed at once.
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
                    // Reads the current slide when the animation ends, not when it starts.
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
     * init() so init can use them.
     */
    public final void inflateSlide(Class<? extends TestSlide> slide, boolean animate)
    {
        findViewById(R.id.bg).setBackgroundResource(R.drawable.blue_bg);

        findViewById(R.id.cch_test_skip_btn).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.cch_test_skip_btn)).setText(R.string.cancel_btn);
        findViewById(R.id.cch_test_next_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cch_test_finish_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cch_test_fix_btn).setVisibility(View.GONE);
        findViewById(R.id.cch_test_contact_support_btn).setVisibility(View.GONE);

        if (currentSlide != null) currentSlide.cleanup();

        ViewGroup container = (ViewGroup) findViewById(R.id.cch_test_main_container);

        TestSlide s;

        try
        {
            Constructor<? extends TestSlide> constructor = slide.getConstructor(new Class[] { Context.class });
            s = (TestSlide) constructor.newInstance(new Object[] { this });
            s.callInfo = callInfo;
            s.reason = callReason;
            s.hasReason = hasReason;

            s.init();

            if (Build.VERSION.SDK_INT > 11 && currentSlide != null) s.setAlpha(0);

            container.addView(s);
        }
        catch (Throwable e)
        {
            LogHelper.logErrorWithTrace(this, "Error inflating slide", e);
            return;
        }

        TestSlide previousSlide = currentSlide;
        currentSlide = s;

        if (previousSlide == null) return;

        animateOutSlide(previousSlide, animate, container);
    }

    /**
     * Needs a saved setup with id > 0 and a non-empty name, otherwise the test fails. numberBytes
     * must hold at least 8 bytes, or getLong throws BufferUnderflowException.
     */
    public final void processCallLog(byte[] callBytes)
    {
        Class<? extends TestSlide> nextSlide;
        DeviceSetup setup = new DeviceSetup().load(device.getAddress());

        if (setup.id > 0L && !setup.name.isEmpty())
        {
            CallPacket callLog = new RawCallPacket(callBytes);

            ByteBuffer buffer = ByteBuffer.wrap(callLog.numberBytes); // Number is stored little-endian (Java default is big-endian)
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Example: bytes 01 00 00 00 00 00 00 00 read as 1.
            long number = buffer.getLong();
            String formattedNumber = PhoneFormat.format(PhoneFormat.fromNumber(number));

            callInfo = new TelephoneNumber(formattedNumber, setup.country);
            // Masks the byte as unsigned, so a byte of -1 becomes code 255.
            callReason = CallReasons.CallReason.fromCode((int)callLog.reasonCode & 0xff);
            // hasReason is taken from the device's code before the private or unknown overrides
            // below, which change only callReason.
            hasReason = !(callReason == CallReasons.CallReason.REASON_NONE || callReason == CallReasons.CallReason.REASON_WHITELIST);

            if (callLog.isPrivate()) callReason = CallReasons.CallReason.REASON_PRIVATE_CALL;
            else if (callLog.isUnknown()) callReason = CallReasons.CallReason.REASON_UNKNOWN_CALL;

            // A null or REPORT reason returns with no slide change, so the search slide keeps
            // waiting for another log.
            if (callReason != null && callReason != CallReasons.CallReason.REASON_REPORT) nextSlide = TestFinishSlide.class;
            else return;
        }
        else nextSlide = TestFailedSlide.class;

        inflateSlide(nextSlide, true);
    }

    /**
     * Stops listening and turns off call log monitoring before showing the failure slide.
     */
    public void onConnectionLost()
    {
        BroadcastHub.getInstance(this).unregisterReceiver(statusReceiver);
        CallLogProtocol.setMonitoring(false, device);
        inflateSlide(TestFailedSlide.class, true);
    }

    public void goToNextSlide()
    {
        if (currentSlide == null || !currentSlide.canProceed()) return;

        Class<? extends TestSlide> nextSlide = null;

        if (currentSlide != null)
        {
            int nextSlideIndex = slideSequence.indexOf(currentSlide.getClass()) + 1;

            if (nextSlideIndex < slideSequence.size())
                nextSlide = slideSequence.get(nextSlideIndex);
        }

        // Past the last slide the activity finishes.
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
        // Back acts as cancel: the new device is discarded and the activity finishes.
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
                DeviceRegistry.discardNewDevice();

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
                Intent intent = new Intent(CCHTestActivity.this, MainActivity.class);

                intent.addCategory(CCAService.CATEGORY_SUPPORT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Without an address, saved setup or registered device, the activity finishes before any
        // slide or sequence exists.
        String address = getIntent().getStringExtra(deviceAddressExtra);
        DeviceSetup setup = (address != null ? new DeviceSetup().load(address) : null);

        if (setup == null)
        {
            finish();
            return;
        }

        device = DeviceRegistry.getDevice(address);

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
        if (currentSlide != null) currentSlide.resume();
        /* Add device communication callbacks */
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG");
        filter.addAction("com.seltavio.cch.intent.ACTION_PERMANENT_LOST");
        filter.addAction("com.seltavio.cch.intent.ACTION_PERMANENT_READY");

        BroadcastHub.getInstance(this).registerReceiver(statusReceiver, filter);
    }

    public BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            // Only broadcasts whose address extra matches this device are acted on.
            switch (action)
            {
                case "com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG":
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!device.getAddress().equals(intent.getStringExtra(CchDevice.EXTRA_ADDRESS))) return;
                            // A call log counts only while TestSearchSlide is showing. Logs
                            // arriving on other slides are dropped.
                            if (getCurrentSlide(CCHTestActivity.this) instanceof TestSearchSlide) forwardCallLog(CCHTestActivity.this, intent.getByteArrayExtra(CallLogProtocol.EXTRA_CALL_LOG));
                        }
                    });
                    break;
                // READY is handled the same as LOST: either ends the test as failed. This runs on
                // the receiver's thread, not through runOnUiThread.
                case "com.seltavio.cch.intent.ACTION_PERMANENT_READY":
                case "com.seltavio.cch.intent.ACTION_PERMANENT_LOST":
                    if (device.getAddress().equals(intent.getStringExtra(CchDevice.EXTRA_ADDRESS))) onConnectionLost();
                    break;
            }
        }
    };

    public static TestSlide getCurrentSlide(CCHTestActivity activity) { return activity.currentSlide; }
    public static void forwardCallLog(CCHTestActivity activity, byte[] callBytes) { activity.processCallLog(callBytes); }

}
