package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.seltavio.cca.core.input.TelephoneNumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A contact as the phone's contacts provider has it: id, name, photo and phone numbers.
 */
public class ContactInfo {

	/** One phone number of a contact. */
	public static class ContactDetail {
		/** Id of the number's data row. */
		public long id;
		/** ContactsContract phone type (mobile, home...). */
		public int type;
		private final TelephoneNumber number;

		public ContactDetail(long id, int type, TelephoneNumber number) {
			this.id = id;
			this.type = type;
			this.number = number;
		}

		public TelephoneNumber getPhoneNumber() {
			return number;
		}

		@Override
		public String toString() {
			return number.getFormatted();
		}
	}

	public long id;
	public String name;
	public Uri contactUri;
	public Uri photoUri;
	public ContactDetail[] phones = new ContactDetail[0];

	public static Uri getContactUri(long id) {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	}

	private static ContentResolver resolver() {
		return AppContext.getContext().getContentResolver();
	}

	/**
	 * Loads the contact with the given lookup key or contact id; a contact that is not found
	 * leaves id 0.
	 */
	public ContactInfo withLookupKey(String key) {
		Uri uri = key.matches("[0-9]+") ? getContactUri(Long.parseLong(key))
				: Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
		Cursor c = resolver().query(uri, new String[]{ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI}, null, null, null);
		if (c == null) return this;
		try {
			if (!c.moveToFirst()) return this;
			id = c.getLong(0);
			name = c.getString(1);
			String photo = c.getString(2);
			photoUri = photo == null ? null : Uri.parse(photo);
			contactUri = getContactUri(id);
		} finally {
			c.close();
		}
		phones = loadPhones(id);
		return this;
	}

	private static ContactDetail[] loadPhones(long contactId) {
		List<ContactDetail> list = new ArrayList<>();
		Cursor c = resolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new ContactDetail(c.getLong(0), c.getInt(1), AppContext.numberParser.parse(c.getString(2))));
			}
			c.close();
		}
		return list.toArray(new ContactDetail[0]);
	}

	/** The contacts that have the number; none when it is nobody's. */
	public static ContactInfo[] findByNumber(TelephoneNumber number) {
		Map<Long, ContactInfo> found = new LinkedHashMap<>();
		if (number == null || !number.isKnown()) return new ContactInfo[0];
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number.toString()));
		Cursor c = resolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				if (!found.containsKey(id)) found.put(id, new ContactInfo().withLookupKey(String.valueOf(id)));
			}
			c.close();
		}
		return found.values().toArray(new ContactInfo[0]);
	}
}
