package unnamed;

import com.seltavio.cca.core.configuration.Constants;

import java.util.EnumSet;

/**
 * Compatibility mode 2: calls are reported by the phone-state broadcast, and the telecom service
 * answers and ends them for the app, so a blocked call can also be hung up.
 */
public class SecondaryCompatibilityMode extends TertiaryCompatibilityMode {

    @Override
    public String getName() {
        return "Telecom";
    }

    @Override
    public EnumSet<Constants.BlockMode> getBlockModes() {
        return EnumSet.of(Constants.BlockMode.DEFAULT, Constants.BlockMode.IGNORE, Constants.BlockMode.PICKUP_HANGUP);
    }
}
