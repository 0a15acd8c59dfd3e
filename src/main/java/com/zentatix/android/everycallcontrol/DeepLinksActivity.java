/*
 * Handles deep-link intents without showing a screen: it parses the URI path and brings
 * MainActivity to the front. The activity finishes right after handling its launch intent. A
 * "purchase" link, when purchase items exist, first resets INTERNAL_DEEP_LINK to 0.
 */
package com.zentatix.android.everycallcontrol;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.ui.CCAFragmentActivity;

import java.util.Arrays;

public class DeepLinksActivity extends CCAFragmentActivity {

    private void handleIntent(Intent intent) {

        Uri uri = intent.getData();
        if (uri == null) return;

        String path = uri.getEncodedPath();
        // For example, "/x/android/purchase" splits into "", "x", "android", "purchase". The
        // leading slash gives the empty first segment, and an "android" or "ios" segment is
        // skipped, so paths becomes ["purchase"].
        String[] segments = path.split("/");
        if (segments.length < 3) return;


        int position = 2;
        if (segments[2].equals("android") || segments[2].equals("ios")) {
            position = 3;
        }

        String [] paths = Arrays.copyOfRange(segments, position, segments.length);
        if (0 == paths.length || null == paths[0] || paths[0].isEmpty()) return;

        if (Preferences.getPurchaseItems().length > 0 && paths[0].equals("purchase")) {
            Preferences.Option.INTERNAL_DEEP_LINK.set(0);
        }

        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
