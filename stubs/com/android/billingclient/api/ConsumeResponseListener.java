/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.ConsumeResponseListener.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult result, String purchaseToken);
}
