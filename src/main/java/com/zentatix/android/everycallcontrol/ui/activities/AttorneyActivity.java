/*
 * Shows a web page, whose URL comes from the launching intent, in a dialog-styled window anchored
 * at the bottom of the screen, and lets that page talk back through a JavaScript bridge named
 * CallControl. The page calls postMessage with JSON that carries an action, an optional delay, a
 * consent flag and optional campaign phone numbers. The bridge first registers those numbers
 * without consent. When DnD is enabled, it then asks the user in a yes/no dialog and registers
 * them again with the answer. The shared handler runs the dialog and any delayed close on the main
 * thread, and onDestroy clears whatever it still has queued.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.ui.CCAFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.DialogUtils;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.NumberRegistry;
import unnamed.AcceptListener;
import com.seltavio.cca.core.data.DnD;

public class AttorneyActivity extends CCAFragmentActivity {

  public ProgressBar progressBar;
  public final Handler handler = new Handler();
  public AlertDialog dialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent i = getIntent();

    // The popup only proceeds when the call-control state is exactly 0; any other state, or a
    // missing intent, closes the activity before any UI is built.
    if (i == null || AppContext.CallControl.getState() != 0) {
      finish();
      return;
    }

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    String url = i.getStringExtra(CCAService.EXTRA_URL);
    if (TextUtils.isEmpty(url)) {
      finish();
      return;
    }

    WindowManager.LayoutParams wmlp = getWindow().getAttributes();
    wmlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
    Context contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
    LayoutInflater localLayoutInflater = LayoutInflater.from(contextThemeWrapper);
    // Inflating through the Holo light dialog theme wrapper gives the layout dialog styling, and
    // the window attributes place it at the bottom-left.
    setContentView((LinearLayout) localLayoutInflater.inflate(R.layout.attorney_main, null), wmlp);

    // Full screen width, with the height following the content, so the page sits as a bottom
    // sheet.
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    final WebView webView = findViewById(R.id.attorney_web);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportZoom(true);

    // Only postMessage carries @JavascriptInterface, so it is the one bridge method the page's
    // script can call.
    webView.addJavascriptInterface(new CallControlBridge(this), "CallControl");
    webView.loadUrl(url);

    progressBar = findViewById(R.id.attorney_progressbar);
    progressBar.setMax(100);
    // Starting at 1 rather than 0 shows a sliver of progress before the first onProgressChanged
    // callback arrives.
    progressBar.setProgress(1);
    webView.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int progress) {
        getProgressBar().setProgress(progress);
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      public void onPageFinished(WebView view, String url) {
        getProgressBar().setVisibility(View.GONE);
      }
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        getProgressBar().setVisibility(View.VISIBLE);
      }

      @Override
      public void onReceivedHttpError(final WebView view, WebResourceRequest request, final WebResourceResponse errorResponse ){
        super.onReceivedHttpError(view, request, errorResponse);
      }
    });

    findViewById(R.id.attorney_close).setOnClickListener(this::onCloseClicked);

    // Records the current time plus the configured delay as the next moment the popup may be shown
    // again, for example now + 3,600,000 when the delay is one hour.
    Preferences.Option.INTERNAL_SHOWED_ATTORNEY_POPUP_TIMEOUT.set((System.currentTimeMillis() + Preferences.Option.INTERNAL_SHOW_ATTORNEY_POPUP_DELAY_MS.getLong()));
  }

  private void onCloseClicked(View v) {
      finish();
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  @Override
  public void onDestroy() {
    // Drops any pending delayed finish or queued dialog creation, so none of them runs against a
    // destroyed activity.
    handler.removeCallbacksAndMessages(null);
    // A dialog still showing when the activity dies would leak its window, so it is dismissed
    // first.
    if (dialog != null) dialog.dismiss();
    super.onDestroy();
  }

  private ProgressBar getProgressBar() {
    return progressBar;
  }

  public class CallControlBridge {

    public AttorneyActivity activity;

    public CallControlBridge(AttorneyActivity activity) {
      this.activity = activity;
    }

    public final void registerNumbers(final String campaign, final JSONArray phoneNumbers, final Long ttl, final boolean consent) {
      // A null or empty array registers nothing.
      if (phoneNumbers == null || phoneNumbers.length() == 0) return;
      for (int i = 0, length = phoneNumbers.length(); i < length; i++) {
        // Entries that are not JSON objects, or have an empty "number", are skipped, so one bad
        // entry does not stop the rest.
        final JSONObject phoneInfo = phoneNumbers.optJSONObject(i);
        if (phoneInfo != null) {
          final String phone = phoneInfo.optString("number");
          if (TextUtils.isEmpty(phone)) continue;
          NumberRegistry.register(
              phone,
              campaign,
              ttl,
              consent
          );
        }
      }
    }

    public final void closeAfterDelay(Action action, long delay) {
      // Only CLOSE schedules anything; a delay of 0 posts the finish to run on the next pass of
      // the main loop.
      if (action == Action.CLOSE) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            activity.finish();
          }
        }, delay);
      }
    }

    @JavascriptInterface
    public void postMessage(String data) {
      try {
        JSONObject dataJ = new JSONObject(data);
        final Action action = AttorneyActivity.Action.fromValue(dataJ.optString("action"));
        if (action == null) return;
        // optLong yields 0 when "delay" is absent, which means the close is immediate.
        long delay = dataJ.optLong("delay");
        // A missing or null "userConsent" counts as true, and the stored flag is its inverse; a
        // non-boolean value throws and the whole message is dropped by the catch.
        final boolean userConsent = dataJ.isNull("userConsent") || dataJ.getBoolean("userConsent");

        Preferences.Option.INTERNAL_DO_NOT_SHOW_ATTORNEY_AGAIN.set(!userConsent);

        JSONObject extrasJ = dataJ.optJSONObject("extras");
        if (extrasJ == null) {
          closeAfterDelay(action, delay);
          return;
        }

        final JSONObject campaign = extrasJ.optJSONObject("campaign");
        if (campaign == null) {
          closeAfterDelay(action, delay);
          return;
        }

        final String campaignName = campaign.optString("name");

        final JSONArray phoneNumbers = campaign.optJSONArray("phone_numbers");
        if (phoneNumbers == null || phoneNumbers.length() == 0) {
          closeAfterDelay(action, delay);
          return;
        }

        // ttl defaults to one day when not given
        long daysMs = campaign.isNull("ttl") ? 24*60*60*1000 : campaign.getLong("ttl");
        // The ttl is turned into an absolute expiry time: with no "ttl", now + 86,400,000 ms.
        final Long ttl = System.currentTimeMillis() + daysMs;
        // Numbers are stored without consent before any question is asked, so a dialog the user
        // never answers still leaves them registered.
        registerNumbers(campaignName, phoneNumbers, ttl, false);

        if (!DnD.isEnabled()) {
          closeAfterDelay(action, delay);
          return;
        }

        // Builds and shows the dialog on the main thread; it cannot be dismissed by back or by an
        // outside touch, so only the two buttons end it.
        handler.post(() -> {
        dialog = DialogUtils.createBuilder(AttorneyActivity.this)
            .setTitle(R.string.attorney_dialog_title)
            .setMessage(R.string.attorney_dialog_text)
            .setPositiveButton(R.string.yes_btn, new AcceptListener(this, campaignName, phoneNumbers, ttl, action, delay)
            )
            .setNegativeButton(R.string.no_btn, (dialog, which) -> {
              decline(campaignName, phoneNumbers, ttl, action, delay, dialog, which);
            })
            .setCancelable(false)
            .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        });
      } catch (Exception e) {
      }
    }

    /**
     * Static entry point that lets the positive-button listener reach the private accept method
     * through a bridge instance.
     */
    public static void onAcceptClicked(CallControlBridge bridge, String campaignName, JSONArray phoneNumbers, Long ttl, Action action, long delay, DialogInterface dialog, int which) {
      bridge.accept(campaignName, phoneNumbers, ttl, action, delay, dialog, which);
    }

    /**
     * Registers the same numbers and ttl again, this time with consent set to true, then applies
     * the close action.
     */
    private void accept(final String campaignName, final JSONArray phoneNumbers, final Long ttl, final Action action, long delay, DialogInterface dialog, int which) {
      registerNumbers(campaignName, phoneNumbers, ttl, true);
      closeAfterDelay(action, delay);
    }

    private void decline(final String campaignName, final JSONArray phoneNumbers, final Long ttl, final Action action, long delay, DialogInterface dialog, int which) {
      registerNumbers(campaignName, phoneNumbers, ttl, false);
      closeAfterDelay(action, delay);
    }


  }

  public enum Action {
    CLOSE("close");

    public String actionName;

    Action(String name) {
      this.actionName = name;
    }

    /**
     * The match ignores case, so "Close" gives CLOSE; a null or unknown name gives null, and
     * postMessage then ignores the message.
     */
    public static Action fromValue(String name){
      for (Action e : Action.values()) {
        if(e.actionName.equalsIgnoreCase(name)){
          return e;
        }
      }
      return null;
    }
  }
}
