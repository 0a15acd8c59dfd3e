/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.QueryProductDetailsResult: the
 * products a product query found.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
	private final List<ProductDetails> productDetailsList;

	QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
		this.productDetailsList = productDetailsList;
	}

	public List<ProductDetails> getProductDetailsList() {
		return productDetailsList;
	}
}
