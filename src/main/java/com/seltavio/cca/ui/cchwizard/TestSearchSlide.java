/*
 * Waits on the search step of the call test: populate shows the skip button and arms a 120 s timer
 * that reports a lost connection. cleanup removes that timer and turns off device notifications,
 * so leaving the slide stops both.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.zentatix.android.everycallcontrol.ui.activities.CCHTestActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cch.ble.hardware.BLEProtocol;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TestSearchSlide extends TestSlide {

    private CCHTestActivity testActivity = null;
    /**
     * Bound to the looper of the thread that creates the slide, so the timeout runs on that
     * thread.
     */
    private Handler timeoutHandler = new Handler();

    public TestSearchSlide(Context context) {
        super(context);
        testActivity = (CCHTestActivity) context;
    }

    @Override
    public void populate() {
        testActivity.findViewById(R.id.cch_test_skip_btn).setVisibility(View.VISIBLE);

        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                testActivity.onConnectionLost();
            }
        }, 120 * 1000);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        timeoutHandler.removeCallbacksAndMessages(null);
        // Turns off the notifications that TestStartSlide turned on before moving here.
        BLEProtocol.setNotifyState(false, testActivity.device);
    }

    @Override
    public boolean canAdvance() {
        return super.canAdvance() ? true : false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cch_test_search_slide;
    }
}
