package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.input.TelephoneNumber;

/**
 * A favourite: a contact of the phone with the one number of it that is called or messaged from
 * the favourites screen. Each contact is a favourite at most once.
 */
public class Contact extends TableRecord<Contact> {

	public static final String TABLE = toIdentifier("favorites");
	public static final String ID = "_id";
	public static final String CONTACT_ID = toIdentifier("contact_id");
	public static final String PHONE_ID = toIdentifier("phone_id");
	public static final String NAME = toIdentifier("name");
	public static final String NUMBER = toIdentifier("number");
	public static final String PHONE_TYPE = toIdentifier("phone_type");
	public static final String PHOTO_URI = toIdentifier("photo_uri");

	public long id;
	/** Id of the contact in the contacts provider. */
	public long contactId;
	/** Id of the chosen number's data row; null while no number is chosen. */
	public Long phoneId;
	public String name;
	public int phoneType;
	public Uri photoUri;
	private String number;

	/** Makes this the favourite of the contact (no number chosen yet). */
	public void setContact(ContactLookup contact) {
		contactId = contact.id;
		name = contact.name;
		photoUri = contact.getPhotoUri();
	}

	/** Chooses the number of the contact that is called or messaged. */
	public void setPhoneNumber(ContactInfo.ContactDetail detail) {
		phoneId = detail.id;
		phoneType = detail.type;
		number = detail.getPhoneNumber().toString();
	}

	/** The chosen number, null while none is chosen. */
	public String getNumber() {
		return number;
	}

	/** Messages to an e-mail address go as MMS. */
	public boolean isMms() {
		return number != null && number.contains("@");
	}

	/** The chosen number is on the block list, or the whole contact is. */
	public boolean isBlocked() {
		ContactLookup contact = new ContactLookup().loadById(String.valueOf(contactId));
		if (contact.isValid() && contact.isBlocked()) return true;
		if (number == null) return false;
		BlacklistEntry2 rule = new BlacklistEntry2().loadByNumber(AppContext.numberParser.parse(number));
		return rule.id > 0 && rule.listType == Constants.PermissionType.BLACK_LIST;
	}

	public Cursor queryAll() {
		return query(null, null, null, null, NAME + " COLLATE NOCASE ASC", null);
	}

	/** The favourite of the contact, if there is one. */
	public Cursor findByContact(long contactId) {
		return querySelection(CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
	}

	/** The favourites whose chosen number is this one. */
	public Cursor findByNumber(TelephoneNumber number) {
		return querySelection(NUMBER + " = ?", new String[]{number.toString()});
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
				+ CONTACT_ID + " INTEGER NOT NULL UNIQUE, "
				+ PHONE_ID + " INTEGER NULL, "
				+ NAME + " TEXT NULL, "
				+ NUMBER + " TEXT NULL, "
				+ PHONE_TYPE + " INTEGER NOT NULL DEFAULT(0), "
				+ PHOTO_URI + " TEXT NULL);"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(CONTACT_ID, contactId);
		cv.put(PHONE_ID, phoneId);
		cv.put(NAME, name);
		cv.put(NUMBER, number);
		cv.put(PHONE_TYPE, phoneType);
		cv.put(PHOTO_URI, photoUri == null ? null : photoUri.toString());
		return cv;
	}

	@Override
	public Contact fromCursor(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		contactId = c.getLong(c.getColumnIndexOrThrow(CONTACT_ID));
		int phoneIndex = c.getColumnIndexOrThrow(PHONE_ID);
		phoneId = c.isNull(phoneIndex) ? null : c.getLong(phoneIndex);
		name = c.getString(c.getColumnIndexOrThrow(NAME));
		number = c.getString(c.getColumnIndexOrThrow(NUMBER));
		phoneType = c.getInt(c.getColumnIndexOrThrow(PHONE_TYPE));
		String photo = c.getString(c.getColumnIndexOrThrow(PHOTO_URI));
		photoUri = photo == null ? null : Uri.parse(photo);
		return this;
	}
}
