package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.stat.Analytics;

/**
 * How often each counted event happened on this device (calls and messages received or blocked,
 * numbers dialed): one row per event. The counts feed the review prompt and go to the server with
 * the device info.
 */
public class EventReporter extends TableRecord<EventReporter> {

	public static final String TABLE = toIdentifier("event_counts");
	public static final String ID = "_id";
	/** The event's ordinal in Analytics.Event. */
	public static final String EVENT = toIdentifier("event");
	public static final String COUNT = toIdentifier("count");

	private static final Object lock = new Object();

	public long id;
	public Analytics.Event type;
	public int count;

	/**
	 * Counts one more of the event. The count is per event, whatever the reason a call or message
	 * was blocked for.
	 */
	public void report(Analytics.Event event, PhoneNumberFilter.Reason reason) {
		synchronized (lock) {
			isNew = true;
			loadById(String.valueOf(event.ordinal()));
			if (isNew) {
				type = event;
				count = 0;
			}
			count++;
			save();
		}
	}

	/** Every counter. */
	public Cursor query() {
		return query(null, null, null, null, EVENT, null);
	}

	/** The counters of the events with the given ordinals. */
	public Cursor query(int[] eventTypes) {
		String[] args = new String[eventTypes.length];
		for (int i = 0; i < eventTypes.length; i++) {
			args[i] = String.valueOf(eventTypes[i]);
		}
		String marks = TextUtils.join(",", java.util.Collections.nCopies(args.length, "?"));
		return query(null, EVENT + " IN (" + marks + ")", args, null, EVENT, null);
	}

	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String getIdColumn() {
		return EVENT;
	}

	@Override
	public String getIdString() {
		return String.valueOf(type.ordinal());
	}

	@Override
	public void setRowId(long rowId) {
		id = rowId;
	}

	@Override
	public String[] getCreateStatements() {
		return new String[]{"CREATE TABLE IF NOT EXISTS " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ EVENT + " INTEGER NOT NULL UNIQUE, "
				+ COUNT + " INTEGER NOT NULL DEFAULT(0))"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(EVENT, type.ordinal());
		cv.put(COUNT, count);
		return cv;
	}

	@Override
	public EventReporter fromCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		type = Analytics.Event.values()[cursor.getInt(cursor.getColumnIndexOrThrow(EVENT))];
		count = cursor.getInt(cursor.getColumnIndexOrThrow(COUNT));
		return this;
	}
}
