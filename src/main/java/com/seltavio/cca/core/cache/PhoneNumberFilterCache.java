package com.seltavio.cca.core.cache;

import android.database.Cursor;

import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import unnamed.CallLogEntry;

/**
 * Verdicts of the number filter kept by number, so that a caller's verdict is at hand the moment
 * a call comes in. Rebuilt from the recent callers of the log whenever rules or settings change.
 */
public class PhoneNumberFilterCache {

	/** Callers of the log whose verdicts a rebuild computes again. */
	private static final int REBUILD_NUMBERS = 100;

	private static class Entry {
		final PhoneNumberFilter.Resolution resolution;
		final long expires;

		Entry(PhoneNumberFilter.Resolution resolution, long expires) {
			this.resolution = resolution;
			this.expires = expires;
		}
	}

	private static final Map<String, Entry> entries = new HashMap<>();

	private PhoneNumberFilterCache() {
	}

	/** Keeps the verdict for the given seconds; a negative time keeps it until the next rebuild. */
	public static synchronized void store(TelephoneNumber number, PhoneNumberFilter.Resolution resolution, int seconds) {
		long expires = seconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000L;
		entries.put(number.toString(), new Entry(resolution, expires));
	}

	/** Drops every verdict and computes those of the recent callers again (DND verdicts are not kept). */
	public static void rebuild() {
		synchronized (PhoneNumberFilterCache.class) {
			entries.clear();
		}
		Set<String> seen = new LinkedHashSet<>();
		Cursor cursor = new CallLogEntry().queryAll(false);
		if (cursor == null) return;
		while (cursor.moveToNext() && seen.size() < REBUILD_NUMBERS) {
			CallLogEntry entry = new CallLogEntry().fromCursor(cursor);
			if (entry.number == null || !seen.add(entry.number.toString())) continue;
			PhoneNumberFilter.Resolution resolution = PhoneNumberFilter.resolve(entry.number, entry.getContentType());
			if (resolution.reason != PhoneNumberFilter.Reason.DND) store(entry.number, resolution, -1);
		}
		cursor.close();
	}
}
