/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.PendingPurchasesParams: whether the
 * app takes purchases that are paid later (the stand-in store has none).
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
	private PendingPurchasesParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		public Builder enableOneTimeProducts() {
			return this;
		}

		public PendingPurchasesParams build() {
			return new PendingPurchasesParams();
		}
	}
}
