/*
 * Concrete TrackerFactory that builds video and web trackers around one process-wide OnOffSwitch.
 * The constructor creates that switch on first use, falling back to a NullOnOffSwitch if
 * MoatOnOffSwitch construction throws, then wraps the Activity in an ActivityHostImpl and resumes
 * it. Each public create method delegates to a private builder that hands TrackerBuilder.build the
 * switch, a supplier for the real tracker and a fallback factory. An exception from a builder is
 * passed to ErrorReporter and answered with a null tracker instead of propagating.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.moat.analytics.mobile.aol.MoatNetImpl;
import com.moat.analytics.mobile.aol.OnOffSwitch;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

class MoatTrackerFactory
        extends TrackerFactory {

    @Override
    public VideoTracker createVideoTracker(final String partnerId) {
        try {
            return buildVideoTracker(partnerId);
        } catch (Exception e) {
            ErrorReporter.report(e);
            // Any failure while building, including in TrackerBuilder.build, yields an inert
            // tracker rather than an exception to the caller.
            return new NullTrackers.NullVideoTracker();
        }
    }

    @Override
    public WebTracker createWebTracker(final WebView webView) {
        try {
            return buildWebTracker(webView);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return new NullTrackers.NullWebTracker();
        }
    }

    /**
     * Shared by every factory instance in the process, so all trackers see the same switch.
     */
    private static final AtomicReference<OnOffSwitch> switchCache = new AtomicReference<>();

    private final ActivityHost host;
    private final TrackerStore registry = new DefaultTrackerStore();

    MoatTrackerFactory(final Activity act) {
        // If two constructors race, both may build a switch, but compareAndSet(null, ...) stores
        // only the first; the loser's switch is dropped.
        if (switchCache.get() == null) {
            OnOffSwitch newSwitch = new NullTrackers.NullOnOffSwitch();
            try {
                newSwitch = new MoatOnOffSwitch(MoatNetImpl.instance);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
            // The result of the CAS is intentionally ignored
            //noinspection ResultOfMethodCallIgnored
            switchCache.compareAndSet(null, newSwitch);
        }
        // Reads the cache again rather than using newSwitch, so this host gets whichever switch
        // won the race.
        this.host = new ActivityHostImpl(act, switchCache.get());
        host.resume();
    }

    private VideoTracker buildVideoTracker(final String partnerId) {
        final OnOffSwitch onOff = switchCache.get();
        return TrackerBuilder.build(onOff, new TrackerBuilder.TrackerSupplier<VideoTracker>() {
            @Override
            public TrackerWrapper<VideoTracker> create() {
                // The debug log line is written only when the switch's b() call returns true.
                if (onOff.b()) {
                    Log.d("MoatFactory", "Creating NativeVideo tracker.");
                }
                final VideoTracker t = new NativeVideoTracker(partnerId, host, onOff);
                return TrackerWrapper.of(t);
            }
        }, new NativeVideoTracker.NullVideoTrackerFactory());
    }

    private WebTracker buildWebTracker(final WebView webView) {
        // Runs before any tracker is built; an exception here reaches createWebTracker's catch and
        // produces a NullWebTracker.
        WebViewValidator.validate(webView);
        // Only a weak reference is captured, so the supplier does not keep the WebView alive.
        final WeakReference<WebView> viewRef = new WeakReference<>(webView);
        final OnOffSwitch onOff = switchCache.get();
        return TrackerBuilder.build(onOff, new TrackerBuilder.TrackerSupplier<WebTracker>() {
            @Override
            public TrackerWrapper<WebTracker> create() {
                final WebView webView = viewRef.get();
                final boolean onOffValue = onOff.b();
                // If the WebView was collected before create() runs, an empty wrapper is returned
                // and no WebAdTracker is made.
                if (webView == null) {
                    if (onOffValue) {
                        Log.e("MoatFactory", "Target ViewGroup is null. Not creating WebAdTracker.");
                    }
                    return TrackerWrapper.empty();
                }
                if (onOffValue) {
                    Log.d("MoatFactory", "Creating WebAdTracker for " + webView.getClass().getSimpleName() + "@" + webView.hashCode());
                }
                final WebTracker tracker = new WebAdTracker(webView, host, onOff);
                return TrackerWrapper.of(tracker);
            }
        }, new WebAdTracker.WebTrackerFallback());
    }

}
