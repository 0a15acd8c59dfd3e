package unnamed;

import android.telecom.CallAudioState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the audio state that the in-call service last reported and tells its listeners when it
 * changes. Until a call reports one, the earpiece is taken as the route.
 */
public class AudioRouteMonitor {

    public interface AudioStateListener {
        void onAudioStateChanged(CallAudioState audioState);
    }

    private static AudioRouteMonitor instance;

    private final List<AudioStateListener> listeners = new CopyOnWriteArrayList<>();
    private CallAudioState callAudioState = new CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
            CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER);

    public static synchronized AudioRouteMonitor getInstance() {
        if (instance == null) {
            instance = new AudioRouteMonitor();
        }
        return instance;
    }

    public CallAudioState getCallAudioState() {
        return callAudioState;
    }

    public void setCallAudioState(CallAudioState audioState) {
        if (audioState == null) {
            return;
        }
        callAudioState = audioState;
        for (AudioStateListener listener : listeners) {
            listener.onAudioStateChanged(audioState);
        }
    }

    public void addListener(AudioStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AudioStateListener listener) {
        listeners.remove(listener);
    }
}
