package unnamed;

import java.text.NumberFormat;

/**
 * Number text helpers.
 */
public class NumberFormatter {

	private NumberFormatter() {
	}

	/** The digits of the text, with a leading '+' kept: "+1 (555) 123-45" gives "+155512345". */
	public static String normalize(String text) {
		if (text == null) return null;
		String digits = text.replaceAll("[^0-9]", "");
		return text.trim().startsWith("+") ? "+" + digits : digits;
	}

	/** A count with the locale's grouping: 12345 gives "12,345" in English. */
	public static String format(long count) {
		return NumberFormat.getIntegerInstance().format(count);
	}
}
