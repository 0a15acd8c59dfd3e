/*
 * Shows a single feature slide of the purchase screen, picked by a SlideType. Factory.create
 * stores the type in the arguments under "type". onViewCreated reads the type back, binds the
 * title, message, scroll view and image, and attaches the list adapter. Only then does it call
 * showSlide, which fills the text and reveals the one extra element the slide uses: the credits
 * view, an image, or a list of strings.
 */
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

public final class PurchaseSlideFragment extends BaseFragment<BaseViewModel> {
    /**
     * Creating the fragment through this factory is what puts "type" in the arguments. A fragment
     * built with no arguments makes requireArguments throw in onViewCreated.
     */
    public static final Factory factory = new Factory();
    public NestedScrollView premiumCreditsView;
    /**
     * Created once with the fragment and attached to the list on each view creation. Only the
     * three list slides give it items.
     */
    public final PurchaseItemAdapter itemAdapter = new PurchaseItemAdapter();
    public TextView messageView;
    public TextView titleView;
    public ImageView imageView;

    @Override
    public void onViewModelReady() {
    }

    public final String getStringById(int resId) {
        return requireContext().getString(resId);
    }

    /**
     * A null type leaves the layout as inflated. The six cases fall into three groups:
     * PREMIUM_CREDITS reveals the scroll view; AD_FREE and HP_SUPPORT reveal the image and set its
     * drawable; UNLIMITED, LOOKUPS and COMMUNITY_PROTECTION feed a string array and the type to
     * the adapter. No branch hides anything, so each other view keeps the visibility the layout
     * gave it.
     */
    public final void showSlide(SlideType slideType) {
        if (slideType == null) {
            return;
        }
        switch (slideType) {
            case PREMIUM_CREDITS:
                this.titleView.setText(getStringById(R.string.premium_credits));
                this.messageView.setText(getStringById(R.string.premium_credits_msg));
                this.premiumCreditsView.setVisibility(View.VISIBLE);
                return;
            case AD_FREE:
                this.titleView.setText(getStringById(R.string.ad_free));
                this.messageView.setText(getStringById(R.string.ad_free_msg));
                this.imageView.setVisibility(View.VISIBLE);
                this.imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_ad_fre));
                return;
            case UNLIMITED:
                this.titleView.setText(getStringById(R.string.unlim_block_list));
                this.messageView.setText(getStringById(R.string.unlim_block_list_msg));
                this.itemAdapter.setItems(requireContext().getResources().getStringArray(R.array.unlimited_arr), SlideType.UNLIMITED);
                return;
            case LOOKUPS:
                this.titleView.setText(getStringById(R.string.premium_lookup));
                this.messageView.setText(getStringById(R.string.premium_lookup_msg));
                this.itemAdapter.setItems(requireContext().getResources().getStringArray(R.array.premium_lookup_arr), SlideType.LOOKUPS);
                return;
            case COMMUNITY_PROTECTION:
                this.titleView.setText(getStringById(R.string.comm_iq_protect));
                this.messageView.setText(getStringById(R.string.comm_iq_protect_msg));
                this.itemAdapter.setItems(requireContext().getResources().getStringArray(R.array.comm_iq_arr), SlideType.COMMUNITY_PROTECTION);
                return;
            case HP_SUPPORT:
                this.titleView.setText(getStringById(R.string.hp_support));
                this.messageView.setText(getStringById(R.string.hp_support_msg));
                this.imageView.setVisibility(View.VISIBLE);
                this.imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_hp_support));
                return;
            default:
                return;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The cast expects the value stored by Factory.create. Any other serialized type would
        // fail here with a ClassCastException.
        SlideType slideType = (SlideType) requireArguments().getSerializable("type");
        super.onViewCreated(view, bundle);
        this.titleView = (TextView) view.findViewById(R.id.txtTitle);
        this.messageView = (TextView) view.findViewById(R.id.txtMsg);
        this.premiumCreditsView = (NestedScrollView) view.findViewById(R.id.txtPremiumCredits);
        this.imageView = (ImageView) view.findViewById(R.id.imgPlaceHolder);
        ((RecyclerView) view.findViewById(R.id.rvSlide)).setAdapter(this.itemAdapter);
        // Must follow the findViewById calls, because showSlide writes straight into these fields
        // and would hit null references otherwise.
        showSlide(slideType);
    }

    @Override
    public void initViews() {
        // Supplies the layout id to the base class setter; the views bound in onViewCreated come
        // from this layout.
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
         * Returns a new fragment on each call. The type goes in the arguments rather than a field,
         * so it survives the fragment being recreated from saved state.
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
