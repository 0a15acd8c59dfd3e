package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;

import com.seltavio.cca.core.GsmCall;
import com.seltavio.cca.core.call.Call;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.observer.NotificationManager;
import com.zentatix.android.everycallcontrol.ui.activities.LLPPActivity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Answers, ends and blocks calls. A call that the in-call service holds is acted on directly; any
 * other goes through the telecom service. Which block modes there are depends on the compatibility
 * mode of the phone.
 */
public class CallActions {

    /** The extra of LLPPActivity that carries the call to end. */
    public static final String EXTRA_CALL = "com.seltavio.cca.extra.LLPPC";
    /** After answering a call to hang it up, the telecom service is given this long to connect it. */
    private static final long HANG_UP_DELAY_MS = 1000;

    private static CallActions instance;

    public static synchronized CallActions getInstance() {
        if (instance == null) {
            instance = new CallActions();
        }
        return instance;
    }

    /** The block modes the current compatibility mode can carry out, DEFAULT among them. */
    public static EnumSet<Constants.BlockMode> getSupported() {
        return EnumSet.copyOf(CompatibilityManager.getCurrentMode().getBlockModes());
    }

    /** The modes that can be chosen for the first line, in the order the settings list them. */
    public static Constants.BlockMode[] getBlockModes() {
        List<Constants.BlockMode> modes = new ArrayList<>(getSupported());
        modes.remove(Constants.BlockMode.DEFAULT);
        return modes.toArray(new Constants.BlockMode[0]);
    }

    /** The modes for the second line; DEFAULT there means the first line's mode. */
    public EnumSet<Constants.BlockMode> getSecondLineModes() {
        return getSupported();
    }

    private static TelecomManager getTelecom() {
        return (TelecomManager) AppContext.getContext().getSystemService(Context.TELECOM_SERVICE);
    }

    private static GsmCall find(Call call) {
        return call == null || call.id.isEmpty() ? null : CallManager.getInstance().find(call.id);
    }

    @SuppressWarnings("deprecation")
    public void answer(Call call) {
        GsmCall gsmCall = find(call);
        if (gsmCall != null) {
            CallManager.getInstance().answer(gsmCall.call);
        } else if (Build.VERSION.SDK_INT >= 26) {
            try {
                getTelecom().acceptRingingCall();
            } catch (SecurityException e) {
                LogHelper.logWarning(this, "No permission to answer calls");
            }
        }
    }

    /**
     * Ends a call as the user asked. On Android 5 a call the in-call service does not hold is ended
     * from LLPPActivity, a window over the lock screen.
     */
    public void hangUp(Call call) {
        if (find(call) == null && Build.VERSION.SDK_INT < 23) {
            Context context = AppContext.getContext();
            Intent intent = new Intent(context, LLPPActivity.class);
            intent.putExtra(EXTRA_CALL, call);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
            return;
        }
        endCall(call);
    }

    /**
     * Ends the call and tells the bus (LOLLIPOP_HANGUP_COMPLETE). Returns false where the phone
     * lets the app end no call.
     */
    @SuppressWarnings("deprecation")
    public boolean endCall(Call call) {
        boolean ended = false;
        GsmCall gsmCall = find(call);
        if (gsmCall != null) {
            CallManager.getInstance().disconnect(gsmCall.call);
            ended = true;
        } else if (Build.VERSION.SDK_INT >= 28) {
            try {
                ended = getTelecom().endCall();
            } catch (SecurityException e) {
                LogHelper.logWarning(this, "No permission to end calls");
            }
        }
        NotificationManager.post(NotificationManager.Event.LOLLIPOP_HANGUP_COMPLETE, this, call);
        return ended;
    }

    /**
     * Carries out a block mode on a ringing call. DEFAULT and modes the phone can't carry out fall
     * back to the first line's mode, and to IGNORE where that can't be carried out either. Returns
     * the mode that was carried out.
     */
    public Constants.BlockMode block(final Call call, Constants.BlockMode mode) {
        EnumSet<Constants.BlockMode> supported = getSupported();
        mode = mode.resolve();
        if (!supported.contains(mode)) {
            mode = Constants.BlockMode.getPrimary();
            if (!supported.contains(mode)) {
                mode = Constants.BlockMode.IGNORE;
            }
        }
        GsmCall gsmCall = find(call);
        switch (mode) {
            case VOICE_MAIL:
                if (gsmCall != null) {
                    CallManager.getInstance().reject(gsmCall.call);
                } else {
                    endCall(call);
                }
                break;
            case PICKUP_HANGUP:
                if (gsmCall != null) {
                    CallManager.getInstance().answerAndHangUp(gsmCall.call);
                } else {
                    answer(call);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> hangUp(call), HANG_UP_DELAY_MS);
                }
                break;
            default:
                silenceRinger();
                break;
        }
        return mode;
    }

    /** An ignored call rings on for the caller, but not on the phone. */
    private void silenceRinger() {
        try {
            getTelecom().silenceRinger();
        } catch (SecurityException e) {
            LogHelper.logWarning(this, "No permission to silence the ringer");
        }
    }
}
