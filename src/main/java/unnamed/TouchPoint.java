package unnamed;

/**
 * A point of a touch track: position and time (nanoseconds from the track's start).
 */
class TouchPoint {
	final float x;
	final float y;
	final long time;

	TouchPoint(float x, float y, long time) {
		this.x = x;
		this.y = y;
		this.time = time;
	}

	TouchPoint(float x, float y) {
		this(x, y, 0);
	}

	float distanceTo(TouchPoint other) {
		return (float) Math.hypot(other.x - x, other.y - y);
	}

	/**
	 * The angle at this point between the lines to a and to b, from 0 to pi (pi: a straight line).
	 */
	float angleBetween(TouchPoint a, TouchPoint b) {
		double toA = Math.atan2(a.y - y, a.x - x);
		double toB = Math.atan2(b.y - y, b.x - x);
		double angle = Math.abs(toA - toB);
		return (float) (angle > Math.PI ? 2 * Math.PI - angle : angle);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TouchPoint)) {
			return false;
		}
		TouchPoint p = (TouchPoint) o;
		return x == p.x && y == p.y && time == p.time;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Float.floatToIntBits(x) + Float.floatToIntBits(y)) + (int) (time ^ (time >>> 32));
	}
}
