package unnamed;

import android.content.Intent;

import com.seltavio.cca.core.configuration.Constants;

import java.util.EnumSet;

/**
 * Compatibility mode 1: the app is the phone's dialer, so its in-call service is given every call
 * and can hang up, ignore or reject one to voicemail. The phone-state broadcast is not needed.
 */
public class PrimaryCompatibilityMode extends SecondaryCompatibilityMode {

    @Override
    public String getName() {
        return "In-call service";
    }

    @Override
    public void handleIntent(Intent intent) {
        // CallService hands the calls over
    }

    @Override
    public EnumSet<Constants.BlockMode> getBlockModes() {
        return EnumSet.allOf(Constants.BlockMode.class);
    }
}
