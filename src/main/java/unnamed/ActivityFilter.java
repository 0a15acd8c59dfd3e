package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.seltavio.cca.core.input.TelephoneNumber;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the activity feeds the server sends (Protocol.getRecentActivity): recent reports,
 * community activity and the user's own activity, kept in a table of their own until the next
 * download replaces them.
 */
public class ActivityFilter {

	/** Which feed a row belongs to; the order is stored (USER_ACTIVITY has ordinal 2). */
	public enum Type {
		RECENT_REPORTS,
		COMMUNITY_ACTIVITY,
		USER_ACTIVITY
	}

	/** Who made the report behind a row. */
	public enum Source {
		CallControl,
		EveryCaller,
		PublicReporter
	}

	static final String TABLE = "activity";
	private static final String[] COLUMNS = {"_id", "scope", "number", "name", "label", "category", "source", "timestamp", "image", "link"};

	public long timestamp;
	public String name = "";
	/** Caller type label of the report. */
	public String label = "";
	public TelephoneNumber number;
	public Source source = Source.CallControl;
	public Type scope = Type.COMMUNITY_ACTIVITY;
	public Uri imageUri;
	public Uri linkUri;
	/** Caller type id, which picks the legend colour. */
	public int category;

	private static final class Store extends SQLiteOpenHelper {
		static Store instance;

		Store(Context context) {
			super(context, "activity.db", null, 1);
		}

		static synchronized Store get() {
			if (instance == null)
				instance = new Store(AppContext.getContext());
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, scope INTEGER, number TEXT, name TEXT, "
					+ "label TEXT, category INTEGER, source TEXT, timestamp INTEGER, image TEXT, link TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	/** The rows of one feed, newest first. The cursor has an _id column for CursorAdapter. */
	public Cursor query(Type type) {
		return Store.get().getReadableDatabase().query(TABLE, COLUMNS, "scope = ?",
				new String[]{String.valueOf(type.ordinal())}, null, null, "timestamp DESC");
	}

	public ActivityFilter loadFromCursor(Cursor cursor) {
		scope = Type.values()[cursor.getInt(cursor.getColumnIndexOrThrow("scope"))];
		String digits = cursor.getString(cursor.getColumnIndexOrThrow("number"));
		number = AppContext.numberParser.parse(digits == null ? "" : digits);
		name = nonNull(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		label = nonNull(cursor.getString(cursor.getColumnIndexOrThrow("label")));
		category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
		source = sourceOf(cursor.getString(cursor.getColumnIndexOrThrow("source")));
		timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
		String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
		imageUri = TextUtils.isEmpty(image) ? null : Uri.parse(image);
		String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		linkUri = TextUtils.isEmpty(link) ? null : Uri.parse(link);
		return this;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static Source sourceOf(String name) {
		for (Source s : Source.values())
			if (s.name().equalsIgnoreCase(name))
				return s;
		return Source.CallControl;
	}

	/**
	 * Replaces the rows of one feed with the rows the server sent; a missing feed leaves the old
	 * rows in place.
	 */
	public static void replaceAll(Type type, JSONArray rows) {
		if (rows == null)
			return;
		SQLiteDatabase db = Store.get().getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLE, "scope = ?", new String[]{String.valueOf(type.ordinal())});
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.optJSONObject(i);
				if (row == null)
					continue;
				ContentValues values = new ContentValues();
				values.put("scope", type.ordinal());
				values.put("number", row.optString("phone_number"));
				values.put("name", row.optString("name"));
				values.put("label", row.optString("label"));
				values.put("category", row.optInt("category"));
				values.put("source", row.optString("source"));
				values.put("timestamp", row.optLong("timestamp"));
				values.put("image", row.optString("image"));
				values.put("link", row.optString("link"));
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
