package unnamed;

import android.database.Cursor;

import com.seltavio.cca.core.input.TelephoneNumber;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The numbers of the blocked calls of the app's log, newest first, each once: the numbers that
 * similar-number blocking is offered for.
 */
public class CallDataHelper {

	private CallDataHelper() {
	}

	private static List<TelephoneNumber> getNumbers() {
		List<TelephoneNumber> numbers = new ArrayList<>();
		Cursor cursor = new CallLogEntry().query(null, CallLogEntry.BLOCKED + " != 0 AND " + CallLogEntry.NUMBER + " IS NOT NULL",
				null, null, CallLogEntry.DATE + " DESC", null);
		if (cursor == null) return numbers;
		Set<String> seen = new LinkedHashSet<>();
		while (cursor.moveToNext()) {
			CallLogEntry entry = new CallLogEntry().fromCursor(cursor);
			if (entry.number.isKnown() && seen.add(entry.number.toString())) numbers.add(entry.number);
		}
		cursor.close();
		return numbers;
	}

	public static int getCallCount() {
		return getNumbers().size();
	}

	/** The number at the position, null past the end. */
	public static TelephoneNumber getPhoneNumber(int position) {
		List<TelephoneNumber> numbers = getNumbers();
		return position >= 0 && position < numbers.size() ? numbers.get(position) : null;
	}

	/** The log can be read. */
	public static boolean isReady() {
		CcaDatabase helper = TableRecord.getHelper();
		return helper != null && !helper.isDisabled();
	}
}
