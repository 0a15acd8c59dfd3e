package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;

/**
 * Shows the caller ID during a call in the display the settings choose, and takes it away again.
 * With caller ID on, the full overlay is used where the app may draw over other apps, the strip
 * when the popup style is chosen, and a repeated system toast where no overlay may be drawn.
 */
public class CallerIdPresenter {

    /**
     * One way of showing the caller ID.
     */
    public interface CallerIdDisplay {
        void show(TelephoneNumber number, String reasonText, boolean isDND, String callerName, int complaintsCount, boolean isOutgoing, boolean active);

        void hide();

        /** True when the display takes touches (its buttons act on the call). */
        boolean isInteractive();
    }

    private static CallerIdDisplay current;

    /**
     * True when the app may draw windows over other apps, which the overlay and the strip need.
     */
    public static boolean isOverlaySupported() {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(AppContext.getContext());
    }

    /**
     * The display the settings ask for, or null while caller ID is off.
     */
    public static CallerIdDisplay createDisplay(Context context) {
        if (!Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.getBoolean()) {
            return null;
        }
        if (!isOverlaySupported()) {
            return new CallerIdToastLooping(context);
        }
        if (Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_AS_POPUP.getBoolean()) {
            return new CallerIdToast(context);
        }
        return new CallerIdOverlay(context);
    }

    /**
     * Shows the caller of the current call; a display of another kind that is still up is taken
     * away first. The enhanced caller ID counts as active with premium or trial.
     */
    public static synchronized void show(Context context, TelephoneNumber number, String reasonText, boolean isDND,
                                         String callerName, int complaintsCount, boolean isOutgoing) {
        CallerIdDisplay display = createDisplay(context);
        if (display == null) {
            dismiss();
            return;
        }
        if (current != null && current.getClass() == display.getClass()) {
            display = current;
        } else {
            dismiss();
            current = display;
        }
        boolean active = Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()
                || Preferences.Option.IS_TRIAL_ENABLED.getBoolean();
        final CallerIdDisplay shown = display;
        runOnMain(() -> shown.show(number, reasonText, isDND, callerName, complaintsCount, isOutgoing, active));
    }

    public static CallerIdDisplay getCurrent() {
        return current;
    }

    /**
     * Takes the caller ID away, if one is shown.
     */
    public static synchronized void dismiss() {
        final CallerIdDisplay display = current;
        current = null;
        if (display != null) {
            runOnMain(display::hide);
        }
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
