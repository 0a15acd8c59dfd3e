/*
 * Records one pointer's points, dividing coordinates by scale and storing times relative to the
 * start, and adds each new segment to the running path length. Duration runs from the start time
 * to the last added time, so it is 0 before any point arrives.
 */
package unnamed;

import java.util.ArrayList;

/**
 * One pointer's gesture: the points it touched, with its total distance and duration.
 */
class PointerTrack {
    private final float scale;
    private ArrayList<TouchPoint> points = new ArrayList<>();

    private float totalDistance;
    private long lastTime;
    private long startTime;

    public PointerTrack(long startTime, float scale) {
        this.scale = scale;
        lastTime = startTime;
        this.startTime = startTime;
    }

    public int pointCount() {
        return points.size();
    }

    /**
     * Adds a new point to this track.  Updates total distance.
     */
    public void addPoint(float x, float y, long t) {
        lastTime = t;
        TouchPoint p = new TouchPoint(x / scale, y / scale, t - startTime);

        if (!points.isEmpty()) {
            totalDistance += points.get(points.size() - 1).distanceTo(p);
        }
        points.add(p);
    }

    public float getTotalDistance() {
        return totalDistance;
    }

    public float getDisplacement() {
        // Needs at least one point; with an empty list this throws IndexOutOfBoundsException.
        return points.get(0).distanceTo(points.get(points.size() - 1));
    }

    public long getDuration() {
        return (lastTime - startTime);
    }

    public float getDurationSeconds() {
        // Divides by 1e9, so a duration of 250,000,000 gives 0.25.
        return getDuration() / (float) (1000000000);
    }

    public ArrayList<TouchPoint> getPoints() {
        return points;
    }

}
