package unnamed;

/**
 * Scores a single pointer track.
 */
abstract class PointerScorer extends GestureClassifier {

    /**
     * Scorers shown here return tier counts, so a higher score means more thresholds crossed.
     */
    public abstract float score(PointerTrack track);
}
