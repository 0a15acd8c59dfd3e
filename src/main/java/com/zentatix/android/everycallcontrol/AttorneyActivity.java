/*
 * Shows a full-width, dialog-styled window at the bottom of the screen that loads the launching
 * intent's URL into a JavaScript-enabled WebView, with a progress bar tracking the load and a
 * close button. On API 17 and later the page can call postMessage on a bridge exposed as
 * "CallControl", passing a JSON message. The bridge stores the user's consent flag and registers
 * any campaign phone numbers with CallNotifier. When DnD is enabled, it first asks the user
 * through a dialog. It then schedules the requested action, which can only be close, on the
 * activity's shared Handler after the given delay. onDestroy clears that Handler and dismisses the
 * dialog so queued work does not outlive the window.
 */
package com.zentatix.android.everycallcontrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.DnD;
import com.seltavio.cca.ui.CCAFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.CallNotifier;
import unnamed.DialogUtils;

public class AttorneyActivity extends CCAFragmentActivity {

    /**
     * Assigned on the main thread by the bridge's posted runnable and kept here only so onDestroy
     * can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Created while the activity is constructed on the main thread, so everything the bridge posts
     * here (the delayed finish and the dialog) runs on the main thread.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        Intent i = getIntent();
        // The window closes without showing anything when there is no intent or when
        // AppContext.state is anything other than 0.
        if (i == null || AppContext.state.getValue() != 0) {
            finish();
            return;
        }

        // Window features must be requested before setContentView, which happens below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String url = i.getStringExtra(CCAService.EXTRA_URL);
        if (url.isEmpty()) finish();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Bottom-left gravity together with the MATCH_PARENT width set below anchors the popup
        // along the bottom edge.
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;

        // Inflating through a Holo light dialog theme wrapper gives the layout dialog styling
        // whatever theme the activity itself has.
        LayoutInflater layoutInflater = LayoutInflater.from(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        LinearLayout root = (LinearLayout) layoutInflater.inflate(R.layout.attorney_main, null);
        setContentView(root, params);

        // Called after setContentView: full screen width, with the height taken from the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        WebView web = (WebView) findViewById(R.id.attorney_web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setSupportZoom(true);
        // On API 17 and later only methods annotated with @JavascriptInterface are reachable from
        // page script, so postMessage is the one entry point.
        if (Build.VERSION.SDK_INT >= 17)
            web.addJavascriptInterface(new JsBridge(this), "CallControl");

        web.loadUrl(url);

        progressBar = (ProgressBar) findViewById(R.id.attorney_progressbar);

        // WebChromeClient reports progress as 0 to 100, matching this maximum.
        progressBar.setMax(100);
        progressBar.setProgress(1);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageStarted shows the bar again, so every navigation inside the page shows it
                // until that page finishes.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        findViewById(R.id.attorney_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Runs on every successful creation: with a configured delay of 3600000 ms, the stored
        // timeout is one hour after now.
        Preferences.Option.INTERNAL_SHOWED_ATTORNEY_POPUP_TIMEOUT.set(System.currentTimeMillis() + Preferences.Option.INTERNAL_SHOW_ATTORNEY_POPUP_DELAY_MS.getLong());
    }

    @Override
    public void onDestroy() {
        // Drops a pending delayed finish and a not-yet-shown dialog post so neither runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);

        if (dialog != null)
            dialog.dismiss();

        super.onDestroy();
    }

    enum JSAction {
        CLOSE("close");

        private String label;

        JSAction(String label) {
            this.label = label;
        }

        /**
         * Matching ignores case; a null or unknown label yields null, which postMessage treats as
         * "ignore the message".
         */
        public static JSAction fromLabel(String s) {
            for (JSAction e : JSAction.values())
                if (e.label.equalsIgnoreCase(s))
                    return e;
            return null;
        }
    }

    public class JsBridge {

        AttorneyActivity activity;

        JsBridge(AttorneyActivity activity) {
            this.activity = activity;
        }

        /**
         * postDelayed treats a negative delay as zero, so a delay of 0 or less closes the window
         * as soon as the main thread is free.
         */
        private void handleAction(JSAction action, long delay) {
            switch (action) {
                case CLOSE:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    }, delay);
                    break;
            }
        }

        /**
         * Array entries that are not objects, or whose number is missing or empty, are skipped;
         * each remaining number is added with the same name, expiry and subscription flag.
         */
        private void notifyPhoneNumbers(String name, JSONArray numbers, Long expiresAt, boolean isSubscribed) {
            if (numbers == null || numbers.length() == 0) return;

            int count = numbers.length();

            for (int i = 0; i < count; i++) {
                JSONObject o = numbers.optJSONObject(i);
                if (o == null) continue;

                String number = o.optString("number");
                if (number.isEmpty()) continue;

                CallNotifier.addNumber(number, name, expiresAt, isSubscribed);
            }
        }

        /**
         * Called on the WebView's bridge thread with JSON such as
         * {"action":"close","delay":500,"userConsent":true,"extras":{"campaign":{"name":"x","ttl":3600000,"phone_numbers":[{"number":"123"}]}}};
         * any parse or type error is swallowed and the message is dropped.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void postMessage(final String body) {

            try {
                JSONObject message = new JSONObject(body);

                JSAction action = JSAction.fromLabel(message.optString("action"));
                if (action == null) return;

                // A missing delay reads as 0, meaning close right away.
                long delay = message.optLong("delay");

                // A missing or null userConsent counts as consent; a value that is not a boolean
                // throws, and the catch drops the whole message.
                boolean userConsent = message.isNull("userConsent") || message.getBoolean("userConsent");

                // Stored before extras are examined, so it is saved even for messages with no
                // campaign.
                Preferences.Option.INTERNAL_DO_NOT_SHOW_ATTORNEY_AGAIN.set(!userConsent);

                JSONObject e = message.optJSONObject("extras");
                if (e == null) {
                    handleAction(action, delay);
                    return;
                }

                JSONObject campaign = e.optJSONObject("campaign");
                if (campaign == null) {
                    handleAction(action, delay);
                    return;
                }

                final String campaignName = campaign.optString("name");
                final JSONArray numbers = campaign.optJSONArray("phone_numbers");
                if (numbers == null || numbers.length() == 0) {
                    handleAction(action, delay);
                    return;
                }

                // Defaults to one day when no ttl is given
                long ttl = campaign.isNull("ttl") ? 86400000L : campaign.getLong("ttl");
                // With no ttl and a current time of 1000, expiresAt is 86401000.
                final Long expiresAt = System.currentTimeMillis() + ttl;

                // Numbers are always registered first as not subscribed; when DnD is enabled, the
                // dialog registers them again with the user's choice.
                notifyPhoneNumbers(campaignName, numbers, expiresAt, false);

                if (!DnD.isEnabled()) {
                    handleAction(action, delay);
                    return;
                }

                // Final copies let the anonymous runnable and button listeners capture the action
                // and delay.
                final long df = delay;
                final JSAction af = action;

                // A bridge call runs on the WebView's own thread; the dialog is built and shown on
                // the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog cannot be cancelled and ignores outside touches, so the
                        // action runs only after a button is pressed; Yes re-registers the numbers
                        // as subscribed, No as not subscribed.
                        dialog = DialogUtils.newBuilder((Context) AttorneyActivity.this)
                                .setTitle(R.string.attorney_dialog_title)
                                .setMessage(R.string.attorney_dialog_text)
                                .setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        notifyPhoneNumbers(campaignName, numbers, expiresAt, true);
                                        handleAction(af, df);
                                    }
                                }).setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                notifyPhoneNumbers(campaignName, numbers, expiresAt, false);
                                                handleAction(af, df);
                                            }
                                        }
                                ).setCancelable(false).create();

                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });
            } catch (Exception ignored) {

            }
        }
    }
}
