/*
 * Stand-in for the Play Billing Library's com.android.billingclient.api.BillingClient, the app's link to
 * the store. There is no store here (the real library would need Play services): the stand-in store
 * connects, knows no products and no purchases, so the user stays unpaid. Results reach the listeners
 * on the main thread, as with the library.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class BillingClient {

	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;

		private BillingResponseCode() {
		}
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";

		private ProductType() {
		}
	}

	public static final class ConnectionState {
		public static final int DISCONNECTED = 0;
		public static final int CONNECTING = 1;
		public static final int CONNECTED = 2;
		public static final int CLOSED = 3;

		private ConnectionState() {
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int connectionState = ConnectionState.DISCONNECTED;

	private BillingClient() {
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public int getConnectionState() {
		return connectionState;
	}

	public boolean isReady() {
		return connectionState == ConnectionState.CONNECTED;
	}

	public void startConnection(final BillingClientStateListener listener) {
		if (connectionState == ConnectionState.CLOSED) {
			mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client is already closed")));
			return;
		}
		connectionState = ConnectionState.CONNECTING;
		mainHandler.post(() -> {
			if (connectionState != ConnectionState.CONNECTING)
				return;
			connectionState = ConnectionState.CONNECTED;
			listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
		});
	}

	public void endConnection() {
		connectionState = ConnectionState.CLOSED;
	}

	/** The store has no products: the answer is OK with every asked product unfetched. */
	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
		final BillingResult result = isReady() ? result(BillingResponseCode.OK, "")
				: result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
		mainHandler.post(() -> listener.onProductDetailsResponse(result,
				new QueryProductDetailsResult(Collections.<ProductDetails>emptyList())));
	}

	/** The store knows no purchases of this user. */
	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
		final BillingResult result = isReady() ? result(BillingResponseCode.OK, "")
				: result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
		mainHandler.post(() -> listener.onQueryPurchasesResponse(result, Collections.<Purchase>emptyList()));
	}

	/** No product can be bought from the stand-in store. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!isReady())
			return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
		return result(BillingResponseCode.ITEM_UNAVAILABLE, "The item is not sold by this store");
	}

	/** Nothing is owned, so nothing can be consumed. */
	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		final BillingResult result = isReady() ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")
				: result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
		mainHandler.post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
	}

	/** Nothing is owned, so nothing can be acknowledged. */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		final BillingResult result = isReady() ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")
				: result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
		mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
	}

	private static BillingResult result(int code, String message) {
		return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		/** Purchases are only made through launchBillingFlow, which the stand-in store refuses at once. */
		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public BillingClient build() {
			if (listener == null)
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			return new BillingClient();
		}
	}
}
