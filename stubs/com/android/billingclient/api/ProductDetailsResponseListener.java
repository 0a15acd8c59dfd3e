/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.ProductDetailsResponseListener.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}
