/*
 * Turns the spam text feature on or off through an enable/disable radio pair, first asking for SMS
 * permission plus one network or settings permission. A click on enable that starts a permission
 * request resets the pair to disable. onPermissionGranted then clicks enable again so the check
 * reruns. refresh selects enable once the permissions are held and the feature is on.
 */
package com.seltavio.cca.ui.interview;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

import unnamed.DialogUtils;
import unnamed.PhoneUtils;
import com.seltavio.cca.sys.permissions.Permission;

public class SpamTextSlide extends RadioButtonSettingSlide {
    private Activity activity = null;

    public SpamTextSlide(Context context) {
        super(context);
        // The context must be an Activity; permission requests and the rationale dialog use it.
        activity = (Activity) context;
    }

    public void populate() {
        super.populate();
        ((TextView) findViewById(R.id.interview_title)).setText(R.string.interview_spam_text_screen_title);
        ((TextView) findViewById(R.id.interview_description)).setText(R.string.interview_spam_text_screen_description);
        setOptionEnabled(PhoneUtils.isSpamTextEnabled());

        findViewById(R.id.rdb_enable).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shouldRequestPermissions()) {
                    ((RadioButton) findViewById(R.id.rdb_disable)).setChecked(true);
                } else if (!PhoneUtils.isSpamTextEnabled()) {
                    PhoneUtils.enableSpamText();
                    ((RadioButton) findViewById(R.id.rdb_disable)).setChecked(true);
                }
            }
        });

        findViewById(R.id.rdb_disable).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isSpamTextEnabled()) {
                    PhoneUtils.disableSpamText();
                }
            }
        });
    }

    @Override
    public void refresh() {
        super.refresh();
        // refresh only ever selects enable; it never switches the pair to disable.
        if (!hasRequiredPermissions()) {
            return;
        }

        if (PhoneUtils.isSpamTextEnabled()) {
            ((RadioButton) findViewById(R.id.rdb_enable)).setChecked(true);
        }
    }

    @Override
    public void onPermissionGranted(Permission permission) {
        super.onPermissionGranted(permission);

        switch (permission) {
        case GROUP_SMS:
        case WRITE_SETTINGS:
        case CHANGE_NETWORK_STATE:
            this.findViewById(R.id.rdb_enable).performClick();
            break;
        default:
        }
    }

    @Override
    public void onPermissionDenied(Permission permission) {
        super.onPermissionDenied(permission);
        switch (permission) {
        case GROUP_SMS:
            // Only a denied SMS permission shows an explanation; other denials leave the slide as
            // it is.
            DialogUtils.showPermissionRationale(R.string.msg_cc_is_need_sms_permission_explanation_message, activity);
            break;
        default:
            break;
        }
    }

    private boolean hasRequiredPermissions() {
        // Either network-related permission is enough, matching the one chosen in
        // shouldRequestPermissions.
        return Permission.GROUP_SMS.isGranted()
            && (Permission.CHANGE_NETWORK_STATE.isGranted() || Permission.WRITE_SETTINGS.isGranted());
    }

    private boolean shouldRequestPermissions() {
        // When the SMS request returns true, the second permission is not asked for in this click.
        if (Permission.GROUP_SMS.request(activity)) {
            return true;
        }

        // The release string must equal "6.0" exactly; "6.0.1" asks for CHANGE_NETWORK_STATE
        // instead.
        return Build.VERSION.RELEASE.equals("6.0")
            ? Permission.WRITE_SETTINGS.request(activity)
            : Permission.CHANGE_NETWORK_STATE.request(activity);
    }
}
