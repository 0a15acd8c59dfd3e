/*
 * Shows a purchase screen whose description content and product list both depend on an origin
 * string taken from the fragment arguments or saved state. onViewCreated renders description
 * sections from a raw JSON resource and fills skuList, and onStart then sets up a billing helper
 * whose setup callback queries the inventory for that list. onInventoryQueried re-records owned
 * purchases and builds one checkbox row per offered SKU. The buy button launches a purchase flow
 * for the checked row, and each resulting purchase is saved and uploaded by a background job. When
 * the trial option is on, a redeem-code box is also active.
 */
package com.zentatix.android.everycallcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.PurchaseRecord;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.core.util.billing.SkuDetails;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.RedeemCodeEditText;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BillingHelper;
import unnamed.BillingResult;
import unnamed.DeviceInfo;
import unnamed.DialogUtils;
import unnamed.Hasher;
import unnamed.Inventory;
import unnamed.LogHelper;
import unnamed.ProgressDialogHelper;
import unnamed.PurchaseUploader;
import unnamed.RedeemTask;
import unnamed.Skus;
import androidx.core.content.ContextCompat;

public class PurchaseFragment
		extends
		BaseFragment
		implements
		DialogInterface.OnDismissListener,
		View.OnClickListener,
		NotificationManager.EventListener,
		BillingHelper.InventoryListener {

	/**
	 * Key used both in the fragment arguments and in saved state; its value chooses the JSON
	 * resource and the SKU set, and is reported as the analytics origin.
	 */
	public static final String EXTRA_ORIGIN = PurchaseFragment.class.getCanonicalName() + ".EXTRA_ORIGIN";

	/**
	 * Created in onStart and set to null in onStop, so billing callbacks test it for null because
	 * they can arrive after the fragment has stopped.
	 */
	private BillingHelper billingHelper;
	/**
	 * Single-thread executor created only when the trial option is on; it runs RedeemTask work and
	 * is shut down in onDestroy.
	 */
	private ExecutorService executor;
	/**
	 * Holds the latest redeem or no-network dialog so onDestroy can dismiss it; showDialog uses
	 * its own local dialog instead.
	 */
	private AlertDialog dialog;
	Activity activity = null;

	private LinearLayout checkboxesLayout;
	private LayoutInflater inflater;
	private ArrayList<String> skuList = new ArrayList<>();
	/**
	 * Stays true until an inventory query succeeds, so dismissing a billing error dialog shown
	 * before the products load makes onDismiss navigate back.
	 */
	boolean navigateBack = true;
	boolean purchaseInProgress = false;

	/**
	 * Set non-null in onCreateView, defaulting to "DIRECT", before populateContent and
	 * buildSkuList switch on it.
	 */
	private String origin = null;

	/**
	 * Only icon value 0 adds the message and an OK button; cancelling or dismissing the dialog
	 * clears purchaseInProgress, and dismissal also runs onDismiss.
	 */
	private void showDialog(
			int icon,
			String message) {
		AlertDialog.Builder builder = DialogUtils
				.createBuilder(activity);

		switch (icon) {
			case 0:
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, null);
				break;
		}
		AlertDialog dialog = builder.create();
		dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(
							DialogInterface di) {
						purchaseInProgress = false;
					}

				});
		dialog
				.setOnDismissListener(this);
		dialog
				.show();
	}

	/**
	 * Turns off the nav bar progress, then shows a dialog for codes that have a mapped message and
	 * a generic toast for all other codes; because a toast has no dismiss callback, unmapped codes
	 * never trigger the navigate-back path.
	 */
	@SuppressWarnings ("deprecation")
	private void showBillingError(
			BillingResult result) {

		getNavBar()
				.setProgress(false);

		if (TextUtils
				.isEmpty(getBillingErrorMessage(result))) {
			Toast
					.makeText(activity, R.string.error_billing_unknown_error, Toast.LENGTH_LONG)
					.show();
		} else {
			showDialog(0, getBillingErrorMessage(result));
		}
	}

	/**
	 * Maps a billing response code to a localized message with the code appended, for example
	 * response 7 becomes the already-owned text plus " (7)". Codes 1 and -1005 share the
	 * user-cancelled text, and any unmapped code such as 2 returns an empty string.
	 */
	private String getBillingErrorMessage(
			BillingResult result) {
		String errorMessage = "";

		switch (result
				.getResponse()) {
			case 1:
				errorMessage = activity
						.getString(R.string.error_billing_user_canceled);
				break;

			case 3:
				errorMessage = activity
						.getString(R.string.error_billing_unavailable);
				break;

			case 4:
				errorMessage = activity
						.getString(R.string.error_billing_item_unavailable);
				break;

			case 6:
				errorMessage = activity
						.getString(R.string.error_billing_result_error);
				break;

			case 7:
				errorMessage = activity
						.getString(R.string.error_billing_item_already_owned);
				break;

			case 8:
				errorMessage = activity
						.getString(R.string.error_billing_item_not_owned);
				break;

			case -1000:
				errorMessage = activity
						.getString(R.string.error_billing_base);
				break;

			case -1001:
				errorMessage = activity
						.getString(R.string.error_billing_remote_exception);
				break;

			case -1002:
				errorMessage = activity
						.getString(R.string.error_billing_bad_response);
				break;

			case -1003:
				errorMessage = activity
						.getString(R.string.error_billing_verification_failed);
				break;

			case -1004:
				errorMessage = activity
						.getString(R.string.error_billing_send_intent_failed);
				break;

			case -1005:
				errorMessage = activity
						.getString(R.string.error_billing_user_canceled);
				break;

			case -1006:
				errorMessage = activity
						.getString(R.string.error_billing_unknown_purchase_response);
				break;

			case -1007:
				errorMessage = activity
						.getString(R.string.error_billing_missing_token);
				break;

			case -1010:
				errorMessage = activity
						.getString(R.string.error_billing_invalid_consumption);
				break;

			case -1009:
				errorMessage = activity
						.getString(R.string.error_billing_subscriptions_not_available);
				break;

			default:
				break;
		}

		// The code suffix and the debug log are added only for mapped codes, so an empty result
		// stays empty and callers can still test it with isEmpty.
		if (TextUtils
				.isEmpty(errorMessage) == false) {
			errorMessage += " (" + result
					.getResponse() + ")";
			LogHelper.logDebug(this, "Problem message: " + result
							.toString() + " convert to " + errorMessage);
		}

		return errorMessage;
	}

	private boolean isLegacyPurchaseLayout() {
		Preferences.Option.IS_PREMIUM_SERVICE_ENABLED
				.getBoolean();
		// True only when the trial option and the enhanced caller ID option are both off; this
		// selects the legacy JSON resource and ENHANCED_SKUS instead of PREMIUM_SKUS.
		return !Preferences.Option.IS_TRIAL_ENABLED
				.getBoolean()
				&& !Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED
				.getBoolean();
	}

	/**
	 * Fills the description area from a raw JSON resource. It returns false when there is no view,
	 * when the resource cannot be read, or when parsing or inflation throws, and true after every
	 * section row has been added.
	 */
	private boolean populateContent() {

		View view = getView();

		if (null == view)
			return false;

		String jsonString;
		try {
			LogHelper.logVerbose(this, "setContent fromAssets");
			InputStream is;

			// The "LOOKUP_NO_CREDITS" origin uses the credits resource, and every other origin
			// picks the legacy or regular layout resource.
			switch (origin) {
				case "LOOKUP_NO_CREDITS":
					is = activity
							.getResources()
							.openRawResource(
									R.raw.purchases_credits);
					break;
				default:
					is = activity
							.getResources()
							.openRawResource(
									isLegacyPurchaseLayout() ? R.raw.purchases_my_legacy : R.raw.purchases_my);
					break;
			}

			@SuppressWarnings ("resource")
			Scanner s = new Scanner(is).useDelimiter("\\A");
			jsonString = s
					.hasNext() ? s
							.next() : "";
		} catch (Throwable e) {
			LogHelper.logException(e);
			return false;
		}

		LinearLayout content = (LinearLayout) view
				.findViewById(R.id.purchase_images_layout);
		try {
			// Expected shape is an object with string fields "top" and "bottom" and an array
			// "sections", where each entry has "img", integer "width" and "height" in dp, and
			// "descr".
			JSONObject json = new JSONObject(jsonString);

			TextView textViewTop = (TextView) view
					.findViewById(R.id.purchase_top_description);
			String topString = json
					.getString("top");
			textViewTop
					.setText(topString);
			// An empty top text is hidden; the bottom text below follows the same rule.
			textViewTop
					.setVisibility((TextUtils
							.isEmpty(topString) ? View.GONE : View.VISIBLE));

			TextView textViewBottom = (TextView) view
					.findViewById(R.id.purchase_bottom_description);
			String bottomString = json
					.getString("bottom");
			textViewBottom
					.setText(bottomString);
			textViewBottom
					.setVisibility((TextUtils
							.isEmpty(bottomString) == false ? View.VISIBLE : View.GONE));

			JSONArray sections = json
					.getJSONArray("sections");
			// Rows are added one at a time, so if a later section fails, the rows already added
			// stay on screen while the method returns false.
			for (int i = 0; i < sections
					.length(); i++) {
				JSONObject section = sections
						.getJSONObject(i);
				String iconName = section
						.getString("img");
				LinearLayout layout = (LinearLayout) inflater
						.inflate(R.layout.purchase_description, content, false);
				if (null == layout)
					return false;

				ImageView image = (ImageView) layout
						.findViewById(R.id.image_purchase);

				// Section sizes are given in dp and converted to pixels; for example, a width of
				// 48 is passed through dpToPx before it becomes the image's layout width.
				image
						.setLayoutParams(new LinearLayout.LayoutParams(DialogUtils
								.dpToPx(section
										.getInt("width")),
										DialogUtils
												.dpToPx(section
														.getInt("height"))));
				image
						.setImageResource(PurchaseIcon
								.findByName(iconName)
								.getIconRes());
				TextView text = (TextView) layout
						.findViewById(R.id.text_purchase);
				String description = section
						.getString("descr");
				text
						.setText(description);
				content
						.addView(layout);
			}

			return true;

		} catch (Throwable e) {
			LogHelper.logInfo(this, "", e);
			return false;
		}
	}

	/**
	 * Maps the "img" names used in the JSON sections to drawable resources.
	 */
	enum PurchaseIcon {
		IC_PURCHASE_SHIELD("shield", R.drawable.ic_purchase_shield),
		IC_PURCHASE_LIST("list", R.drawable.ic_purchase_list),
		IC_PURCHASE_CLOUD("cloud", R.drawable.ic_purchase_cloud),
		IC_PURCHASE_HEART("heart", R.drawable.ic_purchase_heart),
		IC_PURCHASE_GLASS("glass", R.drawable.ic_purchase_glass),
		IC_PURCHASE_CALLER_ID("caller_id", R.drawable.ic_purchase_caller_id),
		IC_PURCHASE_GROUP("group", R.drawable.ic_purchase_group),
		IC_PURCHASE_CREDITS("credits", R.drawable.ic_purchase_credits);

		private String iconName;
		private int iconRes;

		PurchaseIcon(
				String value,
				int mode) {
			this.iconName = value;
			this.iconRes = mode;
		}

		/**
		 * Linear scan with an exact, case-sensitive match on the name; returns null when no
		 * constant has that name.
		 */
		public static PurchaseIcon findByName(
				String name) {
			for (PurchaseIcon icon : values()) {

				if (icon.iconName
						.equals(name)) {
					return icon;
				}
			}
			return null;
		}

		public int getIconRes() {
			return this.iconRes;
		}
	}

	/**
	 * Builds the SKU list for the current origin, and its order sets both the order of the rows
	 * and the order in which owned purchases are examined. For example, "LOOKUP_NO_CREDITS" gives
	 * INAPP_SKUS followed by COMMON_SKUS. addAll does not remove duplicates, so a SKU that appears
	 * in two sets appears twice.
	 */
	private ArrayList<String> buildSkuList() {
		ArrayList<String> skuListBuilded = new ArrayList<String>();

		switch (origin) {
			case "ALLOWED_LIST_FULL":
			case "BLOCKED_LIST_FULL":
			case "RECENT_CALLS_BANNER":
			case "PROMO_COMMUNITY_BLACK_LIST":
			case "PROMO_ENHANCED_CALLER_ID":
			case "COMMUNITY_BLACKLIST":
			case "CCH_COMMUNITY_BLACKLIST":
			case "ENHANCED_CALLER_ID":
				skuListBuilded
						.addAll(isLegacyPurchaseLayout() ? Skus.ENHANCED_SKUS : Skus.PREMIUM_SKUS);
				skuListBuilded
						.addAll(Skus.COMMON_SKUS);
				break;

			case "LOOKUP_NO_CREDITS":
				skuListBuilded
						.addAll(Skus.INAPP_SKUS);
				skuListBuilded
						.addAll(Skus.COMMON_SKUS);
				break;

			default:
				skuListBuilded
						.addAll(isLegacyPurchaseLayout() ? Skus.ENHANCED_SKUS : Skus.PREMIUM_SKUS);
				skuListBuilded
						.addAll(Skus.INAPP_SKUS);
				skuListBuilded
						.addAll(Skus.EXTRA_SKUS);
				skuListBuilded
						.addAll(Skus.COMMON_SKUS);
				skuListBuilded
						.addAll(Skus.PREMIUM_ALT_SKUS);
				break;
		}

		return skuListBuilded;
	}

	/**
	 * Adds an "Origin" entry taken from the given bundle and falls back to "DIRECT" when the
	 * bundle is null or has no origin.
	 */
	@Override
	public Bundle getAnalyticsParams(
			Bundle bundle) {
		Bundle data = super
				.getAnalyticsParams(bundle);

		if (null == data)
			data = new Bundle();

		String origin = (bundle == null ? null : bundle
				.getString(EXTRA_ORIGIN));
		data
				.putString("Origin", (TextUtils
						.isEmpty(origin) ? "DIRECT" : origin));

		return data;
	}

	@Override
	public void onEvent(
			NotificationManager.Event event,
			Class<?> aClass,
			Object info) {
		LogHelper.logDebug(this, "Received notification " + event);

		// Activity results reach the billing helper only through this event, which onStart
		// registers for; when the helper reports it did not handle a result, its async operation
		// is ended here.
		if (event == NotificationManager.Event.ACTIVITY_RESULT_RECEIVED) {

			NotificationManager.ActivityResult result = (NotificationManager.ActivityResult) info;
			if (null != billingHelper
					&& !billingHelper
							.handleActivityResult(result.requestCode, result.resultCode, result.data))
				billingHelper
						.endAsyncOperation();
		}
	}

	/**
	 * Consumes one purchase while showing progress, then queries the inventory again so the rows
	 * are rebuilt through onInventoryQueried.
	 */
	protected void consumePurchase(
			PurchaseWrapper purchase) {

		if (null == billingHelper) {
			LogHelper.logError(this, "mHelper is NULL");
			return;
		}

		getNavBar()
				.setProgress(true);
		ProgressDialogHelper
				.show();
		billingHelper
				.consume(Arrays
						.asList(purchase),
						new BillingHelper.ConsumeListener() {
							@Override
							public void onConsumeFinished(
									List<PurchaseWrapper> purchases,
									List<BillingResult> results) {

								if (null != billingHelper)
									billingHelper
											.endAsyncOperation();

								// Only one purchase is passed to consume, so the first result is
								// the one for that purchase.
								LogHelper.logInfo(this, "Consume finished with result:" + results
												.get(0));
								getNavBar()
										.setProgress(false);
								ProgressDialogHelper
										.hide();
								if (null != billingHelper)
									billingHelper
											.queryInventoryAsync(true, skuList, PurchaseFragment.this);
							}
						});
	}

	/**
	 * When fromUserLunch is true, an analytics event with the origin and SKU is posted to the main
	 * looper. In every case a background job named "purchase" saves the purchase, queues it in
	 * PurchaseUploader and attempts an upload.
	 */
	protected void trackPurchase(
			final PurchaseWrapper purchase,
			boolean fromUserLunch) {
		if (fromUserLunch)
			new Handler(AppContext
					.getContext()
					.getMainLooper())
							.post(new Runnable() {
								@Override
								public void run() {

									Bundle eventBundle = new Bundle();
									eventBundle
											.putString("Origin", origin);
									eventBundle
											.putString("Personification", purchase
													.getSku());
									Analytics
											.logEvent(this, Analytics.Event.PURCHASE, eventBundle);
								}
							});
		BackgroundWorker
				.start("purchase", this, new BackgroundJob() {

					// The purchase passed as the last argument to start is handed back to this job
					// as its third parameter.
					public void run(
							BackgroundWorker worker,
							Intent intent,
							PurchaseWrapper purchase) {
						// A missing purchase fails the job with a 500 APIException before anything
						// is saved.
						if (null == purchase) {
							worker
									.fail(intent,
											new Protocol.APIException("Purchase info is not available",
													500));
							return;
						}

						LogHelper.logInfo(this, "Purchase tracking: " + purchase
										.getSku());
						PurchaseRecord
								.save(purchase);
						PurchaseUploader
								.add(purchase);

						Protocol.APIException exception = null;
						try {
							// finish runs only when upload returns true; a false return ends the
							// job through the return below without calling finish or fail.
							if (PurchaseUploader
									.upload())
								worker
										.finish(intent, purchase);
							return;
						} catch (Protocol.APIException e) {
							exception = e;
						} catch (Throwable e) {
							// Any other error is reported to the worker as a generic 500
							// APIException, while an APIException keeps its own details.
							exception = new Protocol.APIException("Unable to complete request", 500);
						}

						worker
								.fail(intent, exception);
					}
				}, purchase);
	}

	/**
	 * Starts the billing flow for one product with request code 10011 and the given payload, and
	 * any exception while launching is only logged.
	 */
	public void launchPurchaseFlow(
			final SkuDetails skuDetail,
			String payload) {

		final String productId = skuDetail
				.getSku();
		try {
			billingHelper
					.launchPurchaseFlow(activity, productId, skuDetail
							.getType(), 10011, new BillingHelper.PurchaseListener() {
								@Override
								public void onPurchaseFinished(
										BillingResult result,
										PurchaseWrapper purchase) {

									billingHelper
											.endAsyncOperation();
									// On failure the error is shown and nothing is recorded.
									if (result
											.isFailure()) {
										LogHelper.logError(this, "Error purchasing:" + result);
										showBillingError(result);

										getNavBar()
												.setProgress(false);

										return;
									}

									// A purchase whose SKU differs from the one launched is logged
									// and dropped without being tracked.
									if (!purchase
											.getSku()
											.equals(productId)) {
										LogHelper.logError(this,
														"The item purchased does not match the item selected (" + purchase
																.getSku() + " <> " + productId + ")");
										return;
									}

									// The progress dialog stays up while the purchase is tracked;
									// onStop, on_purchase_success and on_purchase_failure hide it.
									ProgressDialogHelper
											.show();
									trackPurchase(purchase, true);
								}
							}, payload);
		} catch (Throwable e) {
			LogHelper.logException(e);
		}

		// The nav bar progress is cleared as soon as the flow has been launched, without waiting
		// for its result.
		getNavBar()
				.setProgress(false);
	}

	@Override
	public void setupToolbar() {
		CCANavBar bar = getNavBar();
		bar
				.setTitle(getText(R.string.purchase)
						.toString())
				.showBackButton();
	}

	/**
	 * Runs after each inventory query. A failure hides the purchase areas. On success, a first
	 * pass re-tracks owned purchases without analytics and a second pass builds the rows.
	 */
	@Override
	public void onInventoryQueried(
			BillingResult result,
			Inventory inventory) {

		if (null == billingHelper) {
			LogHelper.logError(this, "mHelper is NULL");
			return;
		}

		billingHelper
				.endAsyncOperation();
		getNavBar()
				.setProgress(false);

		// navigateBack is still true on this path, so dismissing the error dialog leaves the
		// screen.
		if (result
				.isFailure()) {
			LogHelper.logError(this, "SKU retrieval error: " + result);
			showBillingError(result);

			View view = getView();

			if (null == view)
				return;

			view
					.findViewById(R.id.checkboxes_layout)
					.setVisibility(View.INVISIBLE);
			view
					.findViewById(R.id.intros)
					.setVisibility(View.INVISIBLE);
			view
					.findViewById(R.id.purchase_it)
					.setVisibility(View.INVISIBLE);

			return;
		}

		navigateBack = false;
		checkboxesLayout
				.removeAllViews();
		checkboxesLayout
				.setVisibility(View.VISIBLE);

		// Ends up as the last owned SKU, in skuList order, found in PREMIUM_SKUS, PREMIUM_ALT_SKUS
		// or ENHANCED_SKUS; the second pass uses it to hide the other entitlement rows.
		String alreadyBoughtEntitlement = "";
		for (String currentSKU : skuList) {
			// Owned premium, alternate-premium and lifetime SKUs are skipped while the trial
			// option is off, owned enhanced SKUs are skipped while the enhanced option is on, and
			// the no-ads SKU is skipped while ads are not allowed. For example, an owned premium
			// SKU with the trial option on falls through and is tracked again.
			if (inventory
					.hasPurchase(currentSKU)) {

				LogHelper.logInfo(this, "Found purchase: " + currentSKU);

				// An owned entitlement that is already active is not tracked again
				if (Skus.PREMIUM_SKUS
						.contains(currentSKU)) {

					alreadyBoughtEntitlement = currentSKU;
					Preferences.Option.IS_PREMIUM_SERVICE_ENABLED
							.getBoolean();
					if (!Preferences.Option.IS_TRIAL_ENABLED
							.getBoolean()) {
						continue;
					}
				}

				if (Skus.PREMIUM_ALT_SKUS
						.contains(currentSKU)) {

					alreadyBoughtEntitlement = currentSKU;
					Preferences.Option.IS_PREMIUM_SERVICE_ENABLED
							.getBoolean();
					if (!Preferences.Option.IS_TRIAL_ENABLED
							.getBoolean()) {
						continue;
					}
				}

				if (Skus.ENHANCED_SKUS
						.contains(currentSKU)) {

					alreadyBoughtEntitlement = currentSKU;
					if (Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED
							.getBoolean()) {
						continue;
					}
				}

				if ("callcontrol.all.managed.pro_lifetime".equals(currentSKU)) {
					Preferences.Option.IS_PREMIUM_SERVICE_ENABLED
							.getBoolean();
					if (!Preferences.Option.IS_TRIAL_ENABLED
							.getBoolean()) {

						continue;
					}
				}

				if ("callcontrol.all.managed.no_ads".equals(currentSKU)
						&& !Preferences.Option.INTERNAL_IS_ADS_ALLOWED
								.getBoolean()) {

					continue;
				}

				trackPurchase(inventory
						.getPurchase(currentSKU), false);
			}

		}

		// COMMON and PREMIUM_ALT SKUs get a row only when they are owned, SKUs without details get
		// no row, and once an entitlement is owned every other ENTITLEMENT_SKUS entry is hidden.
		// For example, owning one premium SKU hides a second premium SKU but keeps the owned one's
		// row.
		for (String currentSKU : skuList) {

			if ((Skus.COMMON_SKUS
					.contains(currentSKU) && !inventory
							.hasPurchase(currentSKU))
							|| (Skus.PREMIUM_ALT_SKUS
									.contains(currentSKU) && !inventory
											.hasPurchase(currentSKU)))
				continue;

			final SkuDetails skupDetail = inventory
					.getSkuDetails(currentSKU);

			if (null == skupDetail)
				continue;

			if (Skus.ENTITLEMENT_SKUS
					.contains(currentSKU)
					&& !TextUtils
							.isEmpty(alreadyBoughtEntitlement)
					&& !alreadyBoughtEntitlement
							.equals(currentSKU))
				continue;

			RelativeLayout layout = (RelativeLayout) inflater
					.inflate(R.layout.purchase_item, checkboxesLayout, false);

			if (null == layout) {
				LogHelper.logError(this, "Not found layout purchase_item for inflater");
				continue;
			}

			// The non-greedy pattern removes each parenthesised part, so a title "Gold (Monthly)"
			// becomes "Gold ", and the cleaned title is written back into the details.
			String description = "";
			if (!TextUtils
					.isEmpty(skupDetail
							.getTitle()))
				description = skupDetail
						.getTitle()
						.replaceAll("\\(.*?\\)", "");

			skupDetail
					.setTitle(description);

			CompoundButton icon = (CompoundButton) layout
					.findViewById(R.id.title);

			// The tag carries the SkuDetails that onClick reads when the buy button is pressed.
			icon
					.setTag(skupDetail);

			final CompoundButton title = icon;
			TextView textView = (TextView) layout
					.findViewById(R.id.description);

			textView
					.setText(Html
							.fromHtml(getString(R.string.purchase_item_format, skupDetail
									.getTitle(), skupDetail
											.getDescription())));

			// Tapping the description acts as a tap on the row's checkbox.
			textView
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(
								View v) {
							title
									.performClick();
						}

					});

			TextView price = ((TextView) layout
					.findViewById(R.id.price));

			price
					.setText(skupDetail
							.getPrice());

			title
					.setVisibility(View.VISIBLE);

			// Owned SKUs are shown checked and disabled, so onClick's selection scan never picks
			// them.
			title
					.setChecked(inventory
							.hasPurchase(currentSKU));
			title
					.setEnabled(!title
							.isChecked());
			title
					.setClickable(title
							.isEnabled());
			textView
					.setClickable(title
							.isEnabled());

			title
					.setOnClickListener(this);

			checkboxesLayout
					.addView(layout);
		}

		View v = getView();

		if (null == v)
			return;

		// The buy button and the redeem area become visible only after a successful query.
		v
				.findViewById(R.id.purchase_it)
				.setVisibility(View.VISIBLE);
		v
				.findViewById(R.id.redeem_code_purchase_layout)
				.setVisibility(View.VISIBLE);
		v
				.findViewById(R.id.purchase_it)
				.setOnClickListener(this);

		getNavBar()
				.setProgress(false);
	}

	@Override
	public void onAttach(
			Activity activity) {
		super
				.onAttach(activity);

		this.activity = activity;
	}

	/**
	 * A checkbox tap makes the selection single-choice: every enabled compound button is cleared,
	 * then the tapped one gets back the state it had just taken, so a second tap can uncheck it.
	 * Any other source is the buy button.
	 */
	@Override
	public void onClick(
			View source) {

		if (source instanceof CheckBox) {
			boolean state = ((CheckBox) source)
					.isChecked();

			for (View v : checkboxesLayout
					.getTouchables()) {
				if (!v.isEnabled() || !(v instanceof CompoundButton))
					continue;

				((CheckBox) v)
						.setChecked(false);
			}

			((CompoundButton) source)
					.setChecked(state);
			return;
		}

		SkuDetails detail = null;

		// Looks at the direct children of each row for a checked, enabled CheckBox; break leaves
		// only the inner loop, so if more than one row were checked, the last one found would win.
		for (int i = 0, l = checkboxesLayout
				.getChildCount(); i < l; i++) {

			View view = checkboxesLayout
					.getChildAt(i);
			if (view == null) {
				continue;
			}

			for (int j = 0, zl = ((ViewGroup) view)
					.getChildCount(); j < zl; j++) {
				View v = ((ViewGroup) view)
						.getChildAt(j);
				if (!(v instanceof CheckBox) || !((CompoundButton) v)
						.isChecked())
					continue;

				if (!v.isEnabled())
					continue;

				detail = (SkuDetails) v
						.getTag();
				break;
			}
		}

		if (null == detail)
			return;

		// The payload hashes the device id together with a fresh random UUID, so every launch gets
		// a different value.
		launchPurchaseFlow(detail, Hasher
				.hash(Protocol
						.getDeviceId() + UUID
								.randomUUID()
								.toString()));

	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		Bundle savedInstance = restoreState(savedInstanceState);

		Bundle extras = getArguments();

		// Arguments take priority over saved state, and "DIRECT" is the final fallback.
		origin = (extras != null && extras
				.containsKey(EXTRA_ORIGIN) ? extras
						.getString(EXTRA_ORIGIN) : (savedInstance == null ? null : savedInstance
								.getString(EXTRA_ORIGIN)));

		if (null == origin)
			origin = "DIRECT";

		return inflater
				.inflate(R.layout.purchase, container, false);
	}

	@Override
	public void onDestroy() {
		super
				.onDestroy();

		if (null != dialog)
			dialog
					.dismiss();

		if (null != executor)
			executor
					.shutdownNow();
	}

	/**
	 * Called only for dialogs built by showDialog; the screen closes when no product list has been
	 * loaded yet.
	 */
	@Override
	public void onDismiss(
			DialogInterface dialog) {

		purchaseInProgress = false;

		LogHelper.logDebug(this, "onDismiss");
		if (navigateBack)
			onNavBarBack(CCANavBar.NavBarBtn.BTN_BACK);
	}

	@Override
	public void onPause() {
		getNavBar()
				.setProgress(false);
		super
				.onPause();
	}

	@Override
	public void onSaveInstanceState(
			Bundle out) {
		super
				.onSaveInstanceState(out);

		// Saving origin lets a recreated fragment whose arguments lack the key restore it from
		// state in onCreateView.
		if (null != out) {
			out
					.putString(EXTRA_ORIGIN, origin);
		}
	}

	/**
	 * Clears stale rows, creates a new billing helper and starts its setup. A successful setup
	 * queries the inventory using skuList, which onViewCreated filled earlier in the lifecycle. A
	 * failed setup shows the error, and with navigateBack still true, dismissing it closes the
	 * screen. The fragment also registers for activity results, which onStop undoes.
	 */
	@Override
	public void onStart() {
		super
				.onStart();

		if (null != checkboxesLayout)
			checkboxesLayout
					.removeAllViews();

		billingHelper = new BillingHelper(AppContext
				.getContext(), Preferences
						.getBillingKey());

		try {
			billingHelper
					.startSetup(new BillingHelper.SetupListener() {
						@Override
						public void onSetupFinished(
								BillingResult result) {

							getNavBar()
									.setProgress(true);
							billingHelper
									.endAsyncOperation();
							if (!result
									.isSuccess()) {
								LogHelper.logError(this, "Problem setting up In-app Billing: " + result);
								showBillingError(result);
								return;
							}

							try {
								billingHelper
										.queryInventoryAsync(true, skuList, PurchaseFragment.this);
							} catch (Throwable e) {
								LogHelper.logException(e);
							}

						}
					});
		} catch (Throwable tr) {
			LogHelper.logException(tr);
		}

		NotificationManager
				.register(this, EnumSet
						.of(NotificationManager.Event.ACTIVITY_RESULT_RECEIVED), new Class[0]);
	}

	@Override
	public void onStop() {
		NotificationManager
				.unregister(this);
		ProgressDialogHelper
				.hide();
		if (null != billingHelper) {
			// Errors from destroy are ignored so onStop always completes.
			try {
				billingHelper
						.destroy();
			} catch (Throwable e) {}

			// Clearing the field makes billing callbacks that arrive later return early at their
			// null checks.
			billingHelper = null;
		}

		super
				.onStop();
	}

	/**
	 * Renders the description, enables redeeming only when the trial option is on, and rebuilds
	 * skuList so that onStart's setup can query it.
	 */
	@Override
	public void onViewCreated(
			View view,
			Bundle savedInstanceState) {
		super
				.onViewCreated(view, savedInstanceState);

		getNavBar()
				.setProgress(true);
		checkboxesLayout = (LinearLayout) view
				.findViewById(R.id.checkboxes_layout);
		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		populateContent();
		view
				.findViewById(android.R.id.empty)
				.setVisibility(View.GONE);
		View purchase = view
				.findViewById(R.id.redeem_code_purchase_btn);
		RedeemCodeEditText code = ((RedeemCodeEditText) view
				.findViewById(R.id.redeem_code_purchase_inpute));
		Preferences.Option.IS_PREMIUM_SERVICE_ENABLED
				.getBoolean();
		if (Preferences.Option.IS_TRIAL_ENABLED
				.getBoolean()) {
			// Pressing enter in the code field acts as a tap on the redeem button.
			code
					.setOnEnterCallback(new RedeemCodeEditText.EnterCallback() {
						@Override
						public void onEnter() {
							purchase
									.performClick();
						}
					});
			executor = Executors
					.newSingleThreadExecutor();

			purchase
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(
								View view) {
							String redeemCode = code
									.getText()
									.toString();
							// An empty code does nothing, and without a network connection only an
							// error dialog is shown.
							if (redeemCode
									.isEmpty())
								return;

							if (!AppContext
									.isOnline()) {
								dialog = DialogUtils
										.createBuilder(getContext())
										.setNegativeButton(R.string.ok_btn, null)
										.setMessage(R.string.error_nonetwork)
										.create();
								dialog
										.show();
								return;
							}

							ProgressDialogHelper
									.show();

							// Both callbacks hide the progress dialog and post their dialog work
							// to the main looper instead of touching views directly; on success a
							// server sync is requested first.
							new RedeemTask(new RedeemTask.RedeemCallback() {
								@Override
								public void onSuccess() {
									ProgressDialogHelper
											.hide();

									ServerSync
											.requestSync();

									final Handler handler = new Handler(Looper
											.getMainLooper());
									handler
											.post(new Runnable() {
												@Override
												public void run() {
													dialog = DialogUtils
															.createBuilder(getContext())
															.setNegativeButton(R.string.close_btn_text, null)
															.setTitle(R.string.wizard_redeem_code_finish_title)
															.setMessage(R.string.redeem_code_purchase_finish_text)
															.create();
													dialog
															.show();

												}
											});
								}

								@Override
								public void onError(
										final String message) {
									ProgressDialogHelper
											.hide();

									final Handler handler = new Handler(Looper
											.getMainLooper());
									handler
											.post(new Runnable() {
												@Override
												public void run() {
													// On error the entered code turns dark red and the
													// message from the task is shown as is.
													code
															.setTextColor(ContextCompat
																	.getColor(activity, R.color.dark_red));

													dialog = DialogUtils
															.createBuilder(getContext())
															.setNegativeButton(R.string.ok_btn, null)
															.setMessage(message)
															.create();
													dialog
															.show();
												}
											});
								}

							}, executor)
									.redeem(redeemCode);
						}
					});
		} else {
			// With the trial option off, the redeem button and field are disabled and an
			// explanatory text is shown.
			purchase
					.setEnabled(false);
			purchase
					.setBackground(getResources()
							.getDrawable(R.drawable.btn_rounded_grey));
			code
					.setEnabled(false);
			view
					.findViewById(R.id.redeem_code_purchase_text)
					.setVisibility(View.VISIBLE);
		}

		// Cleared first so that a recreated view does not append a second copy of the list.
		skuList
				.clear();
		skuList
				.addAll(buildSkuList());
	}

	/**
	 * Hides the progress dialog and logs the response code, the message and the exception.
	 */
	public void on_purchase_failure(
			Integer responseCode,
			String responseMessage,
			Protocol.APIException fault) {
		ProgressDialogHelper
				.hide();

		LogHelper.logInfo(this, "Error purchasing item: " + responseMessage + " (" + responseCode + ")", fault);
	}

	public void on_purchase_success(
			PurchaseWrapper purchases) {

		LogHelper.logInfo(this, "Purchase success! Item: " + purchases
						.getSku());

		// In-app SKUs are consumed, which queries the inventory again; other SKUs only stop the
		// progress indicators.
		if (Skus.INAPP_SKUS
				.contains(purchases
						.getSku())) {
			consumePurchase(purchases);
			return;
		}

		getNavBar()
				.setProgress(false);
		ProgressDialogHelper
				.hide();
	}
}
