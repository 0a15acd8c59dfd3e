package unnamed;

import com.android.billingclient.api.ProductDetails;
import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.core.util.billing.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What BillingHelper learnt from the store: the products it sells (by SKU) and the purchases the
 * user owns (by SKU).
 */
public class Inventory {
	private final Map<String, ProductDetails> productDetails = new LinkedHashMap<>();
	private final Map<String, PurchaseWrapper> purchases = new LinkedHashMap<>();

	public synchronized void addProductDetails(ProductDetails details) {
		productDetails.put(details.getProductId(), details);
	}

	public synchronized void addPurchase(PurchaseWrapper purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public synchronized boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public synchronized PurchaseWrapper getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** Forgets an owned purchase, e.g. once it is consumed. */
	public synchronized void removePurchase(String sku) {
		purchases.remove(sku);
	}

	public synchronized List<PurchaseWrapper> getAllPurchases() {
		return new ArrayList<>(purchases.values());
	}

	public synchronized ProductDetails getDetails(String sku) {
		return productDetails.get(sku);
	}

	/** The product as the older store screen lists it; null when the store does not sell it. */
	public synchronized SkuDetails getSkuDetails(String sku) {
		ProductDetails details = productDetails.get(sku);
		return details == null ? null : new SkuDetails(details);
	}

	public synchronized List<ProductDetails> getProductDetails() {
		return new ArrayList<>(productDetails.values());
	}
}
