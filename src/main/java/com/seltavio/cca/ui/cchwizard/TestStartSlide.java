/*
 * Starts the call test by turning on device notifications before the host may advance. canAdvance
 * begins the request and answers false; when the device confirms, it sets countdown to -1 and
 * calls goToNextSlide, which then passes. A 500 ms delay shows a connecting dialog and a 10 s
 * delay gives up, unless the device answers first.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.ui.activities.CCHTestActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import unnamed.ProgressDialogHelper;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TestStartSlide extends TestSlide {

    private CCHTestActivity testActivity = null;
    /**
     * Only the value -1 matters: it means notifications are on and advancing is allowed.
     */
    private int countdown = 3;
    private Handler handler = new Handler();

    public TestStartSlide(Context context) {
        super(context);
        testActivity = (CCHTestActivity) context;
    }

    @Override
    public void populate() {
        ProgressDialogHelper.attach(testActivity);
        testActivity.findViewById(R.id.cch_test_next_btn).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean canAdvance() {
        if (countdown == -1) {
            return true;
        }

        // Clears timers from an earlier tap, so repeated taps keep only one dialog delay and one
        // abort timer.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.show(R.string.cch_wizard_sync_connecting);
            }
        }, 500);
        // If the device has not answered within 10 s, the dialog is hidden and the test ends as a
        // lost connection.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.hide();
                Toast.makeText(testActivity, R.string.cch_test_failed_toast, Toast.LENGTH_LONG).show();
                testActivity.onConnectionLost();
            }
        }, 10000);

        BLEProtocol.setNotifyStateWithCallback(true, testActivity.device, new BLEProtocol.Callback() {
            @Override
            public void onStatus(boolean ok) {
                // Any answer cancels both timers; for example a reply after 300 ms means the
                // dialog is never shown.
                handler.removeCallbacksAndMessages(null);
                ProgressDialogHelper.hide();
                if (!ok) {
                    Toast.makeText(testActivity, R.string.cch_test_failed_toast, Toast.LENGTH_LONG).show();
                    testActivity.onConnectionLost();
                } else {
                    countdown = -1;
                    testActivity.goToNextSlide();
                }
            }
        });
        // The host waits; the advance comes from the callback above.
        return false;
    }

    /**
     * Drops the pending dialog and abort timers when the host leaves this slide before the device
     * answers.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cch_test_start_slide;
    }
}
