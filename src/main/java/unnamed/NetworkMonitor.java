package unnamed;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Stops network connectivity monitoring, using a network callback on
 * API 23 and later and falling back to {@link NetworkMonitorCompat} before that.
 */
@TargetApi(23)
public class NetworkMonitor {

    private static final String TAG = "lw";

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static ConnectivityManager connectivityManager;
    private static ConnectivityManager.NetworkCallback networkCallback = null;

    private static int state;
    private static ScheduledExecutorService executor;

    /**
     * Starts monitoring, once: the callback keeps state at 1 while a network is up and 0 once it
     * is lost. Below API 23 nothing is registered.
     */
    public static synchronized void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || networkCallback != null) {
            return;
        }
        connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(android.net.Network network) {
                state = 1;
            }

            @Override
            public void onLost(android.net.Network network) {
                state = 0;
            }
        };
        try {
            connectivityManager.registerNetworkCallback(new android.net.NetworkRequest.Builder().build(), callback);
            networkCallback = callback;
        } catch (Throwable t) {
            // Without the permission to watch the network, nothing is monitored.
        }
    }

    /**
     * Below API 23 the callback path is not used, so the compat monitor handles the stop.
     */
    public static void stopMonitoring() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkMonitorCompat.stopMonitoring();
            return;
        }

        // The callback is cleared only after a successful unregister, so repeat calls do nothing
        // and a failed unregister is tried again on the next call.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            } catch (Throwable t) {
                // Failure to unregister is ignored.
            }
        }
    }
}
