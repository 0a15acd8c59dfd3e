package unnamed;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Interface for creating native video or web trackers.
 *
 * See {@link MoatTrackerFactory} for a full implementation.
 *
 * Usage
 * <ul>
 *     <li>For video tracking
 *         <ol>
 *             <li>Create a TrackerFactory via {@link #create(android.app.Activity)} using the
 *               current activity</li>
 *             <li>Call {@link #createVideoTracker(String)} with a partner ID</li>
 *             <li>Call {@link VideoTracker#startTracking(java.util.Map, android.media.MediaPlayer,
 *               android.view.View)} to start the tracking.</li>
 *         </ol>
 *     </li>
 *     <li>For web tracking
 *      <ol>
 *          <li>Create a TrackerFactory via {@link #create(android.app.Activity)} using the
 *          current activity</li>
 *          <li>Call {@link #createWebTracker(WebView)} using your WebView</li>
 *      </ol>
 *     </li>
 * </ul>
 *
 *
 * @see VideoTracker
 * @see WebTracker
 */
public abstract class TrackerFactory {

    /**
     * A failure constructing the Moat factory is reported and replaced by a null-object factory.
     * Callers therefore receive an instance rather than an exception and need no null check before
     * creating trackers.
     */
    public static TrackerFactory create(final Activity act) {
        try {
            return new MoatTrackerFactory(act);
        } catch (Exception t) {
            ErrorReporter.report(t);
            return new NullTrackers.NullTrackerFactory();
        }
    }

    /**
     * Create a video tracker with a fixed partnerId.
     *
     * @return a video tracker
     * @see NativeVideoTracker
     */
    public abstract VideoTracker createVideoTracker(String partnerId);

    /**
     * Create a WebAd tracker from a WebView ad.
     *
     * @return a web tracker
     * @see WebAdTracker
     */
    public abstract WebTracker createWebTracker(WebView view);

}
