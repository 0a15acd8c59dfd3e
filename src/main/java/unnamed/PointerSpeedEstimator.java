/*
 * Scores how erratically a pointer's distance-over-time curve bends. onMotionEvent keeps one
 * PointerHistory per track, clears them all on ACTION_DOWN and feeds each history its track's
 * newest point. score adds a variance tier for the changes between successive angles to a ratio
 * tier for the share of angles at or above 0.9π. score needs onMotionEvent to have created the
 * track's history first, or get returns null.
 */
package unnamed;

import android.util.ArrayMap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PointerSpeedEstimator extends PointerScorer {

    static class PointerHistory {
        private List<TouchPoint> points = new ArrayList<>();
        private TouchPoint last = null;
        private float lastAngle = (float) Math.PI;
        private float sumSq = 0.0f;
        private float sum = 0.0f;
        /**
         * count starts at 1, so the mean and variance divide by one more than the number of
         * angles; with no angles the variance is 0.
         */
        private float count = 1;
        private float distance = 0.0f;
        private float sharpCount = 0.0f;
        private float total = 0.0f;

        public PointerHistory() {}

        public float getVariance() {
            return sumSq / count - ((sum / count) * (sum / count));
        }

        public void addPoint(TouchPoint p) {
            if (last != null) {
                distance = distance + last.distanceTo(p);
            }
            last = p;
            // Points become (time / 1e8, cumulative path length), and a point equal to the
            // previous one is skipped below.
            p = new TouchPoint(p.time / 1e8f, distance / 1f);
            if (points.isEmpty() || !points.get(points.size()-1).equals(p)) {
                points.add(p);
                // Keeps a window of three points, so the first angle appears with the fourth
                // distinct point and n distinct points give n − 3 angles.
                if (points.size() == 4) {
                    points.remove(0);
                    float angle = points.get(1).angleBetween(points.get(0), points.get(2));
                    total = total + 1;
                    if (angle >= (float) Math.PI * 0.9) {
                        sharpCount = sharpCount + 1;
                    }
                    float d = angle - lastAngle;
                    sum = sum + d;
                    sumSq = sumSq + d*d;
                    count = count + 1;
                    lastAngle = angle;
                }
            }
        }

        public float getSharpRatio() {
            if (total == 0) {
                // With no angles yet the ratio is 1, which RatioTiers scores as 0.
                return 1;
            } else {
                return sharpCount / total;
            }
        }
    }

    private Map<PointerTrack, PointerHistory> history = new ArrayMap<>();

    public PointerSpeedEstimator(PointerTracker t) {
        tracker = t;
    }

    @Override
    public float score(PointerTrack track) {
        PointerHistory h = history.get(track);
        return VarianceTiers.classifyVariance(h.getVariance())
                + RatioTiers.classifyRatio(h.getSharpRatio());
    }

    @Override
    public void onMotionEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            history.clear();
        }
        for (int i = 0; i < e.getPointerCount(); i++) {
            PointerTrack t = tracker.getTrack(e.getPointerId(i));
            if (history.get(t) == null) {
                history.put(t, new PointerHistory());
            }

            // A lifted or cancelled pointer still gets a history but adds no point to it.
            if (action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL
                    && !(action == MotionEvent.ACTION_POINTER_UP && i == e.getActionIndex())) {
                history.get(t).addPoint(t.getPoints().get(t.getPoints().size()-1));
            }
        }

    }
}
