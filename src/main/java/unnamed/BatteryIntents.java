package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Intents to the system screens where the user exempts the app from being put to sleep.
 */
public class BatteryIntents {

    private BatteryIntents() {
    }

    /**
     * The screen of the package where its restrictions when unused are turned off (Android 11 on,
     * see {@link ConfigLoader}); before that the package's details, where its battery use is set.
     */
    public static Intent create(Context context, String packageName) {
        Uri uri = Uri.fromParts("package", packageName, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, uri);
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
    }
}
