/*
 * Connects to billing through BillingHelper, queries product details for a SKU list chosen by
 * purchase type, then loads owned purchases and processes at most one per load. init must run
 * first and only its first call counts: it creates the helper with this object as listener and
 * fills selectedSkus. Control runs onBillingClientReady → queryProducts → onProductDetailsResult →
 * queryPurchases → onPurchasesLoaded, which consumes, acknowledges or hands a purchase to
 * handlePurchase; the consume and acknowledge callbacks also end in handlePurchase. handlePurchase
 * starts a background job that saves and uploads the purchase, and billing failures become
 * messages posted through postError.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.purchase;

import com.seltavio.cca.core.api.Protocol;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.core.data.table.PurchaseRecord;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BaseViewModel;
import unnamed.BillingHelper;
import unnamed.ProgressDialogHelper;
import unnamed.LogHelper;
import unnamed.PurchaseUploader;
import unnamed.Skus;
import com.seltavio.cca.core.observer.NotificationManager;
import androidx.lifecycle.MutableLiveData;

/**
 * Loads product details and owned purchases through BillingHelper, posts the owned state and
 * hands purchases to a background upload.
 */
public class PurchaseViewModel extends BaseViewModel implements NotificationManager.EventListener, BillingHelper.Listener {

	// Converts a price in micros to whole currency units
	public static double microsToUnits(long micros) {
		// For example 4990000 micros gives 4.99.
		return ((double) micros) / 1000000.0;
	}

	/**
	 * Null until init runs; dispose, consumePurchase and launchBillingFlow check for that.
	 */
	public BillingHelper billingManager;

	/**
	 * Filled by init from buildSkuList; the same list instance is posted to skuListLiveData, so
	 * observers hold this object.
	 */
	public final ArrayList<String> selectedSkus = new ArrayList<>();
	public final MutableLiveData<ArrayList<String>> skuListLiveData = new MutableLiveData<>();

	public FragmentActivity activity;
	public Fragment fragment;
	/**
	 * Product type passed to queryProductDetails; init replaces the default.
	 */
	public String billingType = "inapp";

	/**
	 * True when an owned SKU in selectedSkus belongs to the premium, alternate premium or enhanced
	 * sets.
	 */
	public final MutableLiveData<Boolean> hasSkuLiveData = new MutableLiveData<>();
	public final MutableLiveData<List<ProductDetails>> productDetailsLiveData = new MutableLiveData<>();

	public PurchaseViewModel(Application application) {
		super(application);
	}

	public void buyProduct(ProductDetails sku) {
		launchBillingFlow(sku);
	}

	/**
	 * Does nothing once the host activity is finishing; results return through onPurchasesLoaded.
	 */
	public void retryConnection() {
		if (activity != null && !activity.isFinishing()) {
			billingManager.queryPurchases();
		}
	}

	public final void queryProducts() {
		System.currentTimeMillis();
		System.currentTimeMillis();
		// Queries selectedSkus as billingType only while the host activity is alive; the answer
		// goes to onProductDetailsResult.
		if (activity != null && !activity.isFinishing()) {
			billingManager.queryProductDetails(
					billingType,
					selectedSkus,
					(billingResult, skuDetailsResult) -> onProductDetailsResult(billingResult, skuDetailsResult)
			);
		}
	}

	/**
	 * The type comes from the first product id: one in INAPP_SKUS gives "inapp", anything else
	 * "subs". The job is bound to the fragment if set, else the activity, and neither set means
	 * nothing starts; exceptions while building it are only logged.
	 */
	public final void handlePurchase(Purchase purchase) {
		try {
			String billingType = (Skus.INAPP_SKUS.contains(purchase.getProducts().get(0)) ? "inapp" : "subs");
			PurchaseWrapper purchaseWrapper = new PurchaseWrapper(billingType, purchase.getOriginalJson(), purchase.getSignature());
			BackgroundJob job = new BackgroundJob() {
				@Override
				public void run(BackgroundWorker worker, Intent intent, PurchaseWrapper data) {
					// Null data fails with a 500 APIException; otherwise the purchase is saved and
					// queued, and finish is called only when upload returns true, with API errors
					// passed through and any other throwable turned into a generic 500.
					if (data == null) {
						worker.fail(intent, new Protocol.APIException("Purchase info is not available", 500));
					} else {
						LogHelper.logDebug(this, "Purchase tracking: " + data.getSku());
						PurchaseRecord.save(data);
						PurchaseUploader.add(data);
						try {
							if (PurchaseUploader.upload())
								worker.finish(intent, data);
						} catch (Protocol.APIException ex) {
							worker.fail(intent, ex);
						} catch (Throwable t) {
							worker.fail(intent, new Protocol.APIException("Unable to complete request", 500));
						}
					}
				}
			};
			if (fragment != null)
				BackgroundWorker.start("purchase", fragment, job, purchaseWrapper);
			else if (activity != null)
				BackgroundWorker.start("purchase", activity, job, purchaseWrapper);
		} catch (Exception e) {
			LogHelper.logDebug(this, "Purchase error! Item: " + purchase.getProducts().get(0));
		}
	}

