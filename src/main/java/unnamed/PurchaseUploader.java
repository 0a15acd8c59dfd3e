package unnamed;

import android.database.Cursor;

import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.PurchaseRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers store purchases to the server. The queue is the purchase table: a purchase added here
 * waits (PENDING) until the server has taken it (SENT), so a purchase whose upload failed goes with
 * the next upload.
 */
public class PurchaseUploader {

	/**
	 * Queues the purchase for the next upload, also one that was sent before (the server is told
	 * about it again).
	 */
	public static synchronized void add(PurchaseWrapper purchase) {
		PurchaseRecord record = PurchaseRecord.save(purchase);
		if (record != null && record.status != PurchaseRecord.Status.PENDING) {
			record.status = PurchaseRecord.Status.PENDING;
			record.save();
		}
	}

	/**
	 * Sends every queued purchase, oldest first. True when none is left waiting; false when the
	 * purchase table cannot be read. A refusal of the server stops the upload and is thrown; the
	 * refused purchase and those after it stay queued.
	 */
	public static synchronized boolean upload() throws Protocol.APIException {
		Cursor cursor = new PurchaseRecord().queryByStatus(PurchaseRecord.Status.PENDING);
		if (cursor == null)
			return false;
		try {
			while (cursor.moveToNext()) {
				PurchaseRecord record = new PurchaseRecord().fromCursor(cursor);
				PurchaseRequest request = Protocol.send(new PurchaseRequest(record));
				record.status = PurchaseRecord.Status.SENT;
				record.save();
				if (request.credits >= 0)
					Preferences.Option.INTERNAL_LOOKUPS_LEFT.set(request.credits);
			}
		} finally {
			cursor.close();
		}
		return true;
	}

	/** The "purchase" command: one purchase with the store's proof of it. */
	private static class PurchaseRequest implements ServerRequest {
		private final PurchaseRecord record;
		/** The lookup credits the server counts after this purchase; -1 when it tells none. */
		int credits = -1;

		PurchaseRequest(PurchaseRecord record) {
			this.record = record;
		}

		@Override
		public String getCommand() {
			return "purchase";
		}

		@Override
		public JSONObject buildRequest() {
			JSONObject body = new JSONObject();
			try {
				body.put("token", record.token);
				body.put("sku", record.sku);
				body.put("type", record.itemType);
				body.put("order_id", record.transactionId);
				body.put("purchase_time", record.purchaseTime);
				body.put("original_json", record.originalJson);
				body.put("signature", record.signature);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return body;
		}

		@Override
		public void parseResponse(String response) {
			try {
				JSONObject answer = new JSONObject(response);
				if (answer.has("credits"))
					credits = answer.getInt("credits");
			} catch (JSONException e) {
				LogHelper.logWarning(this, "Unreadable purchase answer: " + e.getMessage());
			}
		}
	}
}
