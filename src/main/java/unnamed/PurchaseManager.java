package unnamed;

import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.PurchaseRecord;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the paid state in line with what the user owns on the store: premium, enhanced caller ID
 * and the ads. Premium lasts while a premium product is owned or a trial runs; buying premium ends
 * the trial. Every owned purchase is recorded and sent to the server. The store answers through
 * BillingHelper, so only purchases with a valid store signature count.
 */
public class PurchaseManager implements BillingHelper.Listener {

	private BillingHelper billingHelper;
	/** Whether RESTORE_PURCHASE_COMPLETE is posted when done. */
	private boolean notifyWhenDone;
	/** Acknowledgements still running; the store connection is kept until they end. */
	private int pendingAcknowledgements;

	/**
	 * Restores the user's purchases after setup: the state is brought in line with the store and
	 * RESTORE_PURCHASE_COMPLETE is posted when done, also when the store could not be asked.
	 */
	public void release() {
		start(true);
	}

	/**
	 * Checks the purchases on the store again, e.g. on every return to the app; the state is
	 * updated without an event.
	 */
	public static void checkPurchases() {
		new PurchaseManager().start(false);
	}

	private void start(boolean notify) {
		if (billingHelper != null) {
			notifyWhenDone |= notify;
			return;
		}
		notifyWhenDone = notify;
		billingHelper = new BillingHelper(Preferences.getBillingKey(), this);
	}

	@Override
	public void onBillingClientReady() {
		billingHelper.queryPurchases();
	}

	@Override
	public void onPurchasesLoaded(List<Purchase> purchases) {
		updateState(purchases);
		List<PurchaseWrapper> owned = new ArrayList<>();
		for (Purchase purchase : purchases) {
			String sku = purchase.getProducts().get(0);
			try {
				owned.add(new PurchaseWrapper(Skus.INAPP_SKUS.contains(sku) ? "inapp" : "subs",
						purchase.getOriginalJson(), purchase.getSignature()));
			} catch (org.json.JSONException e) {
				LogHelper.logWarning(this, "Unreadable purchase of " + sku);
			}
			// The store takes back a purchase that is not acknowledged within three days. Credit
			// packs are consumed by the credits screen instead.
			if (!purchase.isAcknowledged() && !Skus.INAPP_SKUS.contains(sku) && billingHelper != null) {
				pendingAcknowledgements++;
				billingHelper.acknowledge(purchase);
			}
		}
		if (!owned.isEmpty())
			upload(owned);
		finish();
	}

	/**
	 * Premium is on while a premium product is owned (and then no trial runs) or a trial runs;
	 * enhanced caller ID while an enhanced product is owned; the no-ads product turns the ads off
	 * (premium users see none anyway, see AppContext.isAdFree).
	 */
	static void updateState(List<Purchase> purchases) {
		boolean premium = false;
		boolean enhanced = false;
		boolean adFree = false;
		for (Purchase purchase : purchases) {
			for (String sku : purchase.getProducts()) {
				if (Skus.PREMIUM_SKUS.contains(sku) || Skus.PREMIUM_ALT_SKUS.contains(sku))
					premium = true;
				if (Skus.ENHANCED_SKUS.contains(sku))
					enhanced = true;
				if (Skus.EXTRA_SKUS.contains(sku))
					adFree = true;
			}
		}
		if (premium) {
			Preferences.Option.IS_TRIAL_ENABLED.set(false);
			Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		} else if (!Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
			Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(false);
		}
		Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.set(enhanced);
		Preferences.Option.INTERNAL_IS_ADS_ALLOWED.set(!adFree);
	}

	/** Records the purchases and sends those the server does not have yet. */
	private void upload(final List<PurchaseWrapper> purchases) {
		BackgroundWorker.start("purchase_upload", this, new BackgroundJob() {
			@Override
			public void run(BackgroundWorker worker, Intent intent) {
				for (PurchaseWrapper purchase : purchases)
					PurchaseRecord.save(purchase);
				try {
					PurchaseUploader.upload();
					worker.finish(intent);
				} catch (Protocol.APIException e) {
					LogHelper.logWarning(this, "Purchases not delivered: " + e.getMessage());
					worker.fail(intent, e);
				}
			}
		});
	}

	@Override
	public void onAcknowledgeFinished(Purchase purchase, int responseCode) {
		if (responseCode != 0)
			LogHelper.logWarning(this, "Purchase of " + purchase.getProducts() + " not acknowledged: " + responseCode);
		pendingAcknowledgements--;
		finish();
	}

	@Override
	public void onConsumeFinished(Purchase purchase, int responseCode) {
		LogHelper.logWarning(this, "Unexpected consume result for " + purchase.getProducts() + ": " + responseCode);
	}

	/** The store could not be asked: the state stays as it is. */
	@Override
	public void onBillingError(int responseCode) {
		LogHelper.logWarning(this, "Purchases not checked, store response " + responseCode);
		pendingAcknowledgements = 0;
		finish();
	}

	private void finish() {
		if (notifyWhenDone) {
			notifyWhenDone = false;
			NotificationManager.post(NotificationManager.Event.RESTORE_PURCHASE_COMPLETE, PurchaseManager.class, null);
		}
		if (pendingAcknowledgements <= 0 && billingHelper != null) {
			billingHelper.destroy();
			billingHelper = null;
		}
	}
}
