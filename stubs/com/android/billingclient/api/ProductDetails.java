/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.ProductDetails: a product of the
 * store with its prices (the stand-in store has no products).
 */
package com.android.billingclient.api;

import java.util.List;

public abstract class ProductDetails {
	public abstract String getProductId();

	public abstract String getProductType();

	public abstract String getTitle();

	public abstract String getDescription();

	/** The price of a one-time product; null for a subscription. */
	public abstract OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails();

	/** The offers of a subscription; null for a one-time product. */
	public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

	public abstract static class OneTimePurchaseOfferDetails {
		public abstract String getFormattedPrice();
	}

	public abstract static class SubscriptionOfferDetails {
		public abstract PricingPhases getPricingPhases();
	}

	public abstract static class PricingPhases {
		public abstract List<PricingPhase> getPricingPhaseList();
	}

	public abstract static class PricingPhase {
		public abstract String getFormattedPrice();
	}
}
