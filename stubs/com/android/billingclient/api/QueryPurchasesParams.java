/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.QueryPurchasesParams: the kind of
 * owned purchases a purchase query asks for.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
	private final String productType;

	private QueryPurchasesParams(String productType) {
		this.productType = productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String productType;

		public Builder setProductType(String productType) {
			this.productType = productType;
			return this;
		}

		public QueryPurchasesParams build() {
			return new QueryPurchasesParams(productType);
		}
	}
}
