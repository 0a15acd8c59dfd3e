package unnamed;

import android.view.animation.Interpolator;

/**
 * Easing of the pie chart animation: fast at first, slowing down towards the end.
 */
public class ChartInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		float rest = 1f - input;
		return 1f - rest * rest * rest;
	}
}
