/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.PurchasesResponseListener.
 */
package com.android.billingclient.api;

public interface PurchasesResponseListener {
	void onQueryPurchasesResponse(BillingResult result, java.util.List<Purchase> purchases);
}
