package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.data.table.MessagePart;
import com.seltavio.cca.core.data.table.NameOverride;

import java.util.EnumSet;

/**
 * What the user keeps in the app's database: rules, blocked names, favourites, caller names, the
 * log and the rules of contacts. Cleared before a backup from the server takes its place.
 */
public class UserData {

	/** Deletes the user's data; the copies of the contacts stay, without their rules. */
	public void clear() {
		SQLiteDatabase db = new CallLogEntry().getWritableDatabase();
		if (db == null) return;
		db.beginTransaction();
		try {
			for (TableRecord<?> table : new TableRecord<?>[]{new BlacklistEntry2(), new BlockedNameEntry(), new Contact(),
					new NameOverride(), new CallLogEntry(), new MessagePart()}) {
				db.delete(table.getTableName(), null, null);
			}
			ContentValues values = new ContentValues();
			values.put(ContactLookup.LIST_TYPE, Constants.PermissionType.UNSPECIFIED.ordinal());
			values.put(ContactLookup.CHANNELS, Constants.ContentType.toMask(EnumSet.allOf(Constants.ContentType.class)));
			values.put(ContactLookup.BLOCK_ACTION, Constants.BlockMode.DEFAULT.ordinal());
			db.update(ContactLookup.TABLE, values, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		new BlacklistEntry2().notifyChanged();
		new CallLogEntry().notifyChanged();
	}
}
