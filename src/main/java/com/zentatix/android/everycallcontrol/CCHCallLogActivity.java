/*
 * Hosts CCHCallLogFragment for one call-log id taken from the launching intent and keeps
 * ScreenLockReceiver attached from onCreate until finish. Activity and permission results are
 * forwarded to the Permission and BackgroundWorker helpers. A rules-modified timestamp is read on
 * resume and compared on pause, so AppContext is told of rule changes made while the screen was
 * visible. A successful report shows a thank-you toast, and failures are ignored.
 */
package com.zentatix.android.everycallcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCAFragmentActivity;

import unnamed.AppContext;

public class CCHCallLogActivity extends CCAFragmentActivity {

    /**
     * Namespaced with the class name; the same key carries the id into the fragment's bundle.
     */
    public static final String EXTRA_CALL_LOG = CCHCallLogActivity.class.getName() + ".CALL_LOG";

    private long rulesModifiedAt = 0;

    @Override
    public void finish() {
        // Pairs with the attach in onCreate.
        ScreenLockReceiver.detach(this);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Permission.onActivityResult(requestCode, resultCode, data);
        // Strip the fragment index from the request code
        BackgroundWorker.onActivityResult(this, (requestCode - 65536), resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cch_device_logs_main);
        ScreenLockReceiver.attach(this);

        // Defaults to -1 when the extra is absent, and that value is passed to the fragment
        // unchanged.
        Long callLog = getIntent().getLongExtra(EXTRA_CALL_LOG, -1L);

        Bundle b = new Bundle();
        b.putLong(EXTRA_CALL_LOG, callLog);

        showFragment(this, CCHCallLogFragment.class, b, false, false, false);
    }

    @Override
    public void onPause() {

        // Only a change since the last onResume triggers the notification, so pausing without
        // edits stays quiet.
        if (rulesModifiedAt != Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong())
            AppContext.notifyRulesChanged();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {

        rulesModifiedAt = Preferences.Option.INTERNAL_RULES_MODIFIEDAT.getLong();
        super.onResume();
    }

    @Override
    public void on_report_failure(Integer reason, String error, Protocol.APIException response) {
    }

    @Override
    public void on_report_success() {
        Toast.makeText(this, R.string.complaint_sent_thanks, Toast.LENGTH_LONG).show();
    }
}
