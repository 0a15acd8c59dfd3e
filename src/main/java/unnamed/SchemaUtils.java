package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Questions about the schema that upgrades ask before they change it.
 */
public class SchemaUtils {

	private SchemaUtils() {
	}

	public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (column.equalsIgnoreCase(cursor.getString(nameIndex))) return true;
			}
			return false;
		} finally {
			cursor.close();
		}
	}

	public static boolean hasTable(SQLiteDatabase db, String table) {
		Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
