package com.zentatix.android.everycallcontrol.ui.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider for the tests (Robolectric has none): contacts with their phone
 * numbers, answered for the contact, phone, data and phone-lookup URIs the app queries.
 */
public class PhoneContacts extends ReadOnlyProvider {
	private SQLiteDatabase db;

	/** Registers an empty provider under the contacts authority. */
	public static PhoneContacts install() {
		return Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
	}

	/** Adds a contact with its numbers (all mobile); returns its id. */
	public long add(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("display_name_alt", name);
		contact.put("lookup", "lookup-" + name);
		long id = db.insert("contacts", null, contact);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			phone.put("data1", number);
			phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			db.insert("data", null, phone);
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_alt TEXT, lookup TEXT, photo_uri TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String path = uri.getPath();
		if (path.startsWith("/phone_lookup/")) {
			return db.rawQuery("SELECT contact_id AS _id FROM data WHERE data1 = ?", new String[]{uri.getLastPathSegment()});
		}
		if (path.startsWith("/contacts")) {
			if (!path.equals("/contacts")) {
				selection = "_id = ?";
				args = new String[]{uri.getLastPathSegment()};
			}
			return db.query("contacts", projection, selection, args, null, null, order);
		}
		return db.query("data", projection, selection, args, null, null, order);
	}
}
