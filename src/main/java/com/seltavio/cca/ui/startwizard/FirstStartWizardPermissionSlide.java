/*
 * Builds the wizard page that explains the contacts and manage-calls permissions. populate first
 * runs the base populate, then fills two title views with HTML from string resources. It makes two
 * link views open fixed web pages through ACTION_VIEW intents started from the slide's context. On
 * API 21 and above it also raises the two permission blocks with elevation and translation Z.
 */
package com.seltavio.cca.ui.startwizard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.ui.interview.Slide;

public class FirstStartWizardPermissionSlide extends Slide {
    public FirstStartWizardPermissionSlide(Context context) {
        super(context);
    }

    @Override
    public void populate() {
        // Runs the base class's populate before adding this page's own setup.
        super.populate();

        final TextView allowAccessContactsLink = (TextView) findViewById(R.id.allow_access_contacts_link);
        final TextView allowManageCallsLink = (TextView) findViewById(R.id.allow_manage_calls_link);

        final TextView allowAccessContactsTv = (TextView) findViewById(R.id.allow_access_contacts_title);
        final TextView allowManageCallsTv = (TextView) findViewById(R.id.allow_manage_calls_title);

        // Html.fromHtml renders the markup inside the title strings as styled text rather than
        // showing the tags.
        allowAccessContactsTv.setText(Html.fromHtml(getContext()
                .getString(R.string.first_start_wizard_permission_page_allow_contacts_title)));

        allowManageCallsTv.setText(Html.fromHtml(getContext()
                .getString(R.string.first_start_wizard_permission_page_allow_manage_calls_title)));

        allowAccessContactsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two link handlers differ only in the item query value: contacts here, phone
                // below.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.appvendor.example/goto?section=cca-android&item=contacts"));
                getContext().startActivity(intent);
            }
        });

        allowManageCallsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.appvendor.example/goto?section=cca-android&item=phone"));
                getContext().startActivity(intent);
            }
        });

        // The elevation calls arrive in API 21, so older devices stop here and keep the blocks
        // flat.
        if (Build.VERSION.SDK_INT < 21)
            return;

        final LinearLayout scamBlock = (LinearLayout) findViewById(R.id.allow_access_contacts);
        final LinearLayout normalBlock = (LinearLayout) findViewById(R.id.allow_manage_calls);

        // Both blocks get the same elevation of 48 and translation Z of 5, so they sit at equal
        // height.
        scamBlock.setElevation(48f);
        scamBlock.setTranslationZ(5f);
        normalBlock.setElevation(48f);
        normalBlock.setTranslationZ(5f);
    }

    @Override
    public int getLayoutId() {
        return R.layout.first_start_permission_page;
    }
}
