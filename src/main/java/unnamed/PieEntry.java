package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One value of the pie chart with the colour of its slice.
 */
public class PieEntry {

	/**
	 * Slices start at twelve o'clock and follow each other clockwise.
	 */
	public static final float START_ANGLE = -90f;

	public float value;
	public int color;

	public PieEntry(float value, int color) {
		this.value = value;
		this.color = color;
	}

	/**
	 * Turns the entries into arcs that share the full circle in proportion to total. Example: values
	 * 1 and 3 of a total of 4 give sweeps of 90 and 270 degrees. A total of 0 or less gives empty
	 * arcs.
	 */
	public static List<PieArc> toArcs(Iterable<PieEntry> entries, Float total) {
		ArrayList<PieArc> arcs = new ArrayList<>();
		float start = START_ANGLE;
		for (PieEntry entry : entries) {
			float sweep = total != null && total > 0f ? 360f * entry.value / total : 0f;
			arcs.add(new PieArc(entry.color, start, sweep));
			start += sweep;
		}
		return arcs;
	}
}
