/*
 * Hosts the call-log fragment for a single log id taken from the launching intent, and keeps a
 * screen-lock receiver registered from creation until finish. Activity and permission results are
 * handed to the shared Permission and BackgroundWorker handlers. A rules timestamp read on resume
 * is compared on pause, so AppContext.onRulesChanged runs only when the stored value moved while
 * the screen was shown.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import com.seltavio.cca.core.api.Protocol;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.CCHCallLogFragment;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.CCAFragmentActivity;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.sys.permissions.Permission;
import unnamed.AppContext;

public class CCHCallLogActivity extends CCAFragmentActivity
{
    public static final String callLogExtra = CCHCallLogActivity.class.getName() + ".CALL_LOG";

    /**
     * Snapshot of the rules-modified timestamp taken in onResume; onPause compares the live
     * preference against it.
     */
    public long rulesModifiedAt = 0;

    @Override
    public void finish()
    {
        // Pairs with the register call in onCreate.
        ScreenLockReceiver.unregister(this);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Permission.onActivityResult(requestCode, resultCode, data);
        // Subtracts 65536 (1 << 16) before handing on, so an incoming request code of 65537
        // reaches BackgroundWorker as 1. Permission still gets the raw code.
        BackgroundWorker.handleActivityResult(this, requestCode - 65536, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cch_device_logs_main);
        ScreenLockReceiver.register(this);

        // A missing extra yields -1, which is passed to the fragment unchanged.
        Long callLog = getIntent().getLongExtra(callLogExtra, -1);

        Bundle bundle = new Bundle();
        bundle.putLong(callLogExtra, callLog);

        showFragment(this, CCHCallLogFragment.class, bundle, false, false, false);
    }

    @Override
    public void onPause()
    {
        // For example, a snapshot of 100 and a stored value of 250 at pause time triggers the
        // rules-changed callback; equal values skip it.
        if (rulesModifiedAt != Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong()) AppContext.onRulesChanged();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        rulesModifiedAt = Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong();
        super.onResume();
    }

    public void on_report_failure(Integer code, String message, Protocol.APIException result)
    {
    }

    public void on_report_success()
    {
        Toast.makeText(this, R.string.complaint_sent_thanks, Toast.LENGTH_LONG).show();
    }

}
