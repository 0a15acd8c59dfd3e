/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.BillingClientStateListener.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult result);

	void onBillingServiceDisconnected();
}
