package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * A caller name that is blocked: calls whose caller ID name is this name are blocked.
 */
public class BlockedNameEntry extends TableRecord<BlockedNameEntry> {

	public static final String TABLE = toIdentifier("blocked_names");
	public static final String ID = "_id";
	public static final String NAME = toIdentifier("name");

	public long id;
	public String name;

	/** The stored entry of the name (names are compared ignoring case), else a new one. */
	public BlockedNameEntry withName(String name) {
		Cursor cursor = querySelection(NAME + " = ? COLLATE NOCASE", new String[]{name});
		if (cursor != null) {
			if (cursor.moveToFirst()) fromCursor(cursor);
			cursor.close();
		}
		if (this.name == null) this.name = name;
		return this;
	}

	/** A caller name on the list: spaces are taken as the list stores them, case is ignored. */
	public static boolean isBlocked(String callerName) {
		return !TextUtils.isEmpty(callerName) && new BlockedNameEntry().withName(callerName.trim().replaceAll(" +", " ")).id > 0;
	}

	public Cursor queryAll() {
		return query(null, null, null, null, NAME + " COLLATE NOCASE ASC", null);
	}

	@Override
	public boolean save() {
		if (name == null || name.trim().isEmpty()) return false;
		return super.save();
	}

	@Override
	public String getTableName() {
		return TABLE;
	}

	@Override
	public String getIdColumn() {
		return ID;
	}

	@Override
	public String getIdString() {
		return String.valueOf(id);
	}

	@Override
	public void setRowId(long rowId) {
		id = rowId;
	}

	@Override
	public String[] getCreateStatements() {
		return new String[]{"CREATE TABLE IF NOT EXISTS " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NAME + " TEXT NOT NULL UNIQUE COLLATE NOCASE);"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(NAME, name.trim().replaceAll(" +", " "));
		return cv;
	}

	@Override
	public BlockedNameEntry fromCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
		return this;
	}
}
