package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * Slides a floating button out below the screen's bottom edge while the content scrolls down and
 * back in when it scrolls up.
 */
public class FloatingButtonController {

	static final long DURATION_MS = 200;

	private final View button;
	private boolean shown = true;

	public FloatingButtonController(View button) {
		this.button = button;
	}

	public void show() {
		if (shown) {
			return;
		}
		shown = true;
		button.animate().translationY(0).setDuration(DURATION_MS).start();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		button.setOnClickListener(listener);
	}

	public void hide() {
		if (!shown) {
			return;
		}
		shown = false;
		int margin = button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
				? ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).bottomMargin : 0;
		button.animate().translationY(button.getHeight() + margin).setDuration(DURATION_MS).start();
	}
}
