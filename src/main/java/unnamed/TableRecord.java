package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltavio.cca.core.observer.NotificationManager;

/**
 * One row of a table of the app's database (see {@link CcaDatabase}). A subclass names its table,
 * its key column and its create statements, converts itself to and from a row, and gets saving,
 * loading, querying and deleting from here. Every save and delete posts a data update with the
 * record's class as sender.
 */
public abstract class TableRecord<T> {

	/** The app's database; set by the CcaDatabase that was made last. */
	protected static CcaDatabase dbHelper;

	static {
		getHelper();
	}

	/** The app's database, opened on the app's context when none was made yet. */
	public static CcaDatabase getHelper() {
		if (dbHelper == null && AppContext.getContext() != null) {
			new CcaDatabase(AppContext.getContext());
		}
		return dbHelper;
	}

	/** False once the record was read from or written to its table. */
	protected boolean isNew = true;

	/**
	 * The name a table or column has in the database: the app's names are kept apart from SQL
	 * keywords ("index") by a prefix.
	 */
	public static String toIdentifier(String name) {
		return "cca_" + name;
	}

	public abstract String getTableName();

	/** The column that identifies a row. */
	public abstract String getIdColumn();

	/** The value of the key column of this record. */
	public abstract String getIdString();

	/** Called with the row id the database gave this record when it was inserted. */
	public abstract void setRowId(long rowId);

	public abstract String[] getCreateStatements();

	public abstract ContentValues toContentValues();

	/** Fills this record from the cursor's current row and returns it. */
	public abstract T fromCursor(Cursor cursor);

	public void onCreateTable(SQLiteDatabase db) {
		for (String statement : getCreateStatements()) {
			db.execSQL(statement);
		}
	}

	/**
	 * Creates the table when an upgrade finds it missing; existing tables add their columns in
	 * their own overrides.
	 */
	public void onUpgradeTable(SQLiteDatabase db) {
		if (!SchemaUtils.hasTable(db, getTableName())) {
			onCreateTable(db);
		}
	}

	/** A downgrade drops the table and creates it anew. */
	public void onDowngradeTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + getTableName());
		onCreateTable(db);
	}

	protected SQLiteDatabase getReadableDatabase() {
		CcaDatabase helper = getHelper();
		return helper == null ? null : helper.getReadableDatabase();
	}

	protected SQLiteDatabase getWritableDatabase() {
		CcaDatabase helper = getHelper();
		return helper == null ? null : helper.getWritableDatabase();
	}

	/**
	 * Inserts a new record, updates a stored one. False when the database is not available or
	 * refuses the row.
	 */
	public boolean save() {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) return false;
		ContentValues values = toContentValues();
		if (isNew) {
			long rowId = db.insert(getTableName(), null, values);
			if (rowId == -1) return false;
			isNew = false;
			setRowId(rowId);
		} else if (db.update(getTableName(), values, getIdColumn() + " = ?", new String[]{getIdString()}) <= 0) {
			return false;
		}
		notifyChanged();
		return true;
	}

	/** Deletes this record's row. */
	public boolean delete() {
		if (isNew) return false;
		boolean deleted = delete(getIdColumn() + " = ?", new String[]{getIdString()}) > 0;
		if (deleted) isNew = true;
		return deleted;
	}

	/** Deletes the rows that match; returns how many. */
	public int delete(String selection, String[] selectionArgs) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) return 0;
		int count = db.delete(getTableName(), selection, selectionArgs);
		if (count > 0) notifyChanged();
		return count;
	}

	/**
	 * Loads the row with the given key into this record and returns it; a missing row leaves the
	 * record as it was (new, id unset).
	 */
	@SuppressWarnings("unchecked")
	public T loadById(String id) {
		Cursor cursor = querySelection(getIdColumn() + " = ?", new String[]{id});
		if (cursor != null) {
			if (cursor.moveToFirst()) fromCursor(cursor);
			cursor.close();
		}
		return (T) this;
	}

	public Cursor querySelection(String selection, String[] selectionArgs) {
		return query(null, selection, selectionArgs, null, null, null);
	}

	/** A query of this record's table; null when the database is not available. */
	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
		SQLiteDatabase db = getReadableDatabase();
		if (db == null) return null;
		return db.query(getTableName(), columns, selection, selectionArgs, groupBy, null, orderBy, limit);
	}

	/** Number of rows of this record's table that match. */
	public int count(String selection, String[] selectionArgs) {
		Cursor cursor = query(new String[]{"COUNT(*)"}, selection, selectionArgs, null, null, null);
		if (cursor == null) return 0;
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** Posts a data update with this record's class as sender. */
	public void notifyChanged() {
		NotificationManager.post(getClass(), this);
	}
}
