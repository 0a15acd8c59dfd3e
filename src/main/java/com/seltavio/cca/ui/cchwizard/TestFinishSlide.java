/*
 * Shows the result of a test call from the reason, phoneNumber and isBlocked fields set on
 * TestSlide. Private, unknown and non-numeric callers give a red warning with no number. A blocked
 * number gives a warning with a fix button that adds the number to the allow list and asks for a
 * device sync. Any other number gives a green success screen. Every branch hides the next button
 * and shows contact support.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.ui.activities.CCHTestActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.util.CCHCallLogReceiver;

import java.util.EnumSet;

import unnamed.AppContext;
import unnamed.BlacklistEntry2;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TestFinishSlide extends TestSlide {

    private CCHTestActivity testActivity = null;

    public TestFinishSlide(Context context) {
        super(context);
        // The host must be the test activity, which supplies the device whose name goes into the
        // sync broadcast.
        testActivity = (CCHTestActivity) context;
    }

    @Override
    public void populate() {
        TextView phoneNumberTxt = (TextView) findViewById(R.id.cch_test_finish_slide_phone_number);
        // No usable caller number exists in these three cases, so only the reason is reported and
        // the number fields are hidden.
        if (reason == CCHCallLogReceiver.CCHReason.REASON_PRIVATE_CALL
                || reason == CCHCallLogReceiver.CCHReason.REASON_UNKNOWN_CALL
                || reason == CCHCallLogReceiver.CCHReason.REASON_NON_NUMERIC_CALLER) {
            ((TextView) findViewById(R.id.cch_test_finish_slide_header)).setText(R.string.cch_test_slide_result_warning);
            // The default covers REASON_PRIVATE_CALL; the two checks below replace it for the
            // other reasons.
            int privateOrUnknownTitle = R.string.cch_test_finish_private_title;
            if (reason == CCHCallLogReceiver.CCHReason.REASON_UNKNOWN_CALL) {
                privateOrUnknownTitle = R.string.cch_test_finish_unknown_title;
            } else if (reason == CCHCallLogReceiver.CCHReason.REASON_NON_NUMERIC_CALLER) {
                privateOrUnknownTitle = R.string.cch_test_finish_non_numeric_title;
            }
            ((TextView) findViewById(R.id.cch_test_finish_slide_title)).setText(testActivity.getString(R.string.cch_test_finish_private_unknown_text, testActivity.getString(privateOrUnknownTitle)));
            findViewById(R.id.cch_test_finish_slide_phone_number).setVisibility(View.INVISIBLE);
            findViewById(R.id.cch_test_finish_telephone_info_text).setVisibility(View.INVISIBLE);
            findViewById(R.id.cch_test_finish_slide_text).setVisibility(View.INVISIBLE);
            testActivity.findViewById(R.id.cch_test_finish_btn).setVisibility(View.VISIBLE);
            testActivity.findViewById(R.id.cch_test_next_btn).setVisibility(View.GONE);
            testActivity.findViewById(R.id.cch_test_contact_support_btn).setVisibility(View.VISIBLE);
            testActivity.findViewById(R.id.bg).setBackgroundResource(R.drawable.red_bg);
        } else {
            // In this branch phoneNumber must be set, since it is formatted without a null check.
            phoneNumberTxt.setText(phoneNumber.getFormatted());
            if (isBlocked) {
                ((TextView) findViewById(R.id.cch_test_finish_slide_header)).setText(R.string.cch_test_slide_result_warning);
                testActivity.findViewById(R.id.cch_test_finish_btn).setVisibility(View.GONE);
                testActivity.findViewById(R.id.cch_test_fix_btn).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.cch_test_finish_slide_title)).setText(R.string.cch_test_finish_blocked_title);
                ((TextView) findViewById(R.id.cch_test_finish_telephone_info_text)).setText(R.string.cch_test_finish_blocked_info);
                ((TextView) findViewById(R.id.cch_test_finish_slide_text)).setText(R.string.cch_test_finish_blocked_text);
                // The handler is set on a button in the host's layout, so tapping it acts on this
                // slide's phoneNumber.
                testActivity.findViewById(R.id.cch_test_fix_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BlacklistEntry2 entry = new BlacklistEntry2();
                        // The entry starts from whatever is stored for the number; channels, list
                        // type and number are then overwritten so it allows calls, SMS and MMS.
                        entry.loadByNumber(phoneNumber);
                        entry.channels = EnumSet.of(Constants.ContentType.CALL, Constants.ContentType.SMS, Constants.ContentType.MMS);
                        entry.listType = Constants.PermissionType.WHITE_LIST;
                        entry.number = phoneNumber;
                        // Only a successful save sends the sync request and switches to the
                        // success screen; a failed save leaves the warning screen as it is.
                        if (entry.save()) {
                            // The broadcast carries the device address, so the receiver knows
                            // which device should sync the new allow-list entry.
                            Intent intent = new Intent("com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC");
                            intent.putExtra(BLEDevice.EXTRA_DEVICE_ADDRESS, testActivity.device.getName());
                            AppContext.sendBroadcast(intent);

                            ((TextView) findViewById(R.id.cch_test_finish_slide_header)).setText(R.string.cch_test_slide_result_success);
                            ((TextView) findViewById(R.id.cch_test_finish_slide_title)).setText(testActivity.getString(R.string.cch_test_finish_fix_success_text, phoneNumber.getFormatted()));
                            findViewById(R.id.cch_test_finish_slide_phone_number).setVisibility(View.INVISIBLE);
                            findViewById(R.id.cch_test_finish_telephone_info_text).setVisibility(View.INVISIBLE);
                            findViewById(R.id.cch_test_finish_slide_text).setVisibility(View.INVISIBLE);
                            testActivity.findViewById(R.id.cch_test_finish_btn).setVisibility(View.VISIBLE);
                            testActivity.findViewById(R.id.cch_test_fix_btn).setVisibility(View.GONE);
                            testActivity.findViewById(R.id.bg).setBackgroundResource(R.drawable.green_bg);
                        }
                    }
                });
            } else {
                // The number was neither withheld nor blocked, so the test passed.
                testActivity.findViewById(R.id.bg).setBackgroundResource(R.drawable.green_bg);
                testActivity.findViewById(R.id.cch_test_finish_btn).setVisibility(View.VISIBLE);
                testActivity.findViewById(R.id.cch_test_fix_btn).setVisibility(View.GONE);
            }
            testActivity.findViewById(R.id.cch_test_next_btn).setVisibility(View.GONE);
            testActivity.findViewById(R.id.cch_test_contact_support_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.cch_test_finish_slide;
    }
}
