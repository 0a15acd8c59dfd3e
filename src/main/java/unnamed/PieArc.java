package unnamed;

/**
 * One arc of the pie chart: its colour and the angles it is drawn with, in degrees clockwise from
 * the three o'clock position as Canvas.drawArc takes them.
 */
public class PieArc {

	private final int color;
	private float startAngle;
	private float sweepAngle;

	public PieArc(int color, float startAngle, float sweepAngle) {
		this.color = color;
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
	}

	public int getColor() {
		return color;
	}

	public float getStartAngle() {
		return startAngle;
	}

	public float getSweepAngle() {
		return sweepAngle;
	}

	public void setAngles(float startAngle, float sweepAngle) {
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
	}
}
