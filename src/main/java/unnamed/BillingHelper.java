package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.seltavio.cca.billing.PurchaseWrapper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's link to the store, over the Play Billing Library: connects, loads the products and the
 * purchases the user owns into {@link #inventory}, runs the purchase flow and consumes or
 * acknowledges purchases. A purchase counts only when the store's signature of it checks out with
 * the app's billing key; without a key no purchase counts.
 *
 * It serves two kinds of callers: a {@link Listener} given to the constructor gets every result
 * (the purchase screens and PurchaseManager), and the older store screen passes a listener to each
 * call and marks the end of each call with {@link #endAsyncOperation()}.
 */
public class BillingHelper implements PurchasesUpdatedListener {

	/** Results for the purchase screens; they arrive on the main thread. */
	public interface Listener {
		void onBillingClientReady();

		/** The user's verified purchases: after queryPurchases, or when a purchase flow ends. */
		void onPurchasesLoaded(List<Purchase> purchases);

		void onConsumeFinished(Purchase purchase, int responseCode);

		void onAcknowledgeFinished(Purchase purchase, int responseCode);

		void onBillingError(int responseCode);
	}

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onInventoryQueried(BillingResult result, Inventory inventory);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, PurchaseWrapper purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(List<PurchaseWrapper> purchases, List<BillingResult> results);
	}

	/** Response code of a purchase whose signature does not check out. */
	public static final int VERIFICATION_FAILED = -1003;

	public final Inventory inventory = new Inventory();

	private final BillingClient billingClient;
	private final String billingKey;
	private Listener listener;
	private boolean disposed;

	private String asyncOperation;
	private PurchaseListener purchaseListener;
	private String purchasingSku;
	private String purchasingType;
	private int purchaseRequestCode;

	/**
	 * Connects at once; the listener then gets onBillingClientReady or onBillingError.
	 */
	public BillingHelper(String billingKey, Listener listener) {
		this(AppContext.getContext(), billingKey);
		this.listener = listener;
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
				if (disposed)
					return;
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
					BillingHelper.this.listener.onBillingClientReady();
				else
					BillingHelper.this.listener.onBillingError(result.getResponseCode());
			}

			@Override
			public void onBillingServiceDisconnected() {
				if (!disposed)
					BillingHelper.this.listener.onBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
			}
		});
	}

	/**
	 * For the older store screen: nothing happens until {@link #startSetup(SetupListener)}.
	 */
	public BillingHelper(Context context, String billingKey) {
		this.billingKey = billingKey;
		billingClient = BillingClient.newBuilder(context)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();
	}

	/** The store connection's state, -1 once this helper is destroyed. */
	public int getConnectionState() {
		return disposed ? -1 : billingClient.getConnectionState();
	}

	/**
	 * Loads the details of the given products of one kind ("inapp" or "subs") into the inventory
	 * and hands the store's answer on.
	 */
	public void queryProductDetails(String productType, List<String> skus, final ProductDetailsResponseListener detailsListener) {
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		for (String sku : skus)
			products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(productType).build());
		billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
				(result, productDetailsResult) -> {
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						for (ProductDetails details : productDetailsResult.getProductDetailsList())
							inventory.addProductDetails(details);
					}
					detailsListener.onProductDetailsResponse(result, productDetailsResult);
				});
	}

	/**
	 * Loads the purchases the user owns, one-time products and subscriptions, into the inventory;
	 * the listener gets the verified ones.
	 */
	public void queryPurchases() {
		loadPurchases(new PurchasesCallback() {
			@Override
			public void onLoaded(List<Purchase> purchases) {
				if (!disposed)
					listener.onPurchasesLoaded(purchases);
			}

			@Override
			public void onFailed(com.android.billingclient.api.BillingResult result) {
				if (!disposed)
					listener.onBillingError(result.getResponseCode());
			}
		});
	}

	private interface PurchasesCallback {
		void onLoaded(List<Purchase> purchases);

		void onFailed(com.android.billingclient.api.BillingResult result);
	}

	private void loadPurchases(final PurchasesCallback callback) {
		final List<Purchase> owned = new ArrayList<>();
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				(inappResult, inappPurchases) -> {
					if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						callback.onFailed(inappResult);
						return;
					}
					owned.addAll(addVerified(BillingClient.ProductType.INAPP, inappPurchases));
					billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
							(subsResult, subsPurchases) -> {
								if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
									callback.onFailed(subsResult);
									return;
								}
								owned.addAll(addVerified(BillingClient.ProductType.SUBS, subsPurchases));
								callback.onLoaded(owned);
							});
				});
	}

	/** Adds the purchases whose signature checks out to the inventory and returns them. */
	private List<Purchase> addVerified(String itemType, List<Purchase> purchases) {
		List<Purchase> verified = new ArrayList<>();
		if (purchases == null)
			return verified;
		for (Purchase purchase : purchases) {
			if (!verifyPurchase(billingKey, purchase.getOriginalJson(), purchase.getSignature())) {
				LogHelper.logWarning(this, "Purchase signature verification failed, purchase ignored");
				continue;
			}
			try {
				inventory.addPurchase(new PurchaseWrapper(itemType, purchase.getOriginalJson(), purchase.getSignature()));
				verified.add(purchase);
			} catch (org.json.JSONException e) {
				LogHelper.logWarning(this, "Unreadable purchase: " + e.getMessage());
			}
		}
		return verified;
	}

	/**
	 * True when the signature is the store's signature (SHA1withRSA) of the data under the given
	 * base64 public key. Without a key, data or signature nothing checks out.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			LogHelper.logWarning(BillingHelper.class, "Signature check failed: " + e.getMessage());
			return false;
		}
	}

	/** Starts the store's purchase flow for the product; a refusal goes to onBillingError. */
	public void launchPurchaseFlow(Activity activity, ProductDetails productDetails) {
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
				.build();
		com.android.billingclient.api.BillingResult result = billingClient.launchBillingFlow(activity, params);
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && listener != null)
			listener.onBillingError(result.getResponseCode());
	}

	/** The end of a purchase flow. */
	@Override
	public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
		if (disposed)
			return;
		boolean ok = result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null;
		if (purchaseListener != null) {
			PurchaseListener finished = purchaseListener;
			purchaseListener = null;
			if (!ok) {
				finished.onPurchaseFinished(new BillingResult(result.getResponseCode(), result.getDebugMessage()), null);
				return;
			}
			List<Purchase> verified = addVerified(purchasingType, purchases);
			if (verified.isEmpty()) {
				finished.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED, "Signature verification failed for " + purchasingSku), null);
				return;
			}
			finished.onPurchaseFinished(new BillingResult(BillingClient.BillingResponseCode.OK, "Success"),
					inventory.getPurchase(verified.get(0).getProducts().get(0)));
			return;
		}
		if (listener == null)
			return;
		if (!ok) {
			listener.onBillingError(result.getResponseCode());
			return;
		}
		String itemType = Skus.INAPP_SKUS.contains(purchases.isEmpty() ? "" : purchases.get(0).getProducts().get(0))
				? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
		listener.onPurchasesLoaded(addVerified(itemType, purchases));
	}

	/** Consumes a credit pack so that it can be bought again. */
	public void consume(final Purchase purchase) {
		billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
				(result, token) -> {
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
						inventory.removePurchase(purchase.getProducts().get(0));
					if (!disposed)
						listener.onConsumeFinished(purchase, result.getResponseCode());
				});
	}

	/** Confirms a subscription or one-time purchase to the store, which refunds unconfirmed ones. */
	public void acknowledge(final Purchase purchase) {
		billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
				result -> {
					if (!disposed)
						listener.onAcknowledgeFinished(purchase, result.getResponseCode());
				});
	}

	/** Ends the store connection; no result is handed on after this. */
	public void destroy() {
		disposed = true;
		purchaseListener = null;
		billingClient.endConnection();
	}

	// ---- the older store screen ----

	public void startSetup(final SetupListener setupListener) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
				if (!disposed)
					setupListener.onSetupFinished(new BillingResult(result.getResponseCode(), result.getDebugMessage()));
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	private void flagStartAsync(String operation) {
		if (asyncOperation != null)
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		asyncOperation = operation;
	}

	/** Marks the end of the running call, so that the next one may start. */
	public void endAsyncOperation() {
		asyncOperation = null;
	}

	/**
	 * Loads the owned purchases and, when asked, the details of the given products (of both kinds)
	 * into the inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final InventoryListener inventoryListener) {
		flagStartAsync("refresh inventory");
		loadPurchases(new PurchasesCallback() {
			@Override
			public void onLoaded(List<Purchase> purchases) {
				if (disposed)
					return;
				if (!querySkuDetails) {
					inventoryListener.onInventoryQueried(new BillingResult(BillingClient.BillingResponseCode.OK, "Inventory refresh successful."), inventory);
					return;
				}
				queryProductDetails(BillingClient.ProductType.INAPP, skus, (inappResult, inappDetails) -> {
					if (disposed)
						return;
					if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						inventoryListener.onInventoryQueried(new BillingResult(inappResult.getResponseCode(), inappResult.getDebugMessage()), inventory);
						return;
					}
					queryProductDetails(BillingClient.ProductType.SUBS, skus, (subsResult, subsDetails) -> {
						if (!disposed)
							inventoryListener.onInventoryQueried(new BillingResult(subsResult.getResponseCode(), subsResult.getDebugMessage()), inventory);
					});
				});
			}

			@Override
			public void onFailed(com.android.billingclient.api.BillingResult result) {
				if (!disposed)
					inventoryListener.onInventoryQueried(new BillingResult(result.getResponseCode(), result.getDebugMessage()), inventory);
			}
		});
	}

	/**
	 * Starts the purchase flow for a product the inventory knows; the result goes to the given
	 * listener. The payload is not passed on: the Billing Library takes none.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			PurchaseListener flowListener, String payload) {
		flagStartAsync("launchPurchaseFlow");
		ProductDetails details = inventory.getDetails(sku);
		if (details == null) {
			flowListener.onPurchaseFinished(new BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + sku), null);
			return;
		}
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
				.build();
		purchaseListener = flowListener;
		purchasingSku = sku;
		purchasingType = itemType;
		purchaseRequestCode = requestCode;
		com.android.billingclient.api.BillingResult result = billingClient.launchBillingFlow(activity, params);
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			purchaseListener = null;
			flowListener.onPurchaseFinished(new BillingResult(result.getResponseCode(), result.getDebugMessage()), null);
		}
	}

	/**
	 * True when the activity result belongs to the running purchase flow; the flow's outcome then
	 * arrives from the store itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return purchaseListener != null && requestCode == purchaseRequestCode;
	}

	/** Consumes the purchases one after the other and reports all results at the end. */
	public void consume(List<PurchaseWrapper> purchases, ConsumeListener consumeListener) {
		flagStartAsync("consume");
		consumeNext(new ArrayList<>(purchases), 0, new ArrayList<BillingResult>(), consumeListener);
	}

	private void consumeNext(final List<PurchaseWrapper> purchases, final int index, final List<BillingResult> results,
			final ConsumeListener consumeListener) {
		if (index >= purchases.size()) {
			if (!disposed)
				consumeListener.onConsumeFinished(purchases, results);
			return;
		}
		final PurchaseWrapper purchase = purchases.get(index);
		if (TextUtils.isEmpty(purchase.getToken())) {
			results.add(new BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "PurchaseInfo is missing token for sku: " + purchase.getSku()));
			consumeNext(purchases, index + 1, results, consumeListener);
			return;
		}
		billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build(),
				(result, token) -> {
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						inventory.removePurchase(purchase.getSku());
						results.add(new BillingResult(result.getResponseCode(), "Successful consume of sku " + purchase.getSku()));
					} else {
						results.add(new BillingResult(result.getResponseCode(), "Error consuming sku " + purchase.getSku()));
					}
					consumeNext(purchases, index + 1, results, consumeListener);
				});
	}
}
