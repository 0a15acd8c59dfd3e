package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.seltavio.cca.core.CallService;
import com.seltavio.cca.core.call.Call;
import com.seltavio.cca.core.configuration.Constants;

import java.util.EnumSet;

/**
 * Compatibility mode 3: the phone reports its calls only through the phone-state broadcast, and
 * the only block mode besides the default is to ignore the call.
 */
public class TertiaryCompatibilityMode implements CallBlockHandler {

    private Call ringingCall;
    private boolean answered;
    /** When the ringing call was answered, in SystemClock.elapsedRealtime(). */
    private long answerTime;
    /** The ringing call came while another call was going on. */
    private boolean secondLine;

    @Override
    public String getName() {
        return "Phone state";
    }

    /**
     * Follows the phone-state broadcast: RINGING starts an incoming call, OFFHOOK marks it answered
     * and IDLE ends it.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (ringingCall == null) {
                secondLine = AppContext.CallControl.getState() == TelephonyManager.CALL_STATE_OFFHOOK;
            }
            AppContext.CallControl.setState(TelephonyManager.CALL_STATE_RINGING);
            // The broadcast comes twice on newer systems, once without the number
            if (ringingCall == null || (!TextUtils.isEmpty(number) && !number.equals(ringingCall.number))) {
                ringingCall = new Call("", number, true);
                answered = false;
                onCallStarted(ringingCall);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            AppContext.CallControl.setState(TelephonyManager.CALL_STATE_OFFHOOK);
            if (ringingCall != null) {
                answered = true;
                answerTime = SystemClock.elapsedRealtime();
                onCallUpdated(ringingCall);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            AppContext.CallControl.setState(TelephonyManager.CALL_STATE_IDLE);
            if (ringingCall != null) {
                Call ended = ringingCall;
                ringingCall = null;
                onCallEnded(ended);
            }
        }
    }

    protected Context getContext() {
        return AppContext.getContext();
    }

    @Override
    public void onCallStarted(Call call) {
        CallService.screen(getContext(), call, null, secondLine);
    }

    @Override
    public void onCallUpdated(Call call) {
        // An answered call keeps the caller ID only where its buttons still act on the call
        CallerIdPresenter.CallerIdDisplay display = CallerIdPresenter.getCurrent();
        if (display != null && !display.isInteractive()) {
            CallerIdPresenter.dismiss();
        }
    }

    @Override
    public void onCallEnded(Call call) {
        CallService.onCallEnded(getContext(), call, answered, (SystemClock.elapsedRealtime() - answerTime) / 1000);
    }

    @Override
    public EnumSet<Constants.BlockMode> getBlockModes() {
        return EnumSet.of(Constants.BlockMode.DEFAULT, Constants.BlockMode.IGNORE);
    }
}
