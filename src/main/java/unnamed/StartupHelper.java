package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.seltavio.cca.core.configuration.Preferences;

/**
 * Readies the disconnect test of the main screen: the app needs the permission to end calls (to
 * answer them, from Android 9) before the test says anything. A pending test asks for it once;
 * the test is ready when it is granted or the user has answered.
 */
public class StartupHelper {

    private static final int REQUEST_CODE = 4351;
    private static boolean asked;
    private static boolean ready;

    private static String getPermission() {
        return Build.VERSION.SDK_INT >= 28 ? Manifest.permission.ANSWER_PHONE_CALLS : Manifest.permission.CALL_PHONE;
    }

    private static boolean isGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, getPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void onResumed(Activity activity) {
        if (Preferences.Option.INTERNAL_NEED_CHECK_DISCONNECT_MODE.getBoolean() && !asked && !isGranted(activity)) {
            asked = true;
            ready = false;
            // The answer comes with the next resume
            ActivityCompat.requestPermissions(activity, new String[]{getPermission()}, REQUEST_CODE);
            return;
        }
        refresh(activity);
    }

    public static void refresh(Context context) {
        ready = isGranted(context) || asked;
    }

    public static boolean isReady() {
        return ready;
    }
}
