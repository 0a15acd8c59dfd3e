/*
 * Invisible overlay activity that ends the call passed in its launch intent and then closes
 * itself. It closes when a hangup-complete notification arrives, or when 500 ms later the call
 * monitor reports state 0. The executor and pending task are static, so all instances share them.
 * onResume creates them and schedules the check; onPause cancels the task, shuts the executor down
 * and finishes, so the activity never stays alive after being paused.
 */
package com.zentatix.android.everycallcontrol;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.seltavio.cca.core.call.Call;
import com.seltavio.cca.core.observer.NotificationManager;

import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AppContext;
import unnamed.CallActions;

/**
 * Transparent activity that hands the call over and waits for the hangup event.
 * If the call state is idle after 500 ms, it closes itself.
 *
 */
public class LLPPActivity extends Activity implements NotificationManager.Listener {

    /**
     * Static and replaced with a new executor on every onResume.
     */
    private static ScheduledExecutorService executor;
    private static ScheduledFuture<?> pendingTask;

    @Override
    public void onNotification(final NotificationManager.Event event, Class<?> senderClass, Object data) {
        // Any delivered notification closes the activity; onResume registers only for the
        // hangup-complete event.
        finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses the window type by API level: below 26 it uses the system overlay type, and from
        // 26 on the application overlay type.
        int flags = Build.VERSION.SDK_INT < 26 ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        getWindow().setType(flags);
        // Lets the window appear above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // The content is a single transparent view that takes neither clicks nor focus.
        View v = new View(this);
        v.setClickable(false);
        v.setFocusable(false);
        v.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        setContentView(v);
    }

    @Override
    protected void onPause() {
        // Unregisters and cancels the check with interruption before shutting the executor down,
        // so neither path can call finish after teardown.
        NotificationManager.unregister(this);
        if(null!=pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        executor.shutdownNow();

        super.onPause();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers before ending the call, so a hangup notification raised by ending it can reach
        // this listener.
        NotificationManager.register(this, EnumSet.of(NotificationManager.Event.LOLLIPOP_HANGUP_COMPLETE), new Class<?>[0]);

        // The call to end is read from the launch intent's parcelable extra.
        Call llppCall = getIntent().getParcelableExtra("com.seltavio.cca.extra.LLPPC");
        CallActions.getInstance().endCall(llppCall);

        executor = Executors.newSingleThreadScheduledExecutor();
        // Cancels any earlier check without interrupting it before scheduling a new one.
        if(null!=pendingTask) {
            pendingTask.cancel(false);
            pendingTask = null;
        }

        pendingTask = executor.schedule(new Runnable() {
            public void run() {
                // if the call state is idle after 500 ms, closing dialog
                if (AppContext.callMonitor.getCallState() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        }, 500, TimeUnit.MILLISECONDS);
    }
}
