package unnamed;

import android.media.MediaPlayer;
import android.view.View;

import java.util.Map;

/**
 * Interface for tracking video ads inside a MediaPlayer.
 *
 * @see TrackerFactory
 */
public interface VideoTracker {

    /**
     * Start tracking the specified video view.
     *
     * @param metadata    metadata for the tracked video
     * @param mediaPlayer the media player controlling the playback
     * @param videoView   the view that is playing the video
     */
    boolean startTracking(Map<String,String> metadata, final MediaPlayer mediaPlayer, final View videoView);

    /**
     * Pass an event, given as a map, to this tracker.
     *
     * @param event the event to log.
     */
    @Deprecated
    void sendEvent(Map<String, Object> event);

}
