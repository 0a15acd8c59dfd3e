package unnamed;

import com.seltavio.cca.core.GsmCall;

/**
 * Told by CallManager whenever one of its calls changes state.
 */
public interface CallStateListener {
    void onCallStateChanged(GsmCall call);
}
