package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.data.table.MessagePart;
import com.seltavio.cca.core.data.table.NameOverride;

/**
 * The app's SQLite database "cca". It creates, upgrades and downgrades the tables of the
 * {@link TableRecord} classes; the helper made last is the one the records use. While disabled it
 * hands out no database, and the records then read nothing and save nothing.
 */
public class CcaDatabase extends SQLiteOpenHelper {

	public static final String NAME = "cca";
	public static final int VERSION = 1;

	private volatile boolean disabled;

	public CcaDatabase(Context context) {
		super(context, NAME, null, VERSION);
		TableRecord.dbHelper = this;
	}

	/** One record of each table of the database. */
	private static TableRecord<?>[] getTables() {
		return new TableRecord<?>[]{
				new CallLogEntry(), new BlacklistEntry(), new BlacklistEntry2(), new BlockedNameEntry(),
				new ContactLookup(), new Contact(), new NameOverride(), new MessagePart(),
				new com.seltavio.cca.core.data.table.PurchaseRecord(), new EventReporter(),
				new CCHDevice(), new CchIndex()
		};
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return disabled ? null : super.getReadableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return disabled ? null : super.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (TableRecord<?> table : getTables()) {
			table.onCreateTable(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (TableRecord<?> table : getTables()) {
			table.onUpgradeTable(db);
		}
		CCHDevice device = new CCHDevice();
		device.addFirstSyncAtColumn(db);
		device.addFirmwareVersionForUpdateColumn(db);
		device.addLandlineFormatColumns(db);
		device.addAvailableFeaturesColumns(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (TableRecord<?> table : getTables()) {
			table.onDowngradeTable(db);
		}
	}
}
