/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.Purchase: a purchase as the store
 * reports it, read from the store's JSON (the stand-in store reports none).
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject parsedJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.parsedJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		String orderId = parsedJson.optString("orderId");
		return orderId.isEmpty() ? null : orderId;
	}

	public List<String> getProducts() {
		List<String> products = new ArrayList<>();
		JSONArray ids = parsedJson.optJSONArray("productIds");
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++)
				products.add(ids.optString(i));
		} else if (parsedJson.has("productId")) {
			products.add(parsedJson.optString("productId"));
		}
		return products;
	}

	public long getPurchaseTime() {
		return parsedJson.optLong("purchaseTime");
	}

	public String getPurchaseToken() {
		return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
	}

	public boolean isAcknowledged() {
		return parsedJson.optBoolean("acknowledged", true);
	}
}
