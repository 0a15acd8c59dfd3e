package com.seltavio.cca.core.data.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.MigrationPackage;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.DnD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.AppContext;
import unnamed.BlacklistEntry2;
import unnamed.CcaDatabase;
import unnamed.LogHelper;
import unnamed.TableRecord;

/**
 * Backups of the app's database: copies on the phone's storage that can be restored, and the
 * backups the server keeps of each device of the account (its rules and settings).
 */
public class Backup {

	private static final String FOLDER = "backups";
	private static final String PREFIX = "cca_backup_";
	private static final String SUFFIX = ".db";

	private Backup() {
	}

	private static File getFolder() {
		Context context = AppContext.getContext();
		File base = context.getExternalFilesDir(null);
		File folder = new File(base != null ? base : context.getFilesDir(), FOLDER);
		folder.mkdirs();
		return folder;
	}

	/** Copies the database into a new backup file; false when that fails. */
	public static boolean backupToStorage() {
		CcaDatabase helper = TableRecord.getHelper();
		SQLiteDatabase db = helper == null ? null : helper.getWritableDatabase();
		if (db == null) return false;
		// Writes what the write-ahead log holds into the database file before it is copied.
		Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
		checkpoint.moveToFirst();
		checkpoint.close();
		String name = PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + SUFFIX;
		try {
			copy(new File(db.getPath()), new File(getFolder(), name));
			return true;
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(Backup.class, "Backup failed", e);
			return false;
		}
	}

	/** The backup files, the newest first. */
	public static List<File> listBackups() {
		File[] files = getFolder().listFiles((dir, name) -> name.startsWith(PREFIX) && name.endsWith(SUFFIX));
		List<File> list = new ArrayList<>(files == null ? Collections.<File>emptyList() : Arrays.asList(files));
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return b.getName().compareTo(a.getName());
			}
		});
		return list;
	}

	/** Replaces the database with the backup; false when the file is no backup or can't be copied. */
	public static Boolean restore(File file) {
		if (file == null || !file.isFile()) return false;
		CcaDatabase helper = TableRecord.getHelper();
		if (helper == null) return false;
		File target = AppContext.getContext().getDatabasePath(CcaDatabase.NAME);
		synchronized (Backup.class) {
			helper.close();
			try {
				copy(file, target);
				new File(target.getPath() + "-wal").delete();
				new File(target.getPath() + "-shm").delete();
			} catch (IOException e) {
				LogHelper.logErrorWithTrace(Backup.class, "Restore failed", e);
				return false;
			}
		}
		new BlacklistEntry2().notifyChanged();
		return true;
	}

	/** The devices of the account that the server has a backup of. */
	public static ArrayList<MigrationPackage.RestoreDevice> getServerDevices() throws Protocol.APIException {
		return Protocol.send(new MigrationPackage()).devices;
	}

	/**
	 * Takes the rules and settings of the device's backup on the server: the rules are added to
	 * the rule list, the settings replace the current ones.
	 */
	public static boolean restoreFromServer(String deviceId) throws Protocol.APIException {
		JSONObject data = Protocol.send(new MigrationPackage(deviceId)).data;
		if (data == null) return false;
		BlacklistEntry2 prototype = new BlacklistEntry2();
		SQLiteDatabase db = TableRecord.getHelper() == null ? null : TableRecord.getHelper().getWritableDatabase();
		if (db == null) return false;
		// A rule that is already here (the same key) is not added again.
		Set<String> present = new HashSet<>();
		Cursor cursor = prototype.queryAll();
		if (cursor == null) return false;
		String[] columns = cursor.getColumnNames();
		while (cursor.moveToNext()) present.add(new BlacklistEntry2().fromCursor(cursor).key());
		cursor.close();
		JSONArray rules = data.optJSONArray("rules");
		for (int i = 0; rules != null && i < rules.length(); i++) {
			JSONObject rule = rules.optJSONObject(i);
			if (rule == null) continue;
			ContentValues values = new ContentValues();
			for (Iterator<String> keys = rule.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (key.equals(BlacklistEntry2.ID)) continue;
				Object value = rule.opt(key);
				if (value == null || value == JSONObject.NULL) values.putNull(key);
				else if (value instanceof Number) values.put(key, ((Number) value).longValue());
				else values.put(key, value.toString());
			}
			if (present.add(keyOf(values, columns))) db.insert(prototype.getTableName(), null, values);
		}
		JSONObject settings = data.optJSONObject("settings");
		if (settings != null) {
			for (Preferences.Option option : Preferences.Option.values()) {
				if (settings.has(option.getKey())) option.set(settings.optString(option.getKey()));
			}
			DnD.takeSettings(settings);
		}
		prototype.notifyChanged();
		return true;
	}

	/** The key of the rule that the values would store, read back as the table's columns give it. */
	private static String keyOf(ContentValues values, String[] columns) {
		MatrixCursor row = new MatrixCursor(columns, 1);
		Object[] cells = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) cells[i] = columns[i].equals(BlacklistEntry2.ID) ? 0 : values.get(columns[i]);
		row.addRow(cells);
		row.moveToFirst();
		String key = new BlacklistEntry2().fromCursor(row).key();
		row.close();
		return key;
	}

	private static void copy(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
	}
}
