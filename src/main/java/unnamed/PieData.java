package unnamed;

import java.util.List;

/**
 * The values shown by the pie chart. A null total stands for the sum of the entry values; a larger
 * total leaves part of the circle empty.
 */
public class PieData {

	public Float total;
	public List<PieEntry> entries;

	public PieData(List<PieEntry> entries, Float total) {
		this.entries = entries;
		this.total = total;
	}
}
