package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.observer.NotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * One block or allow rule: a number with the mask saying how much of it the rule matches, the list
 * it is on, the channels (call, SMS, MMS) it covers, what is done with a blocked call, a name and
 * a message. FULL rules of regular numbers also keep the number in the masked numeric form that
 * Call Control Home devices are given.
 */
public class BlacklistEntry2 extends TableRecord<BlacklistEntry2> {

	public static final String TABLE = toIdentifier("rules");
	public static final String ID = "_id";
	public static final String NUMBER = toIdentifier("number");
	public static final String COUNTRY = toIdentifier("country");
	public static final String TYPE = toIdentifier("type");
	public static final String MASK = toIdentifier("mask");
	public static final String CHANNELS = toIdentifier("channels");
	public static final String ACTION = toIdentifier("action");
	public static final String NAME = toIdentifier("name");
	public static final String MESSAGE = toIdentifier("message");
	public static final String NATIONAL_NUMBER = toIdentifier("national_number");
	public static final String INTERNATIONAL_NUMBER = toIdentifier("international_number");
	public static final String CREATED = toIdentifier("created");

	/** Numbers handed to devices are XOR-ed with this mask, as in CchIndex. */
	private static final long NUMBER_MASK = 0xfeffffffffffffffL;

	/** Order in which matching rules are returned: the narrowest mask first. */
	private static final List<TelephoneNumber.Mask> SPECIFICITY = java.util.Arrays.asList(
			TelephoneNumber.Mask.FULL, TelephoneNumber.Mask.PARTIAL, TelephoneNumber.Mask.ARBITRARY,
			TelephoneNumber.Mask.AREA_CODE, TelephoneNumber.Mask.WHOLE_COUNTRY);

	public long id;
	public TelephoneNumber number;
	public TelephoneNumber.Mask maskType = TelephoneNumber.Mask.FULL;
	public Constants.PermissionType listType = Constants.PermissionType.UNSPECIFIED;
	public EnumSet<Constants.ContentType> channels = EnumSet.allOf(Constants.ContentType.class);
	public Constants.BlockMode action = Constants.BlockMode.DEFAULT;
	public String name;
	public String message;
	public long created;

	public BlacklistEntry2() {
	}

	/** A copy of the rule, to compare an edited rule with what it was. */
	public BlacklistEntry2(BlacklistEntry2 rule) {
		this.id = rule.id;
		this.isNew = rule.isNew;
		this.number = rule.number;
		this.maskType = rule.maskType;
		this.listType = rule.listType;
		this.channels = EnumSet.copyOf(rule.channels);
		this.action = rule.action;
		this.name = rule.name;
		this.message = rule.message;
		this.created = rule.created;
	}

	/**
	 * Takes the number as a FULL rule. Where a FULL rule of the number is stored, this record
	 * becomes that rule, so saving it changes the stored rule instead of adding a second one.
	 */
	public BlacklistEntry2 setNumber(TelephoneNumber number) {
		if (number != null) loadByNumber(number);
		this.number = number;
		this.maskType = TelephoneNumber.Mask.FULL;
		return this;
	}

	/** Takes the area code pattern as an AREA_CODE rule. */
	public void setAreaCode(TelephoneNumber pattern) {
		this.number = pattern;
		this.maskType = TelephoneNumber.Mask.AREA_CODE;
	}

	/** Loads the FULL rule of the number, if one is stored. */
	public BlacklistEntry2 loadByNumber(TelephoneNumber number) {
		Cursor cursor = querySelection(NUMBER + " = ? AND " + MASK + " = ?",
				new String[]{number.toString(), String.valueOf(TelephoneNumber.Mask.FULL.ordinal())});
		if (cursor != null) {
			if (cursor.moveToFirst()) fromCursor(cursor);
			cursor.close();
		}
		return this;
	}

	/** Every rule of both lists. */
	public Cursor queryAll() {
		return query(null, null, null, null, CREATED, null);
	}

	/** The rules of one list. */
	public Cursor queryList(Constants.PermissionType type) {
		return querySelection(TYPE + " = ?", new String[]{String.valueOf(type.ordinal())});
	}

