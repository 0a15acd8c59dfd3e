package unnamed;

import android.content.Intent;

import com.seltavio.cca.core.call.Call;
import com.seltavio.cca.core.configuration.Constants;

import java.util.EnumSet;

/**
 * Receives call intents and lifecycle events, and reports which block modes it applies.
 */
public interface CallBlockHandler {
    /** The name the diagnostics show for this way of handling calls. */
    String getName();

    void handleIntent(Intent intent);

    void onCallStarted(Call call);

    void onCallEnded(Call call);

    void onCallUpdated(Call call);

    EnumSet<Constants.BlockMode> getBlockModes();
}
