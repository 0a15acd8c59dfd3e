package com.seltavio.cca.core.util.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * A product of the store as the older store screen lists it: id, kind, title, description and the
 * formatted price (a subscription shows the price of its first offer's first phase).
 */
public class SkuDetails {
	private final String sku;
	private final String type;
	private String title;
	private final String description;
	private final String price;

	public SkuDetails(ProductDetails details) {
		sku = details.getProductId();
		type = details.getProductType();
		title = details.getTitle();
		description = details.getDescription();
		price = formatPrice(details);
	}

	private static String formatPrice(ProductDetails details) {
		if (details.getOneTimePurchaseOfferDetails() != null)
			return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
		List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
		if (offers == null || offers.isEmpty())
			return "";
		List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
		return phases.isEmpty() ? "" : phases.get(0).getFormattedPrice();
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
