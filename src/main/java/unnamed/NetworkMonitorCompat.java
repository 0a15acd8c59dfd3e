/*
 * Below API 23, NetworkMonitor.stopMonitoring delegates here. stopMonitoring calls release only
 * when connectivityManager is set, and release does no work, so the other fields stay untouched.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;

public class NetworkMonitorCompat {

    private static final String TAG = "lx";

    private static int state;
    private static ScheduledExecutorService executor;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static ConnectivityManager connectivityManager;

    public static void stopMonitoring() {
        if (connectivityManager != null) {
            release();
        }
    }

    private static void release() {
    }
}