	/**
	 * The rules that match the number with their masks, the narrowest mask first. Null when the
	 * database is not available.
	 */
	public Cursor query(TelephoneNumber number) {
		Cursor all = queryAll();
		if (all == null) return null;
		List<Object[]> rows = new ArrayList<>();
		final List<TelephoneNumber.Mask> masks = new ArrayList<>();
		String[] columns = all.getColumnNames();
		while (all.moveToNext()) {
			BlacklistEntry2 rule = new BlacklistEntry2().fromCursor(all);
			if (rule.matches(number)) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = all.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) all.getLong(i) : all.getString(i);
				}
				rows.add(row);
				masks.add(rule.maskType);
			}
		}
		all.close();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) order.add(i);
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return SPECIFICITY.indexOf(masks.get(a)) - SPECIFICITY.indexOf(masks.get(b));
			}
		});
		MatrixCursor result = new MatrixCursor(columns, rows.size());
		for (int i : order) result.addRow(rows.get(i));
		return result;
	}

	/** Whether this rule covers the number. */
	public boolean matches(TelephoneNumber candidate) {
		return number != null && number.matches(candidate, maskType);
	}

	/** The number as the rule shows it: a mask's pattern, else the formatted number. */
	public String label() {
		return number == null ? "" : number.format(maskType);
	}

	/** The rule's name, else its label. */
	public String displayName() {
		return TextUtils.isEmpty(name) ? label() : name;
	}

	/** What the rule is: list, mask, number, channels, block mode and name. Equal keys mean equal rules. */
	public String key() {
		return listType + "|" + maskType + "|" + label() + "|" + Constants.ContentType.toMask(channels)
				+ "|" + action + "|" + (name == null ? "" : name);
	}

	/** Loads the stored rule shown under the label (as {@link #label()} gives it), if any. */
	public BlacklistEntry2 parseNumber(String label) {
		Cursor cursor = queryAll();
		if (cursor == null) return this;
		while (cursor.moveToNext()) {
			BlacklistEntry2 rule = new BlacklistEntry2().fromCursor(cursor);
			if (rule.label().equals(label)) {
				fromCursor(cursor);
				break;
			}
		}
		cursor.close();
		return this;
	}

	/** Whether another stored rule has the same label as this one. */
	public boolean isDuplicate() {
		Cursor cursor = queryAll();
		if (cursor == null) return false;
		boolean duplicate = false;
		while (!duplicate && cursor.moveToNext()) {
			BlacklistEntry2 rule = new BlacklistEntry2().fromCursor(cursor);
			duplicate = rule.id != id && rule.label().equals(label());
		}
		cursor.close();
		return duplicate;
	}

	/**
	 * A rule can be kept when it is on a list, covers a channel and has a number its mask can
	 * use: a valid number for FULL, a pattern with a digit for the others.
	 */
	public boolean isValid() {
		if (number == null || listType == Constants.PermissionType.UNSPECIFIED || channels.isEmpty()) return false;
		if (maskType == TelephoneNumber.Mask.FULL) return number.isValid() || number.isShortCode() || number.isAlphanumeric();
		return label().matches(".*[0-9].*");
	}

	@Override
	public boolean save() {
		if (number == null) return false;
		if (created == 0) created = System.currentTimeMillis();
		boolean saved = super.save();
		if (saved) onRuleChanged();
		return saved;
	}

	@Override
	public boolean delete() {
		boolean deleted = super.delete();
		if (deleted) onRuleChanged();
		return deleted;
	}

	/** Stamps the change of the rules and tells the screens that show them. */
	private void onRuleChanged() {
		Preferences.Option.INTERNAL_RULES_MODIFIEDAT.set(System.currentTimeMillis());
		NotificationManager.post(NotificationManager.Event.RULE_CHANGED, BlacklistEntry2.class, this);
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
				+ NUMBER + " TEXT NOT NULL, "
				+ COUNTRY + " TEXT NULL, "
				+ TYPE + " INTEGER NOT NULL, "
				+ MASK + " INTEGER NOT NULL, "
				+ CHANNELS + " INTEGER NOT NULL, "
				+ ACTION + " INTEGER NOT NULL DEFAULT(0), "
				+ NAME + " TEXT NULL, "
				+ MESSAGE + " TEXT NULL, "
				+ NATIONAL_NUMBER + " INTEGER NULL, "
				+ INTERNATIONAL_NUMBER + " INTEGER NULL, "
				+ CREATED + " INTEGER NOT NULL DEFAULT(0));"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(NUMBER, maskType == TelephoneNumber.Mask.ARBITRARY ? number.getArbitrary() : number.toString());
		cv.put(COUNTRY, number.getRegion());
		cv.put(TYPE, listType.ordinal());
		cv.put(MASK, maskType.ordinal());
		cv.put(CHANNELS, Constants.ContentType.toMask(channels));
		cv.put(ACTION, action.ordinal());
		cv.put(NAME, name);
		cv.put(MESSAGE, message);
		// Devices get FULL rules of regular numbers only (see CCHDevice.isAllowedCaller).
		Long national = null;
		Long international = null;
		if (maskType == TelephoneNumber.Mask.FULL && number.isValid()) {
			national = BcdCodec.bytesToLong(BcdCodec.encodeDigits(number.getNumber()));
			international = BcdCodec.bytesToLong(BcdCodec.encodeDigits(number.toString()));
		}
		cv.put(NATIONAL_NUMBER, national == null ? null : national ^ NUMBER_MASK);
		cv.put(INTERNATIONAL_NUMBER, international == null ? null : international ^ NUMBER_MASK);
		cv.put(CREATED, created);
		return cv;
	}

	@Override
	public BlacklistEntry2 fromCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		maskType = TelephoneNumber.Mask.values()[cursor.getInt(cursor.getColumnIndexOrThrow(MASK))];
		String stored = cursor.getString(cursor.getColumnIndexOrThrow(NUMBER));
		number = new TelephoneNumber(stored, cursor.getString(cursor.getColumnIndexOrThrow(COUNTRY)));
		if (maskType == TelephoneNumber.Mask.ARBITRARY) number.setArbitrary(stored);
		listType = Constants.PermissionType.values()[cursor.getInt(cursor.getColumnIndexOrThrow(TYPE))];
		channels = Constants.ContentType.fromMask(cursor.getInt(cursor.getColumnIndexOrThrow(CHANNELS)));
		action = Constants.BlockMode.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow(ACTION)));
		name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
		message = cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE));
		created = cursor.getLong(cursor.getColumnIndexOrThrow(CREATED));
		return this;
	}
}
