package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

/**
 * Finds out, off the main thread, whether the system may take the app's permissions and stop it
 * when it goes unused (app hibernation). The answer is one of the status values below.
 */
public class ConfigLoader {

    /** The status could not be read. */
    public static final int ERROR = 0;
    /** The system has no such restriction. */
    public static final int FEATURE_NOT_AVAILABLE = 1;
    /** The restriction exists but is off for the app. */
    public static final int DISABLED = 2;
    /** The restriction is on: permissions are revoked (Android 11) ... */
    public static final int API_30 = 4;
    /** ... or the app is also hibernated (Android 12 on). */
    public static final int API_31 = 5;

    private static final ListeningExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    private ConfigLoader() {
    }

    public static ListenableFuture<Integer> load(Context context) {
        final Context appContext = context.getApplicationContext();
        return executor.submit(() -> getStatus(appContext));
    }

    private static int getStatus(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return FEATURE_NOT_AVAILABLE;
        }
        PackageManager manager = context.getPackageManager();
        if (manager.isAutoRevokeWhitelisted()) {
            return DISABLED;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? API_31 : API_30;
    }
}