	/**
	 * Success needs an OK code and a non-empty list; otherwise being offline forces code 2, the
	 * no-network message, whatever billing returned. The progress dialog is hidden on both paths.
	 */
	public final void onProductDetailsResult(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
		List<ProductDetails> skuDetailsList = productDetailsResult.getProductDetailsList();
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty()) {
			updateOwnedPurchases();
			billingManager.queryPurchases();
		} else
			reportBillingError(!AppContext.isOnline() ? 2 : billingResult.getResponseCode());
		ProgressDialogHelper.hide();
	}

	/**
	 * The null check makes this one-time, so later calls with another purchase type, fragment or
	 * billing type are ignored.
	 */
	public void init(String purchaseType, Fragment fragment, String billingType) {
		if (billingManager != null)
			return;
		this.billingType = billingType;
		this.fragment = fragment;
		activity = fragment.getActivity();
		billingManager = new BillingHelper(Preferences.getBillingKey(), this);
		selectedSkus.clear();
		selectedSkus.addAll(buildSkuList(purchaseType));
		skuListLiveData.postValue(selectedSkus);
		NotificationManager.register(this, EnumSet.of(NotificationManager.Event.ACTIVITY_RESULT_RECEIVED));
	}

	public final void reportBillingError(int responseCode) {
		Throwable e = new Throwable(billingErrorMessage(responseCode));
		postError(e);
	}

	/**
	 * Walks selectedSkus in order and keeps the last owned SKU from the premium, alternate premium
	 * or enhanced sets; for example with [p1, e1] and only e1 owned, e1 is kept and true is
	 * posted. With no match false is posted.
	 */
	public void updateOwnedPurchases() {
		List<ProductDetails> skuDetailsList = billingManager.inventory.getProductDetails();
		final ArrayList<String> skuList = selectedSkus;
		int length = skuList.size();
		String containSkuDetail = "";
		for (int i = 0; i < length; ++i) {
			String sd = skuList.get(i);
			if (billingManager.inventory.hasPurchase(sd)) {
				LogHelper.logDebug(this, "Found purchase: " + sd);
				if (Skus.PREMIUM_SKUS.contains(sd) || Skus.PREMIUM_ALT_SKUS.contains(sd) || Skus.ENHANCED_SKUS.contains(sd))
					containSkuDetail = sd;
			}
		}
		hasSkuLiveData.postValue(!TextUtils.isEmpty(containSkuDetail));
		productDetailsLiveData.postValue(skuDetailsList);
	}

	@Override
	public void onBillingError(int responseCode) {
		ProgressDialogHelper.hide();
		reportBillingError(responseCode);
	}

	@Override
	public void onConsumeFinished(Purchase purchase, int responseCode) {
		String productId = purchase.getProducts().get(0);
		ProgressDialogHelper.hide();
		if (responseCode == BillingClient.BillingResponseCode.OK)
			handlePurchase(purchase);
		else
			reportBillingError(responseCode);
	}

	@Override
	public void onBillingClientReady() {
		queryProducts();
	}

	@Override
	public void onEvent(NotificationManager.Event eventType, Class<?> subscriberClass, Object data) {
		Objects.toString(eventType);
	}

	@Override
	public void onPurchasesLoaded(List<Purchase> purchaseHistoryRecords) {
		updateOwnedPurchases();
		if (purchaseHistoryRecords.size() > 0) {
			activity.runOnUiThread(ProgressDialogHelper::show);
			for (Purchase purchase : purchaseHistoryRecords) {
				if (Skus.INAPP_SKUS.contains(purchase.getProducts().get(0))) {
					billingManager.consume(purchase);
					return;
				} else if (!purchase.isAcknowledged()) {
					billingManager.acknowledge(purchase);
					return;
				}
				activity.runOnUiThread(ProgressDialogHelper::hide);
				String sku = purchase.getProducts().get(0);
				// Premium, alternate premium and pro lifetime SKUs are skipped when premium
				// service is on and trial is off; enhanced SKUs when enhanced caller ID is on;
				// no-ads when ads are not allowed.
				if ((Skus.PREMIUM_SKUS.contains(sku) && Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) ||
						(Skus.PREMIUM_ALT_SKUS.contains(sku) && Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) ||
						(Skus.ENHANCED_SKUS.contains(sku) && Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean()) ||
						("callcontrol.all.managed.pro_lifetime".equals(sku) && Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) ||
						("callcontrol.all.managed.no_ads".equals(sku) && !Preferences.Option.INTERNAL_IS_ADS_ALLOWED.getBoolean()))
					continue; // this sku is not required
				handlePurchase(purchase);
				return;
			}
		}
	}

	@Override
	public void onAcknowledgeFinished(com.android.billingclient.api.Purchase purchase, int responseCode) {
		String productId = purchase.getProducts().get(0);
		ProgressDialogHelper.hide();
		if (responseCode == BillingClient.BillingResponseCode.OK)
			handlePurchase(purchase);
		else
			reportBillingError(responseCode);
	}

	@Override
	public void dispose() {
		if (billingManager != null) {
			billingManager.destroy();
		}
		super.dispose();
	}

	/**
	 * Only drops the SKU from the helper's local inventory; no billing call is made.
	 */
	public void consumePurchase(PurchaseWrapper data) {
		if (billingManager != null) {
			billingManager.inventory.removePurchase(data.getSku());
		}
	}

	/**
	 * Codes follow BillingResponseCode: 0 is OK, used here for an empty product list, hence the
	 * no-SKUs text; 1 user canceled, 2 service unavailable shown as no network, 3 billing
	 * unavailable, 8 item not owned, anything else the default text.
	 */
	public final String billingErrorMessage(int responseCode) {
		String message;
		Context c = AppContext.getContext();
		switch (responseCode) {
			case 2:
				message = c.getString(R.string.error_no_network);
				break;
			case 0:
				message = c.getString(R.string.error_no_skus);
				break;
			case 3:
				message = c.getString(R.string.error_billing_unavailable_new);
				break;
			case 1:
				message = c.getString(R.string.error_billing_user_canceled);
				break;
			case 8:
				message = c.getString(R.string.error_billing_item_not_owned);
				break;
			default:
				message = c.getString(R.string.error_billing_default);
				break;
		}
		if (TextUtils.isEmpty(message)) {
		}
		return message;
	}

	/**
	 * Upsell feature names get the subscription set plus common SKUs, LOOKUP_NO_CREDITS gets
	 * in-app plus common, and null or any other name gets every set; the subscription set is
	 * ENHANCED when isPremiumOnly is true, else PREMIUM.
	 */
	public final ArrayList<String> buildSkuList(String features) {
		final ArrayList<String> skuList = new ArrayList<>();
		if (features != null) {
			if ("ALLOWED_LIST_FULL".equals(features) || "BLOCKED_LIST_FULL".equals(features) || "RECENT_CALLS_BANNER".equals(features) || "PROMO_COMMUNITY_BLACK_LIST".equals(features) || "PROMO_ENHANCED_CALLER_ID".equals(features) || "COMMUNITY_BLACKLIST".equals(features)
					|| "CCH_COMMUNITY_BLACKLIST".equals(features) || "ENHANCED_CALLER_ID".equals(features)) {
				skuList.addAll(isPremiumOnly() ? Skus.ENHANCED_SKUS : Skus.PREMIUM_SKUS);
				skuList.addAll(Skus.COMMON_SKUS);
				return skuList;
			} else if ("LOOKUP_NO_CREDITS".equals(features)) {
				skuList.addAll(Skus.INAPP_SKUS);
				skuList.addAll(Skus.COMMON_SKUS);
				return skuList;
			}
		}
		skuList.addAll(isPremiumOnly() ? Skus.ENHANCED_SKUS : Skus.PREMIUM_SKUS);
		skuList.addAll(Skus.INAPP_SKUS);
		skuList.addAll(Skus.EXTRA_SKUS);
		skuList.addAll(Skus.COMMON_SKUS);
		skuList.addAll(Skus.PREMIUM_ALT_SKUS);
		return skuList;
	}

	/**
	 * Does nothing when init has not run or the helper reports a negative connection state.
	 */
	public void launchBillingFlow(ProductDetails skuDetails) {
		if (billingManager != null && billingManager.getConnectionState() > -1) {
			billingManager.launchPurchaseFlow(activity, skuDetails);
		}
	}

	/**
	 * True only with premium service on, trial off and enhanced caller ID off.
	 */
	public final boolean isPremiumOnly() {
		return Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Preferences.Option.IS_TRIAL_ENABLED.getBoolean() && !Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean();
	}
}
