/*
 * Scores a track by its path length per second through SpeedTiers; a zero duration is scored as
 * speed 0 rather than divided by.
 */
package unnamed;

/**
 * Scores a track by its average speed.
 */
class SpeedScorer extends PointerScorer {

    public SpeedScorer(PointerTracker t) {
    }

    @Override
    public float score(PointerTrack track) {
        float seconds = track.getDurationSeconds();
        if (seconds == 0) {
            return SpeedTiers.classifySpeed(0);
        }

        return SpeedTiers.classifySpeed(track.getTotalDistance() / seconds);
    }
}
