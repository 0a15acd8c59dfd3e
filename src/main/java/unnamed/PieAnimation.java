package unnamed;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zentatix.android.everycallcontrol.ui.customview.piechart.PieChart;

import java.util.ArrayList;

/**
 * Unfolds the arcs of a pie chart from nothing to their target angles. The chart draws its arcs
 * list, so this animation gives the chart a list of its own and moves those angles each frame.
 */
public class PieAnimation extends Animation {

	private final PieChart chart;
	private ArrayList<PieArc> targets = new ArrayList<>();
	private final ArrayList<PieArc> drawn = new ArrayList<>();
	private float origin = PieEntry.START_ANGLE;

	public PieAnimation(PieChart chart, long durationMillis) {
		this.chart = chart;
		setDuration(durationMillis);
	}

	/**
	 * Sets the angles to reach and hands the chart arcs that start empty at the first target's
	 * start angle.
	 */
	public void setArcs(ArrayList<PieArc> targets) {
		this.targets = targets;
		drawn.clear();
		origin = targets.isEmpty() ? PieEntry.START_ANGLE : targets.get(0).getStartAngle();
		for (PieArc target : targets)
			drawn.add(new PieArc(target.getColor(), origin, 0f));
		chart.arcs = drawn;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		for (int i = 0; i < targets.size() && i < drawn.size(); i++) {
			PieArc target = targets.get(i);
			drawn.get(i).setAngles(origin + (target.getStartAngle() - origin) * interpolatedTime,
					target.getSweepAngle() * interpolatedTime);
		}
		chart.invalidate();
	}
}
