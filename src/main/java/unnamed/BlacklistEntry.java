package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.input.TelephoneNumber;

/**
 * A number of the community blacklist kept on the phone: a number that users reported, with its
 * caller type (the key of Preferences.getBlockReasons()).
 */
public class BlacklistEntry extends TableRecord<BlacklistEntry> {

	public static final String TABLE = toIdentifier("community_blacklist");
	public static final String ID = "_id";
	public static final String NUMBER = toIdentifier("number");
	public static final String COUNTRY = toIdentifier("country");
	public static final String TYPE = toIdentifier("type");
	public static final String CREATED = toIdentifier("created");

	public long id;
	private TelephoneNumber number;
	/** Caller type id of the entry. */
	public int type;
	public long created;
	/** The entry as a Call Control Home device stores it: the number's digits in 8 BCD bytes. */
	public byte[] record;

	/**
	 * Loads the stored entry of the number (in its canonical form) if there is one; {@link #find()}
	 * tells whether there was.
	 */
	public BlacklistEntry load(String number, boolean create) {
		TelephoneNumber parsed = AppContext.numberParser.parse(number);
		Cursor cursor = querySelection(NUMBER + " = ?", new String[]{parsed.toString()});
		if (cursor != null) {
			if (cursor.moveToFirst()) fromCursor(cursor);
			cursor.close();
		}
		if (create && this.number == null) this.number = parsed;
		return this;
	}

	/** This entry when it is stored, else null. */
	public BlacklistEntry find() {
		return isNew ? null : this;
	}

	public TelephoneNumber getNumber() {
		return number;
	}

	public void setNumber(TelephoneNumber number) {
		this.number = number;
	}

	/**
	 * The entries a Call Control Home device is given: those whose caller type the device does
	 * not exclude.
	 */
	public Cursor queryFor(CCHDevice device) {
		android.util.SparseArray<Integer> excluded = device.parseExcludedIds();
		if (excluded == null || excluded.size() == 0) return query(null, null, null, null, NUMBER + " ASC", null);
		String[] types = new String[excluded.size()];
		for (int i = 0; i < types.length; i++) types[i] = String.valueOf(excluded.keyAt(i));
		String placeholders = android.text.TextUtils.join(",", java.util.Collections.nCopies(types.length, "?"));
		return query(null, TYPE + " NOT IN (" + placeholders + ")", types, null, NUMBER + " ASC", null);
	}

	/** Number of entries of the list. */
	public int countAll() {
		return count(null, null);
	}

	@Override
	public boolean save() {
		if (number == null) return false;
		if (created == 0) created = System.currentTimeMillis();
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
				+ COUNTRY + " TEXT NULL, "
				+ TYPE + " INTEGER NOT NULL DEFAULT(0), "
				+ CREATED + " INTEGER NOT NULL DEFAULT(0));"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(NUMBER, number.toString());
		cv.put(COUNTRY, number.getRegion());
		cv.put(TYPE, type);
		cv.put(CREATED, created);
		return cv;
	}

	@Override
	public BlacklistEntry fromCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		number = new TelephoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(NUMBER)),
				cursor.getString(cursor.getColumnIndexOrThrow(COUNTRY)));
		type = cursor.getInt(cursor.getColumnIndexOrThrow(TYPE));
		created = cursor.getLong(cursor.getColumnIndexOrThrow(CREATED));
		record = BcdCodec.encodeDigits(number.toString());
		return this;
	}
}
