/*
 * Shows the user's lookup-credit balance and lets them buy one of three consumable credit packs
 * through Google Play Billing. onViewCreated binds the views and works out the origin,
 * onViewModelReady subscribes updatePrices to the view model's product details, and onStart starts
 * the view model for in-app products. Each price update fills a pack's price label and wires its
 * card to buy that product. On a successful purchase of a known in-app SKU, a congratulation
 * dialog shows the pack size and the view model reconnects. The balance is reread from preferences
 * on every resume.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.purchase.mycredits;

import com.seltavio.cca.core.api.Protocol;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.AbstractPurchaseFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.PurchaseViewModel;
import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.ui.CCAFragmentActivity;

import java.util.List;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.DialogUtils;
import unnamed.ProgressDialogHelper;
import unnamed.LogHelper;
import unnamed.Skus;
import androidx.core.content.ContextCompat;

public class CreditsFragment extends AbstractPurchaseFragment<PurchaseViewModel> {

    /**
     * Bound in onViewCreated and null before it, so lifecycle callbacks that run after view
     * creation are the only safe users.
     */
    public TextView creditsCountText,
            price30Text,
            price15Text,
            price5Text;
    public CardView card30,
            card15,
            card5;

    @Override
    public void initViews() {
        setLayoutResId(R.layout.credits_fragment);
        setViewModelClass(PurchaseViewModel.class);
    }

    @Override
    public void onViewModelReady() {
        // Tied to this fragment as lifecycle owner, so prices are pushed only while it is active
        // and the subscription ends when it is destroyed.
        getViewModel().productDetailsLiveData.observe(this, this::updatePrices);
    }

    public String getTitle() {
        return requireContext().getString(R.string.my_cregits_title);
    }

    public final void onBuy30Click(ProductDetails productDetails, View view) {
        getViewModel().buyProduct(productDetails);
    }

    public final void onBuy15Click(ProductDetails productDetails, View view) {
        getViewModel().buyProduct(productDetails);
    }

    public final void onBuy5Click(ProductDetails productDetails, View view) {
        getViewModel().buyProduct(productDetails);
    }

    /**
     * Only INAPP products are used, matched by exact product id; any other id is ignored. A card
     * gets its buy listener only here, once its product details arrive, and a later update
     * replaces the listener with one holding the newer details.
     */
    public final void updatePrices(List<ProductDetails> productDetails) {
        for (ProductDetails productDetail : productDetails) {
            if (!productDetail.getProductType().equals(BillingClient.ProductType.INAPP)) {
                continue;
            }
            String prodId = productDetail.getProductId();
            switch (prodId) {
                case "callcontrol.all.consumable.5credits": {
                    // Shows the store-formatted price of the one-time offer, so currency and
                    // locale come from the billing library rather than the app.
                    price5Text.setText(productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    card5.setOnClickListener(view -> onBuy5Click(productDetail, view));
                    break;
                }
                case "callcontrol.all.consumable.15credits": {
                    price15Text.setText(productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    card15.setOnClickListener(view -> onBuy15Click(productDetail, view));
                    break;
                }
                case "callcontrol.all.consumable.30credits": {
                    price30Text.setText(productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    card30.setOnClickListener(view -> onBuy30Click(productDetail, view));
                    break;
                }
            }
        }
    }

    /**
     * Requires the host activity to be a CCAFragmentActivity, or the cast throws; no arguments are
     * passed to the lookup screen.
     */
    public final void openPremiumLookup(View v) {
        ((CCAFragmentActivity) requireActivity()).showFragment(
                getActivity(),
                PremiumLookupFragment.class,
                null
        );
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getTitle(), this::onBackClick);
    }

    public final void onBackClick(View view) {
        activity.onBackPressed();
    }

    /**
     * Builds a dialog with only an OK button and a left icon, then sets the message from the
     * purchased SKU. For the 15-credit SKU, credits_success_msg is formatted with 15. An
     * unrecognised SKU leaves the dialog with no message.
     */
    public final void showPurchaseSuccessDialog(PurchaseWrapper purchase) {
        AlertDialog dialog = DialogUtils.createBuilder(getContext())
                .setNegativeButton(R.string.ok_btn, null)
                .create();
        // Requested before show(), because window features must be set before the dialog's content
        // is installed.
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setIcon(R.drawable.ic_union);
        dialog.setTitle(getString(R.string.congrat));
        switch (purchase.getSku()) {
            case "callcontrol.all.consumable.5credits": {
                dialog.setMessage(String.format(getResources().getString(R.string.credits_success_msg), 5));
                break;
            }
            case "callcontrol.all.consumable.15credits": {
                dialog.setMessage(String.format(getResources().getString(R.string.credits_success_msg), 15));
                break;
            }
            case "callcontrol.all.consumable.30credits": {
                dialog.setMessage(String.format(getResources().getString(R.string.credits_success_msg), 30));
                break;
            }
        }
        dialog.show();
        // The message view exists only once the dialog is shown, so this lookup must come after
        // show(); if it is missing, the method returns before recolouring the OK button.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView == null) {
            return;
        }
        textView.setGravity(Gravity.CENTER);
        textView.setGravity(Gravity.START);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on each resume so the balance is current on return from elsewhere; with 12
        // lookups left this shows "12 " followed by the credits suffix string.
        creditsCountText.setText(String.format("%d %s", Preferences.Option.INTERNAL_LOOKUPS_LEFT.getInt(), getContext().getString(R.string.cr)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started in onStart rather than on creation, so it runs again each time the fragment
        // becomes visible.
        getViewModel().init(getString(R.string.credits_all_capps), this, BillingClient.ProductType.INAPP);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments win when they hold the origin key; otherwise the saved instance state is used,
        // and with neither the result is null. Example: no arguments and a saved state holding the
        // key gives the saved value.
        this.origin = getArguments() != null ? getArguments().containsKey(ORIGIN_EXTRA) ?
                getArguments().getString(ORIGIN_EXTRA) :
                savedInstanceState == null ? null : savedInstanceState.getString(ORIGIN_EXTRA) : savedInstanceState == null ? null : savedInstanceState.getString(ORIGIN_EXTRA);

        TextView purchaseSubheader = view.findViewById(R.id.purchase_subheader);
        SpannableString spannable = new SpannableString(getString(R.string.get_premium_lookup_credits_one_time_charge));
        // Highlight the text from index 27 to the end
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorTextNotify)), 27, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.ITALIC), 27, spannable.length(), 0);
        purchaseSubheader.setText(spannable);

        // A null origin from both sources falls back to DIRECT.
        if (this.origin == null)
            this.origin = "DIRECT";

        this.price30Text = view.findViewById(R.id.txtPrice30);
        this.price15Text = view.findViewById(R.id.txtPrice15);
        this.price5Text = view.findViewById(R.id.txtPrice5);
        this.card30 = view.findViewById(R.id.get30Credits);
        this.card15 = view.findViewById(R.id.get15Credits);
        this.card5 = view.findViewById(R.id.getCredits);

        TextView readMoreText = view.findViewById(R.id.txtReadMore);
        readMoreText.setOnClickListener(this::openPremiumLookup);

        creditsCountText = view.findViewById(R.id.txtCreditsCount);

    }

    /**
     * Only SKUs listed in Skus.INAPP_SKUS get the dialog and reconnection; other purchases are
     * only logged.
     */
    public void on_purchase_success(PurchaseWrapper purchase) {
        LogHelper.logInfo(this, "Purchase success! Item: " + purchase.getSku());
        if (Skus.INAPP_SKUS.contains(purchase.getSku())) {
            showPurchaseSuccessDialog(purchase);
            getViewModel().retryConnection();
        }
    }

    /**
     * Hides any progress dialog first, so a failed purchase does not leave the screen blocked,
     * then logs the code and message with the exception trace.
     */
    public void on_purchase_failure(Integer errorCode, String message, Protocol.APIException e) {
        ProgressDialogHelper.hide();
        LogHelper.logErrorWithTrace(this, "Error purchasing item: " + message + " (" + errorCode + ")", e);
    }
}
