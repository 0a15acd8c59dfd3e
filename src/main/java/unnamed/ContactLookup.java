package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.observer.NotificationManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's copy of a phone contact joined with the contact's own rule: whether the whole
 * contact is on the block or allow list, for which channels, and how its calls are blocked. The
 * contact's numbers are kept as one list (",+15551234567,5551234567,") so that rows can be found
 * by number in SQL; {@link #syncAll()} refreshes the copies from the contacts provider and keeps
 * the rules.
 */
public class ContactLookup extends TableRecord<ContactLookup> {

	public static final String TABLE = toIdentifier("contacts");
	public static final String ID = "_id";
	public static final String LOOKUP_KEY = toIdentifier("lookup_key");
	public static final String NAME = toIdentifier("name");
	public static final String NAME_ALT = toIdentifier("name_alt");
	public static final String PHOTO_URI = toIdentifier("photo_uri");
	public static final String NUMBER_LIST = toIdentifier("number_list");
	public static final String GROUP_LIST = toIdentifier("group_list");
	public static final String LIST_TYPE = toIdentifier("list_type");
	public static final String CHANNELS = toIdentifier("channels");
	public static final String BLOCK_ACTION = toIdentifier("block_action");

	/** Id of the contact in the contacts provider. */
	public long id;
	public String lookupKey;
	public String name;
	/** The name as "last, first", for sorting by last name. */
	public String nameAlt;
	public String photoUri;
	public String numberList = ",";
	public String groupList = ";";
	public Constants.PermissionType listType = Constants.PermissionType.UNSPECIFIED;
	/** The channels the contact's rule covers; a contact on no list has none. */
	public EnumSet<Constants.ContentType> channels = EnumSet.noneOf(Constants.ContentType.class);
	public Constants.BlockMode blockAction = Constants.BlockMode.DEFAULT;
	/** A contact of the phone (as opposed to a row kept only for its rule). */
	public boolean isInContacts;

	private ContactInfo details;

	/** The column to sort and index names by. */
	public static int getNameColumnIndex(Cursor cursor, boolean sortByLastName) {
		return cursor.getColumnIndex(sortByLastName ? NAME_ALT : NAME);
	}

	/**
	 * Loads the contact given by its id or by a contacts provider Uri; an unknown contact leaves
	 * id 0.
	 */
	public ContactLookup load(String uriOrId) {
		if (uriOrId == null) return this;
		if (uriOrId.matches("[0-9]+")) return loadById(uriOrId);
		Uri uri = ContactsContract.Contacts.lookupContact(AppContext.getContext().getContentResolver(), Uri.parse(uriOrId));
		return uri == null ? this : loadById(uri.getLastPathSegment());
	}

	/** The rows whose numbers include the number. */
	public Cursor queryByNumber(TelephoneNumber number) {
		return querySelection(NUMBER_LIST + " LIKE ?", new String[]{"%," + number.toString() + ",%"});
	}

	/** The contact that has the number, null when it is nobody's. */
	public static ContactLookup findByNumber(TelephoneNumber number) {
		if (number == null || !number.isKnown()) return null;
		ContactLookup contact = new ContactLookup();
		Cursor cursor = contact.queryByNumber(number);
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? contact.fromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The contacts, filtered by list (null: all), by text in the name or numbers (null: none) and
	 * by contact groups (null: all). {@code withNumbers} leaves out contacts without a number,
	 * {@code namesOnly} gives one row per name with only the name columns (for the alphabet index).
	 */
	public Cursor query(Constants.PermissionType listType, String search, Integer[] groups, boolean withNumbers, boolean namesOnly, boolean sortByLastName) {
		List<String> where = new ArrayList<>();
		List<String> args = new ArrayList<>();
		if (listType != null) {
			where.add(LIST_TYPE + " = ?");
			args.add(String.valueOf(listType.ordinal()));
		}
		if (!TextUtils.isEmpty(search)) {
			where.add("(" + NAME + " LIKE ? OR " + NUMBER_LIST + " LIKE ?)");
			args.add("%" + search + "%");
			args.add("%" + search + "%");
		}
		if (groups != null && groups.length > 0) {
			List<String> any = new ArrayList<>();
			for (Integer group : groups) {
				if (group == ContactGroups.allContactsId) {
					any.clear();
					break;
				}
				any.add(GROUP_LIST + " LIKE ?");
				args.add("%;" + group + ";%");
			}
			if (!any.isEmpty()) where.add("(" + TextUtils.join(" OR ", any) + ")");
		}
		if (withNumbers) where.add(NUMBER_LIST + " != ','");
		String order = (sortByLastName ? NAME_ALT : NAME) + " COLLATE NOCASE ASC";
		String selection = where.isEmpty() ? null : TextUtils.join(" AND ", where);
		String[] selectionArgs = args.toArray(new String[0]);
		if (namesOnly) {
			return query(new String[]{"MIN(" + ID + ") AS " + ID, NAME, NAME_ALT}, selection, selectionArgs,
					sortByLastName ? NAME_ALT : NAME, order, null);
		}
		return query(null, selection, selectionArgs, null, order, null);
	}

	/** The contacts' numbers that start with the digits typed, each once. */
	public String[] findNumbers(String prefix) {
		Set<String> numbers = new LinkedHashSet<>();
		String digits = prefix == null ? "" : prefix.replaceAll("[^0-9+]", "");
		if (digits.isEmpty()) return new String[0];
		Cursor cursor = query(new String[]{NUMBER_LIST}, NUMBER_LIST + " LIKE ?", new String[]{"%," + digits + "%"}, null, null, null);
		if (cursor == null) return new String[0];
		while (cursor.moveToNext()) {
			for (String number : TextUtils.split(cursor.getString(0), ",")) {
				if (number.startsWith(digits)) numbers.add(number);
			}
		}
		cursor.close();
		return numbers.toArray(new String[0]);
	}

	public int countAllContacts() {
		return count(null, null);
	}

	public int countGroupContacts(int groupId) {
		return count(GROUP_LIST + " LIKE ?", new String[]{"%;" + groupId + ";%"});
	}

	public boolean isInGroups(Integer[] groupIds) {
		if (groupIds == null) return false;
		for (Integer group : groupIds) {
			if (group == ContactGroups.allContactsId || groupList.contains(";" + group + ";")) return true;
		}
		return false;
	}

	/** The contact as the contacts provider has it now. */
	public ContactInfo getDetails() {
		if (details == null) details = new ContactInfo().withLookupKey(String.valueOf(id));
		return details;
	}

	public Uri getPhotoUri() {
		return photoUri == null ? null : Uri.parse(photoUri);
	}

	public boolean isBlocked() {
		return listType == Constants.PermissionType.BLACK_LIST;
	}

	/** On one of the lists. */
	public boolean isLinked() {
		return listType != Constants.PermissionType.UNSPECIFIED;
	}

	public boolean isValid() {
		return id > 0;
	}

	/** A number of the contact is in the phone's own block list (readable by the default dialer only). */
	public boolean isInSystemBlacklist() {
		try {
			for (String number : TextUtils.split(numberList, ",")) {
				if (!number.isEmpty() && BlockedNumberContract.isBlocked(AppContext.getContext(), number)) return true;
			}
		} catch (RuntimeException e) {
			LogHelper.logWarning(this, "System block list not readable: " + e.getMessage());
		}
		return false;
	}

	/** The contact's rule and name in one string: it differs whenever one of them was changed. */
	public String getStateKey() {
		return listType + "|" + Constants.ContentType.toMask(channels) + "|" + blockAction + "|" + name;
	}

	@Override
	public boolean save() {
		boolean saved = super.save();
		if (saved) {
			Preferences.Option.INTERNAL_CONTACTS_MODIFIEDAT.set(System.currentTimeMillis());
			NotificationManager.post(NotificationManager.Event.RULE_CHANGED, ContactLookup.class, this);
		}
		return saved;
	}

	/**
	 * Refreshes the copies of the phone's contacts from the contacts provider: new contacts are
	 * added, changed ones updated with their rules kept, deleted ones removed.
	 */
	public static void syncAll() {
		ContentResolver resolver = AppContext.getContext().getContentResolver();
		SQLiteDatabase db = new ContactLookup().getWritableDatabase();
		if (db == null) return;
		Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
				ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE, ContactsContract.Contacts.PHOTO_URI}, null, null, null);
		if (contacts == null) return;
		Set<Long> seen = new HashSet<>();
		db.beginTransaction();
		try {
			while (contacts.moveToNext()) {
				long id = contacts.getLong(0);
				seen.add(id);
				ContentValues values = new ContentValues();
				values.put(ID, id);
				values.put(LOOKUP_KEY, contacts.getString(1));
				values.put(NAME, contacts.getString(2));
				values.put(NAME_ALT, contacts.getString(3));
				values.put(PHOTO_URI, contacts.getString(4));
				values.put(NUMBER_LIST, readNumbers(resolver, id));
				values.put(GROUP_LIST, readGroups(resolver, id));
				if (db.update(TABLE, values, ID + " = ?", new String[]{String.valueOf(id)}) == 0) {
					values.put(LIST_TYPE, Constants.PermissionType.UNSPECIFIED.ordinal());
					values.put(CHANNELS, Constants.ContentType.toMask(EnumSet.noneOf(Constants.ContentType.class)));
					values.put(BLOCK_ACTION, Constants.BlockMode.DEFAULT.ordinal());
					db.insert(TABLE, null, values);
				}
			}
			Cursor stored = db.query(TABLE, new String[]{ID}, null, null, null, null, null);
			while (stored.moveToNext()) {
				if (!seen.contains(stored.getLong(0))) {
					db.delete(TABLE, ID + " = ?", new String[]{String.valueOf(stored.getLong(0))});
				}
			}
			stored.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			contacts.close();
		}
		new ContactLookup().notifyChanged();
	}

	/** The contact's numbers, each as read and in its canonical form. */
	private static String readNumbers(ContentResolver resolver, long contactId) {
		Set<String> numbers = new LinkedHashSet<>();
		Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
		if (c != null) {
			while (c.moveToNext()) {
				String raw = c.getString(0);
				if (raw == null) continue;
				numbers.add(raw.replaceAll("[^0-9+]", ""));
				numbers.add(AppContext.numberParser.parse(raw).toString());
			}
			c.close();
		}
		return "," + TextUtils.join(",", numbers) + (numbers.isEmpty() ? "" : ",");
	}

	private static String readGroups(ContentResolver resolver, long contactId) {
		List<String> groups = new ArrayList<>();
		Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
		if (c != null) {
			while (c.moveToNext()) groups.add(c.getString(0));
			c.close();
		}
		return ";" + TextUtils.join(";", groups) + (groups.isEmpty() ? "" : ";");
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
		return new String[]{"CREATE TABLE IF NOT EXISTS " + TABLE + " (" + ID + " INTEGER PRIMARY KEY, "
				+ LOOKUP_KEY + " TEXT NULL, "
				+ NAME + " TEXT NULL, "
				+ NAME_ALT + " TEXT NULL, "
				+ PHOTO_URI + " TEXT NULL, "
				+ NUMBER_LIST + " TEXT NOT NULL DEFAULT(','), "
				+ GROUP_LIST + " TEXT NOT NULL DEFAULT(';'), "
				+ LIST_TYPE + " INTEGER NOT NULL DEFAULT(" + Constants.PermissionType.UNSPECIFIED.ordinal() + "), "
				+ CHANNELS + " INTEGER NOT NULL DEFAULT(7), "
				+ BLOCK_ACTION + " INTEGER NOT NULL DEFAULT(0));"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		if (id > 0) cv.put(ID, id);
		cv.put(LOOKUP_KEY, lookupKey);
		cv.put(NAME, name);
		cv.put(NAME_ALT, nameAlt);
		cv.put(PHOTO_URI, photoUri);
		cv.put(NUMBER_LIST, numberList);
		cv.put(GROUP_LIST, groupList);
		cv.put(LIST_TYPE, listType.ordinal());
		cv.put(CHANNELS, Constants.ContentType.toMask(channels));
		cv.put(BLOCK_ACTION, blockAction.ordinal());
		return cv;
	}

	@Override
	public ContactLookup fromCursor(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		name = c.getString(c.getColumnIndexOrThrow(NAME));
		nameAlt = c.getString(c.getColumnIndexOrThrow(NAME_ALT));
		int index = c.getColumnIndex(LOOKUP_KEY);
		if (index < 0) return this; // a names-only row
		lookupKey = c.getString(index);
		isInContacts = lookupKey != null;
		photoUri = c.getString(c.getColumnIndexOrThrow(PHOTO_URI));
		numberList = c.getString(c.getColumnIndexOrThrow(NUMBER_LIST));
		groupList = c.getString(c.getColumnIndexOrThrow(GROUP_LIST));
		listType = Constants.PermissionType.values()[c.getInt(c.getColumnIndexOrThrow(LIST_TYPE))];
		channels = Constants.ContentType.fromMask(c.getInt(c.getColumnIndexOrThrow(CHANNELS)));
		blockAction = Constants.BlockMode.fromValue(c.getInt(c.getColumnIndexOrThrow(BLOCK_ACTION)));
		details = null;
		return this;
	}
}
