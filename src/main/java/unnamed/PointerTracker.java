package unnamed;

import android.util.SparseArray;
import android.view.MotionEvent;

/**
 * The track of each pointer of the current gesture, fed with the motion events before the
 * classifiers see them.
 */
class PointerTracker {

	private final float scale;
	private final SparseArray<PointerTrack> tracks = new SparseArray<>();

	/**
	 * @param scale positions are divided by it (the display density gives dp)
	 */
	PointerTracker(float scale) {
		this.scale = scale;
	}

	void onMotionEvent(MotionEvent e) {
		long nanos = e.getEventTime() * 1000000L;
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			tracks.clear();
		}
		for (int i = 0; i < e.getPointerCount(); i++) {
			int id = e.getPointerId(i);
			PointerTrack track = tracks.get(id);
			if (track == null) {
				track = new PointerTrack(nanos, scale);
				tracks.put(id, track);
			}
			track.addPoint(e.getX(i), e.getY(i), nanos);
		}
	}

	/**
	 * @return the pointer's track, or null for a pointer of no event seen
	 */
	PointerTrack getTrack(int pointerId) {
		return tracks.get(pointerId);
	}
}
