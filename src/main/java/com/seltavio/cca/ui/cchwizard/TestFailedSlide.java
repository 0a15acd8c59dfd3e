/*
 * Shows the failed-test slide: it turns the background red, changes the skip button to read
 * cancel, fills a help text rendered from HTML with clickable links, and shows the contact-support
 * and finish buttons.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TestFailedSlide extends TestSlide {

    private Activity activity = null;

    public TestFailedSlide(Context context) {
        super(context);
        // The context must be an Activity, because the buttons and background belong to the host's
        // layout, not to this slide's own view.
        activity = (Activity) context;
    }

    @Override
    public void populate() {
        activity.findViewById(R.id.bg).setBackgroundResource(R.drawable.red_bg);
        ((Button)activity.findViewById(R.id.cch_test_skip_btn)).setText(R.string.cancel_btn);
        TextView tipsText = (TextView) findViewById(R.id.cch_test_failed_slide_link);
        // The formatted string is parsed as HTML, so its anchor becomes a tappable link through
        // LinkMovementMethod.
        tipsText.setText(Html.fromHtml(activity.getString(R.string.cch_test_failed_slide_link, "https://www.vendor.example/goto?section=cch-android&item=setupvideo")));
        tipsText.setMovementMethod(LinkMovementMethod.getInstance());
        activity.findViewById(R.id.cch_test_contact_support_btn).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.cch_test_finish_btn).setVisibility(View.VISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cch_test_failed_slide;
    }
}
