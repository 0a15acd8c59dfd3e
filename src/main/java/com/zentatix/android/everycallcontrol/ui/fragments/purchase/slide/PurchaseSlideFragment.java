package com.zentatix.android.everycallcontrol.ui.fragments.purchase.slide;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;

import unnamed.BaseViewModel;
import unnamed.PurchaseItemAdapter;
import unnamed.SlideType;
import androidx.core.content.ContextCompat;

/**
 * Shows one purchase benefit chosen by the SlideType stored in the arguments under "type". Create
 * instances through factory.create so the key is always set.
 */
public final class PurchaseSlideFragment extends BaseFragment<BaseViewModel> {
    public static final Factory factory = new Factory();
    public NestedScrollView premiumCreditsView;
    public final PurchaseItemAdapter itemAdapter = new PurchaseItemAdapter();
    public TextView messageView;
    public TextView titleView;
    public ImageView imageView;

    @Override
    public void onViewModelReady() {
    }

    /**
     * requireContext() throws IllegalStateException when the fragment is not attached, so call
     * this only while attached.
     */
    public final String getStringById(int i) {
        String string = requireContext().getString(i);
        return string;
    }

    /**
     * Each case sets the title and message, then fills only one extra area: the credits scroll
     * view, the placeholder image or the adapter list. The view fields must be bound before this
     * runs, or the first setText fails on null.
     */
    public final void showSlide(SlideType slideType) {
        if (slideType == null) {
            return;
        }
        switch (slideType) {
            case PREMIUM_CREDITS:
                TextView titleView2 = this.titleView;
                titleView2.setText(getStringById(R.string.premium_credits));
                TextView messageView2 = this.messageView;
                messageView2.setText(getStringById(R.string.premium_credits_msg));
                NestedScrollView nestedScrollView = this.premiumCreditsView;
                nestedScrollView.setVisibility(View.VISIBLE);
                return;
            case AD_FREE:
                TextView titleView3 = this.titleView;
                titleView3.setText(getStringById(R.string.ad_free));
                TextView messageView3 = this.messageView;
                messageView3.setText(getStringById(R.string.ad_free_msg));
                ImageView imageView2 = this.imageView;
                imageView2.setVisibility(View.VISIBLE);
                ImageView imageView3 = this.imageView;
                imageView3.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_ad_fre));
                return;
            case UNLIMITED:
                TextView titleView4 = this.titleView;
                titleView4.setText(getStringById(R.string.unlim_block_list));
                TextView messageView4 = this.messageView;
                messageView4.setText(getStringById(R.string.unlim_block_list_msg));
                // The slide type goes to the adapter with the string array, so the adapter knows
                // which list it is showing.
                this.itemAdapter.setItems(requireContext().getResources().getStringArray(R.array.unlimited_arr), SlideType.UNLIMITED);
                return;
            case LOOKUPS:
                TextView titleView5 = this.titleView;
                titleView5.setText(getStringById(R.string.premium_lookup));
                TextView messageView5 = this.messageView;
                messageView5.setText(getStringById(R.string.premium_lookup_msg));
                this.itemAdapter.setItems(requireContext().getResources().getStringArray(R.array.premium_lookup_arr), SlideType.LOOKUPS);
                return;
            case COMMUNITY_PROTECTION:
                TextView titleView6 = this.titleView;
                titleView6.setText(getStringById(R.string.comm_iq_protect));
                TextView messageView6 = this.messageView;
                messageView6.setText(getStringById(R.string.comm_iq_protect_msg));
                this.itemAdapter.setItems(requireContext().getResources().getStringArray(R.array.comm_iq_arr), SlideType.COMMUNITY_PROTECTION);
                return;
            case HP_SUPPORT:
                TextView titleView7 = this.titleView;
                titleView7.setText(getStringById(R.string.hp_support));
                TextView messageView7 = this.messageView;
                messageView7.setText(getStringById(R.string.hp_support_msg));
                ImageView imageView4 = this.imageView;
                imageView4.setVisibility(View.VISIBLE);
                ImageView imageView5 = this.imageView;
                imageView5.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_hp_support));
                return;
            default:
                return;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // requireArguments() throws if the fragment was built without the factory. A missing or
        // null "type" makes showSlide return early and leaves the layout's default texts.
        SlideType slideType = (SlideType) requireArguments().getSerializable("type");
        super.onViewCreated(view, bundle);
        View findViewById = view.findViewById(R.id.txtTitle);
        this.titleView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.txtMsg);
        this.messageView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.txtPremiumCredits);
        this.premiumCreditsView = (NestedScrollView) findViewById3;
        View findViewById4 = view.findViewById(R.id.rvSlide);
        View findViewById5 = view.findViewById(R.id.imgPlaceHolder);
        this.imageView = (ImageView) findViewById5;
        ((RecyclerView) findViewById4).setAdapter(this.itemAdapter);
        showSlide(slideType);
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.purchase_slide_fragment);
    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    public static final class Factory {
        public Factory() {
        }

        /**
         * This is the only place shown that writes "type". The key must match the one read in
         * onViewCreated.
         */
        public final PurchaseSlideFragment create(SlideType slideType) {
            PurchaseSlideFragment purchaseSlideFragment = new PurchaseSlideFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("type", slideType);
            purchaseSlideFragment.setArguments(bundle);
            return purchaseSlideFragment;
        }
    }
}
