package unnamed;

import android.view.MotionEvent;

/**
 * Base of the gesture classifiers: they read the tracks of the tracker.
 */
abstract class GestureClassifier {

	protected PointerTracker tracker;

	/**
	 * Hook: the motion event the tracker has just recorded; classifiers that keep their own state
	 * update it here.
	 */
	public void onMotionEvent(MotionEvent e) {
	}
}
