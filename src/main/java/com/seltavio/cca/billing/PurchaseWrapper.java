package com.seltavio.cca.billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reported it: its kind ("inapp" or "subs"), the store's JSON and the
 * store's signature of that JSON. It is what the app records and sends to the server.
 */
public class PurchaseWrapper {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String orderId;
	private final String token;
	private final long purchaseTime;

	public PurchaseWrapper(String itemType, String originalJson, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		JSONObject json = new JSONObject(originalJson);
		JSONArray productIds = json.optJSONArray("productIds");
		sku = productIds != null && productIds.length() > 0 ? productIds.optString(0) : json.optString("productId");
		orderId = json.optString("orderId");
		token = json.optString("token", json.optString("purchaseToken"));
		purchaseTime = json.optLong("purchaseTime");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
