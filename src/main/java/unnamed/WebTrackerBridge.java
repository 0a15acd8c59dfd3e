package unnamed;

import android.webkit.WebView;

/**
 * Package-private contract: attach to a WebView with partner and version info, then start.
 */
interface WebTrackerBridge {
    boolean attach(WebView webView, WebTrackerInfo infoObj);

    void start();

    interface WebTrackerInfo {
        String getPartnerId();

        String getVersion();
    }
}
