package com.seltavio.cca.core.data.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.seltavio.cca.core.input.TelephoneNumber;

import unnamed.CallLogEntry;
import unnamed.TableRecord;

/**
 * The name shown for a number instead of what the caller ID gives: set by the user, or taken
 * automatically from a server lookup. A user's name is never replaced by an automatic one.
 */
public class NameOverride extends TableRecord<NameOverride> {

	public enum OverrideType {
		OVERRIDE_USER, OVERRIDE_AUTO
	}

	public static final String TABLE = toIdentifier("name_overrides");
	public static final String ID = "_id";
	public static final String NUMBER = toIdentifier("number");
	public static final String NAME = toIdentifier("name");
	public static final String TYPE = toIdentifier("type");

	public long id;
	public TelephoneNumber number;
	public String name;
	public OverrideType type = OverrideType.OVERRIDE_USER;

	/** Loads the override of the number; then, given a name, sets it as the user's. */
	public NameOverride withName(TelephoneNumber number, String name) {
		return withName(number, name, OverrideType.OVERRIDE_USER);
	}

	/**
	 * Loads the override of the number (name stays null when there is none); then, given a name,
	 * sets it with the type, unless an automatic name would replace the user's.
	 */
	public NameOverride withName(TelephoneNumber number, String name, OverrideType type) {
		this.id = 0;
		this.isNew = true;
		this.number = number;
		this.name = null;
		this.type = type;
		Cursor cursor = querySelection(NUMBER + " = ?", new String[]{number.toString()});
		if (cursor != null) {
			if (cursor.moveToFirst()) fromCursor(cursor);
			cursor.close();
		}
		if (name != null && !(type == OverrideType.OVERRIDE_AUTO && this.type == OverrideType.OVERRIDE_USER && !isNew)) {
			this.name = name;
			this.type = type;
		}
		return this;
	}

	/** Shows the name in the app's log: the entries of the number take it. */
	public void apply() {
		if (number == null || name == null) return;
		CallLogEntry entry = new CallLogEntry();
		ContentValues values = new ContentValues();
		values.put(CallLogEntry.NAME, name);
		entry.update(values, CallLogEntry.NUMBER + " = ?", new String[]{number.toString()});
	}

	@Override
	public boolean save() {
		if (number == null || name == null) return false;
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
				+ NUMBER + " TEXT NOT NULL UNIQUE, "
				+ NAME + " TEXT NULL, "
				+ TYPE + " INTEGER NOT NULL DEFAULT(0));"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(NUMBER, number.toString());
		cv.put(NAME, name);
		cv.put(TYPE, type.ordinal());
		return cv;
	}

	@Override
	public NameOverride fromCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
		type = OverrideType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TYPE))];
		return this;
	}
}
