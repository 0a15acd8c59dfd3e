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
