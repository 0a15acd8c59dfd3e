package com.seltavio.cca.core.data.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.seltavio.cca.billing.PurchaseWrapper;

import unnamed.TableRecord;

/**
 * A store purchase the app has seen, kept with the store's JSON and signature so that it can be
 * sent to the server, and with whether the server has it (status). One row per purchase token.
 */
public class PurchaseRecord extends TableRecord<PurchaseRecord> {

	public enum Status {
		/** Not yet delivered to the server. */
		PENDING,
		/** The server has it. */
		SENT
	}

	public static final String TABLE = toIdentifier("purchases");
	public static final String ID = "_id";
	public static final String TOKEN = toIdentifier("token");
	public static final String SKU = toIdentifier("sku");
	public static final String ITEM_TYPE = toIdentifier("item_type");
	public static final String TRANSACTION_ID = toIdentifier("transaction_id");
	public static final String PURCHASE_TIME = toIdentifier("purchase_time");
	public static final String ORIGINAL_JSON = toIdentifier("original_json");
	public static final String SIGNATURE = toIdentifier("signature");
	public static final String STATUS = toIdentifier("status");

	public long id;
	public String token;
	public String sku;
	public String itemType;
	public String transactionId;
	public long purchaseTime;
	public String originalJson;
	public String signature;
	public Status status = Status.PENDING;

	/**
	 * Records the purchase. A purchase recorded before (same token) keeps its row and its status.
	 * Returns the stored record, or null when the database refuses it.
	 */
	public static PurchaseRecord save(PurchaseWrapper purchase) {
		PurchaseRecord record = new PurchaseRecord().loadByToken(purchase.getToken());
		if (record == null) {
			record = new PurchaseRecord();
			record.token = purchase.getToken();
		}
		record.sku = purchase.getSku();
		record.itemType = purchase.getItemType();
		record.transactionId = purchase.getOrderId();
		record.purchaseTime = purchase.getPurchaseTime();
		record.originalJson = purchase.getOriginalJson();
		record.signature = purchase.getSignature();
		return record.save() ? record : null;
	}

	/** The recorded purchase with this token; null when there is none. */
	public PurchaseRecord loadByToken(String token) {
		Cursor cursor = querySelection(TOKEN + " = ?", new String[]{token == null ? "" : token});
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? fromCursor(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/** The purchases in the given state, oldest first. */
	public Cursor queryByStatus(Status status) {
		return query(null, STATUS + " = ?", new String[]{String.valueOf(status.ordinal())}, null, PURCHASE_TIME + ", " + ID, null);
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
				+ TOKEN + " TEXT NOT NULL UNIQUE, "
				+ SKU + " TEXT NOT NULL, "
				+ ITEM_TYPE + " TEXT NULL, "
				+ TRANSACTION_ID + " TEXT NULL, "
				+ PURCHASE_TIME + " INTEGER NOT NULL DEFAULT(0), "
				+ ORIGINAL_JSON + " TEXT NOT NULL, "
				+ SIGNATURE + " TEXT NULL, "
				+ STATUS + " INTEGER NOT NULL DEFAULT(0))"};
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(TOKEN, token);
		cv.put(SKU, sku);
		cv.put(ITEM_TYPE, itemType);
		cv.put(TRANSACTION_ID, transactionId);
		cv.put(PURCHASE_TIME, purchaseTime);
		cv.put(ORIGINAL_JSON, originalJson);
		cv.put(SIGNATURE, signature);
		cv.put(STATUS, status.ordinal());
		return cv;
	}

	@Override
	public PurchaseRecord fromCursor(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		isNew = id <= 0;
		token = cursor.getString(cursor.getColumnIndexOrThrow(TOKEN));
		sku = cursor.getString(cursor.getColumnIndexOrThrow(SKU));
		itemType = cursor.getString(cursor.getColumnIndexOrThrow(ITEM_TYPE));
		transactionId = cursor.getString(cursor.getColumnIndexOrThrow(TRANSACTION_ID));
		purchaseTime = cursor.getLong(cursor.getColumnIndexOrThrow(PURCHASE_TIME));
		originalJson = cursor.getString(cursor.getColumnIndexOrThrow(ORIGINAL_JSON));
		signature = cursor.getString(cursor.getColumnIndexOrThrow(SIGNATURE));
		status = Status.values()[cursor.getInt(cursor.getColumnIndexOrThrow(STATUS))];
		return this;
	}
}
