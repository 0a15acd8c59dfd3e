package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * Slices share the circle in proportion to the total, one after the other from twelve o'clock.
 */
public class PieEntryTest {

	@Test
	public void arcsFollowEachOtherInProportionToTheTotal() {
		List<PieArc> arcs = PieEntry.toArcs(Arrays.asList(new PieEntry(1, 10), new PieEntry(3, 20)), 8f);
		assertEquals(-90f, arcs.get(0).getStartAngle(), 0.001f);
		assertEquals(45f, arcs.get(0).getSweepAngle(), 0.001f);
		assertEquals(-45f, arcs.get(1).getStartAngle(), 0.001f);
		assertEquals(135f, arcs.get(1).getSweepAngle(), 0.001f);
		assertEquals(20, arcs.get(1).getColor());

		List<PieArc> empty = PieEntry.toArcs(Arrays.asList(new PieEntry(2, 10)), 0f);
		assertEquals(0f, empty.get(0).getSweepAngle(), 0f);
	}
}
