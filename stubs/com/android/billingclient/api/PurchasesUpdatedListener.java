/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.PurchasesUpdatedListener.
 */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult result, java.util.List<Purchase> purchases);
}
