package com.seltavio.cca.core.data.table;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import unnamed.TableRecord;

/**
 * One part of an MMS of the app's log (text, SMIL layout, image, audio, video), kept with the id
 * of its log entry.
 */
public class MessagePart extends TableRecord<MessagePart> implements Serializable {

	public static final String TABLE = toIdentifier("message_parts");
	public static final String ID = "_id";
	public static final String LOG_ID = toIdentifier("log_id");
	public static final String CONTENT_TYPE = toIdentifier("content_type");
	public static final String NAME = toIdentifier("name");
	public static final String DATA = toIdentifier("data");

	public long id;
	/** Id of the CallLogEntry the part belongs to. */
	public long logId;
	/** MIME type, such as "text/plain" or "image/jpeg". */
	public String contentType;
	public String name;
	public byte[] data;

	public boolean isText() {
		return contentType != null && contentType.startsWith("text/") && !isSmil();
	}

	public boolean isSmil() {
		return "application/smil".equals(contentType);
	}

	public boolean isImage() {
		return contentType != null && contentType.startsWith("image/");
	}

	public boolean isAudio() {
		return contentType != null && contentType.startsWith("audio/");
	}

	public boolean isVideo() {
		return contentType != null && contentType.startsWith("video/");
	}

	/** The parts of a log entry in the order they were stored. */
	public Cursor queryByLogId(long logId) {
		return query(null, LOG_ID + " = ?", new String[]{String.valueOf(logId)}, null, ID + " ASC", null);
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
				+ LOG_ID + " INTEGER NOT NULL, "
				+ CONTENT_TYPE + " TEXT NULL, "
				+ NAME + " TEXT NULL, "
				+ DATA + " BLOB NULL);"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(LOG_ID, logId);
		cv.put(CONTENT_TYPE, contentType);
		cv.put(NAME, name);
		cv.put(DATA, data);
		return cv;
	}

	@Override
	public MessagePart fromCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		logId = cursor.getLong(cursor.getColumnIndexOrThrow(LOG_ID));
		contentType = cursor.getString(cursor.getColumnIndexOrThrow(CONTENT_TYPE));
		name = cursor.getString(cursor.getColumnIndexOrThrow(NAME));
		data = cursor.getBlob(cursor.getColumnIndexOrThrow(DATA));
		return this;
	}
}
