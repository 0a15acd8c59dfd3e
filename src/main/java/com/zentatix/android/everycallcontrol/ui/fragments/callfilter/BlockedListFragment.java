/*
 * Lists the contacts that carry black-list rules, with the same empty-state views and RULE_CHANGED
 * reload cycle as the allowed list, and adds a native ad slot. When AppContext.isAdsEnabled()
 * holds, onCreateView starts an AdLoader. A loaded ad goes to onNativeAdLoaded, which releases any
 * earlier ad, binds the new one to a TemplateView and shows addPlaceLayout, while a load failure
 * hides it. onDestroyView releases the ad held at that moment.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.callfilter;

import com.seltavio.cca.core.configuration.Constants;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import unnamed.BaseFragment;

import java.util.EnumSet;
import java.util.Objects;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.ContactListAdapter;
import unnamed.ContactLookup;
import unnamed.DialogUtils;
import com.seltavio.cca.core.observer.NotificationManager;

public class BlockedListFragment extends BaseFragment implements NotificationManager.EventListener {

    public View blankImage;
    public View header;
    public View description;
    public RecyclerView recyclerView;
    public ContactListAdapter adapter;
    /**
     * Container for the ad template; made visible only after an ad is bound and hidden when
     * loading fails.
     */
    public LinearLayout addPlaceLayout;
    /**
     * The ad currently on screen, kept so it can be destroyed when replaced or when the view is
     * torn down.
     */
    public NativeAd nativeAd;

    public BlockedListFragment() {
        // Required empty public constructor
    }

    public static BlockedListFragment newInstance() {
        return new BlockedListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blocked_list, container, false);

        // Found before loadNativeAd runs because both ad callbacks use this layout.
        addPlaceLayout = view.findViewById(R.id.recent_blocked_add_place);

        @SuppressWarnings("Annotator")
        boolean shouldDisplayAlias = Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean();

        // Same query as the allowed list but with BLACK_LIST for both the lookup and the rules.
        adapter = new ContactListAdapter(ContactListAdapter.withRules(new ContactLookup().query(Constants.PermissionType.BLACK_LIST, null, null, true, false, shouldDisplayAlias), Constants.PermissionType.BLACK_LIST),
                new ContactListAdapter.Listener() {
                    @Override
                    public void onPrimaryAction(ContactLookup record) {
                        DialogUtils.openContact(record, BlockedListFragment.this.activity);
                    }

                    @Override
                    public void onSecondaryAction(ContactLookup record) {
                        DialogUtils.showActions(record, BlockedListFragment.this.activity);
                    }
                });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerBlockedView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);

        // With ads disabled nothing touches addPlaceLayout, so it keeps the visibility set in the
        // layout file.
        if (AppContext.isAdsEnabled())
            loadNativeAd();

        blankImage = view.findViewById(R.id.blank_blocked_image);
        header = view.findViewById(R.id.header_blocked);
        description = view.findViewById(R.id.description_blocked);

        updateEmptyViews();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void loadNativeAd() {
        // Each loaded native ad is handed to onNativeAdLoaded; a failure hides the ad container.
        AdLoader adLoader = new AdLoader.Builder(activity, "YOUR_AD_UNIT_ID")
                .forNativeAd(ad -> onNativeAdLoaded(ad))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        addPlaceLayout.setVisibility(View.GONE);
                    }
                })
                .build();

        // Loading runs asynchronously; one of the two callbacks above reports the outcome later.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Destroying the previous ad before storing the new one means only one ad is held at a time.
     */
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        // Show the ad.
        if (this.nativeAd != null)
            this.nativeAd.destroy();

        this.nativeAd = nativeAd;

        // Default template styling, built with no options set.
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

        TemplateView template = addPlaceLayout.findViewById(R.id.recent_ad_template);
        template.setStyles(styles);
        template.setNativeAd(nativeAd);

        // Shown only after the ad is bound, so an empty template never appears.
        addPlaceLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        NotificationManager.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        NotificationManager.register(this, EnumSet.of(NotificationManager.Event.RULE_CHANGED));
        // Rule changes made while the page was not in front are shown now.
        onEvent(NotificationManager.Event.RULE_CHANGED, getClass(), null);
    }

    @Override
    public void onDestroyView() {
        // Releases the ad resources together with the view that displays them.
        if (nativeAd != null)
            nativeAd.destroy();

        super.onDestroyView();
    }

    /**
     * Same rule as in the allowed list: the three views show only when the list has no items.
     */
    private void updateEmptyViews() {
        blankImage.setVisibility(Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() != 0 ? View.GONE : View.VISIBLE);
        header.setVisibility(Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() != 0 ? View.GONE : View.VISIBLE);
        description.setVisibility(Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onEvent(NotificationManager.Event eventType, Class<?> invoker, Object extras) {
        @SuppressWarnings("Annotator")
        boolean shouldDisplayAlias = Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean();

        // The event arguments are ignored; every event requeries the black list and recomputes the
        // empty state.
        adapter.swapData(ContactListAdapter.withRules(new ContactLookup().query(Constants.PermissionType.BLACK_LIST, null, null, true, false, shouldDisplayAlias), Constants.PermissionType.BLACK_LIST));
        updateEmptyViews();
    }
}
