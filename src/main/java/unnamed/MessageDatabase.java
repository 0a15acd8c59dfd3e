package unnamed;

import android.content.Context;
import android.provider.Telephony;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared helpers of the system SMS and MMS stores.
 */
public abstract class MessageDatabase {

	/** The system thread of the entries' numbers, made when there is none yet. */
	public static long getThreadId(Context context, List<CallLogEntry> entries) {
		Set<String> recipients = new HashSet<>();
		for (CallLogEntry entry : entries) {
			recipients.add(entry.number.toString());
		}
		return Telephony.Threads.getOrCreateThreadId(context, recipients);
	}
}
