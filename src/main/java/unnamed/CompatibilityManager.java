package unnamed;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;

/**
 * Picks how the app handles calls on this phone: as the dialer (PrimaryCompatibilityMode), through
 * the telecom service (SecondaryCompatibilityMode, from Android 9) or by the phone state alone
 * (TertiaryCompatibilityMode). A mode forced from the dialer's diagnostic codes is kept in
 * INTERNAL_FORCED_COMPATIBILITY_MODE until it is cleared with null.
 */
public class CompatibilityManager {

    private static CallBlockHandler currentMode;

    public static synchronized CallBlockHandler getCurrentMode() {
        Class<? extends CallBlockHandler> modeClass = getForcedMode();
        if (modeClass == null) {
            modeClass = getAutomaticMode();
        }
        if (currentMode == null || currentMode.getClass() != modeClass) {
            try {
                currentMode = modeClass.newInstance();
            } catch (ReflectiveOperationException e) {
                currentMode = new TertiaryCompatibilityMode();
            }
        }
        return currentMode;
    }

    /**
     * Forces a mode; null goes back to choosing it from the phone.
     */
    public static synchronized void forceMode(Class<? extends CallBlockHandler> mode) {
        Preferences.Option.INTERNAL_FORCED_COMPATIBILITY_MODE.set(mode == null ? "" : mode.getName());
        currentMode = null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends CallBlockHandler> getForcedMode() {
        String name = Preferences.Option.INTERNAL_FORCED_COMPATIBILITY_MODE.getString();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            Class<?> mode = Class.forName(name);
            return CallBlockHandler.class.isAssignableFrom(mode) ? (Class<? extends CallBlockHandler>) mode : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Class<? extends CallBlockHandler> getAutomaticMode() {
        Context context = AppContext.getContext();
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecom != null && Build.VERSION.SDK_INT >= 23
                && context.getPackageName().equals(telecom.getDefaultDialerPackage())) {
            return PrimaryCompatibilityMode.class;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return SecondaryCompatibilityMode.class;
        }
        return TertiaryCompatibilityMode.class;
    }
}
