package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onGesture when the user swipes or flings on the view; taps are left to the view.
 */
public abstract class GestureTouchListener implements View.OnTouchListener {

	private final GestureDetector detector;

	public GestureTouchListener(Context context) {
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			private boolean reported;

			@Override
			public boolean onDown(MotionEvent e) {
				reported = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				report();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				report();
				return true;
			}

			private void report() {
				// One gesture is reported once, however many scroll steps it has.
				if (!reported) {
					reported = true;
					onGesture();
				}
			}
		});
	}

	public abstract void onGesture();

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A clickable view keeps the down event so that its taps still reach it.
		return detector.onTouchEvent(event) && (event.getActionMasked() != MotionEvent.ACTION_DOWN || !v.isClickable());
	}
}
