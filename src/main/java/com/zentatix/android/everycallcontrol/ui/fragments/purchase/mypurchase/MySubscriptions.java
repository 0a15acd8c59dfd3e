/*
 * Offers the quarterly and annual premium subscriptions, or shows the premium state when the user
 * already has premium outside a trial. The view model, started for SUBS products in onStart, feeds
 * product details to showPlans and a premium flag to onPremiumStateChanged. showPlans either sets
 * that flag, which switches the layout to the premium state through the observer, or reveals and
 * wires each plan card it finds. Successful premium purchases show a promo and make the view model
 * reconnect. buildArguments makes sure every launch carries a non-empty origin.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.purchase.mypurchase;

import com.seltavio.cca.core.api.Protocol;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.AbstractPurchaseFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.PurchaseViewModel;
import com.seltavio.cca.billing.PurchaseWrapper;

import java.util.List;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.DialogUtils;
import unnamed.ProgressDialogHelper;
import unnamed.LogHelper;
import unnamed.Skus;
import unnamed.PromoType;

public class MySubscriptions extends AbstractPurchaseFragment<PurchaseViewModel> {

    public LinearLayout yearlyLayout,
            quarterLayout;
    public TextView choosePlanTitle;
    public ImageView premiumIllustration;
    public TextView planTitle;


    /**
     * An empty list is ignored, leaving the screen as it was. Premium counts only when the premium
     * service is on and trial is off; then the flag is raised and no plans are shown.
     */
    private void showPlans(List<ProductDetails> skuDetails) {
        if (skuDetails.isEmpty()) {
            return;
        }

        boolean isPremium = Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() && !Preferences.Option.IS_TRIAL_ENABLED.getBoolean();
        if (isPremium) {
            // Setting this value notifies the observer registered in onViewModelReady, which calls
            // showPremiumState and hides the plan cards.
            getViewModel().hasSkuLiveData.setValue(true);
            return;
        }
        for (ProductDetails skuDetail : skuDetails) {
            if (!skuDetail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                continue;
            }
            if (skuDetail.getProductId().equals("callcontrol.all.subscription.premium.quarterly.1.0")) {
                // Takes the price of the first pricing phase of the first offer, so the product
                // must have at least one offer and phase or get(0) throws. The price fills the
                // quarterly placeholder string.
                String quarterPlaceholder = getString(R.string.purchase_quarterly_placeholder, skuDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                choosePlanTitle.setVisibility(View.VISIBLE);
                quarterLayout.setVisibility(View.VISIBLE);
                TextView quarterPrice = quarterLayout.findViewById(R.id.purchase_quarter_price);
                quarterPrice.setText(quarterPlaceholder);
                // The listener holds this product's details, so a tap buys exactly the product
                // whose price is shown.
                quarterLayout.setOnClickListener(view -> onQuarterlyClick(skuDetail, view));
            }

            if (skuDetail.getProductId().equals("callcontrol.all.subscription.premium.annual.1.0")) {
                String yearPlaceholder = getString(R.string.purchase_yearly_placeholder, skuDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                choosePlanTitle.setVisibility(View.VISIBLE);
                yearlyLayout.setVisibility(View.VISIBLE);
                TextView yearPrice = yearlyLayout.findViewById(R.id.purchase_yearly_price);
                yearPrice.setText(yearPlaceholder);
                yearlyLayout.setOnClickListener(view -> onYearlyClick(skuDetail, view));
            }
        }
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.purchase_fragment);
        setViewModelClass(PurchaseViewModel.class);
    }

    @Override
    public void onViewModelReady() {
        getViewModel().productDetailsLiveData.observe(this, this::showPlans);
        getViewModel().hasSkuLiveData.observe(this, this::onPremiumStateChanged);
    }

    //---------------------------OnChanged---------------------------//
    public final void onPremiumStateChanged(Boolean isPremium) {
        if (isPremium) {
            showPremiumState();
        } else {
            showNonPremiumState();
        }
    }

    //---------------------------Listeners---------------------------//
    public final void onCloseClick(View view) {
        // Null when the fragment is detached, in which case the click does nothing.
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public final void onQuarterlyClick(ProductDetails productDetails, View view) {
        getViewModel().buyProduct(productDetails);
    }

    public final void onYearlyClick(ProductDetails productDetails, View view) {
        getViewModel().buyProduct(productDetails);
    }

    public final void showNonPremiumState() {
        premiumIllustration.setImageResource(R.drawable.premium_upgrade_illustration);
        planTitle.setText(getString(R.string.subscription_new_non_premium_plan_title));
    }

    public final void showPremiumState() {
        // Hides the plan cards and their heading so a premium user cannot start another
        // subscription from here.
        quarterLayout.setVisibility(View.GONE);
        yearlyLayout.setVisibility(View.GONE);
        choosePlanTitle.setVisibility(View.GONE);
        premiumIllustration.setImageResource(R.drawable.premium_plan_illustration);
        planTitle.setText(getString(R.string.subscription_new_premium_plan_title));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the inherited origin, unlike the credits screen, which passes a fixed string
        // resource.
        getViewModel().init(origin, this, BillingClient.ProductType.SUBS);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        yearlyLayout = view.findViewById(R.id.purchase_yearly);
        quarterLayout = view.findViewById(R.id.purchase_quarter);
        choosePlanTitle = view.findViewById(R.id.choose_plan_title);
        premiumIllustration = view.findViewById(R.id.premium_illustration);
        planTitle = view.findViewById(R.id.plan_title);

        view.findViewById(R.id.purchase_close).setOnClickListener(this::onCloseClick);

        TextView footer = view.findViewById(R.id.purchase_footer);
        // The same terms-and-privacy address fills both placeholders of the footer HTML;
        // LinkMovementMethod makes the parsed links tappable.
        footer.setText(Html.fromHtml(getString(R.string.purchase_footer,
                "https://www.company.example/terms-and-privacy",
                "https://www.company.example/terms-and-privacy")));
        footer.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void on_purchase_success(PurchaseWrapper purchase) {
        LogHelper.logInfo(this, "Purchase success! Item: " + purchase.getSku());
        // Only SKUs in Skus.PREMIUM_SKUS trigger the promo and reconnection. The promo needs an
        // attached activity, but reconnection runs either way.
        if (Skus.PREMIUM_SKUS.contains(purchase.getSku())) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                DialogUtils.showPromo(activity, PromoType.PREMIUM);
            }
            getViewModel().retryConnection();
        }
    }

    public void on_purchase_failure(Integer errorCode, String message, Protocol.APIException e) {
        ProgressDialogHelper.hide();
        LogHelper.logErrorWithTrace(this, "Error purchasing item: " + message + " (" + errorCode + ")", e);
    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    @Override
    public Bundle buildArguments(Bundle params) {
        // A null result from the base class is replaced with an empty Bundle so the origin can
        // always be stored.
        Bundle arguments = super.buildArguments(params);
        if (arguments == null) {
            arguments = new Bundle();
        }
        String origin = params == null ? null : params.getString(ORIGIN_EXTRA);

        // Null params, a missing key or an empty string all give DIRECT; for example,
        // buildArguments(null) returns a bundle whose origin is DIRECT.
        if (TextUtils.isEmpty(origin))
            origin = "DIRECT";
        arguments.putString(ORIGIN_EXTRA, origin);
        return arguments;
    }

}
