package unnamed;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zentatix.android.everycallcontrol.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;

/**
 * Helper class for Ads.
 */
public class AdHelper {
    /**
     * Finds the next position at or after the given one that is not an ad.
     *
     * @param originalPosition the position to start from
     * @return the position of the next non-ad adapter item
     */
    public static int nextNonAdPosition(ListAdapter adapter, int originalPosition) {
        // A null or unwrapped adapter has no ads, so the position is already a content position.
        if (adapter == null) {
            return originalPosition;
        }
        if (adapter instanceof MoPubAdAdapter) {

            // Stops at the last item even if it is an ad, so the result never goes past itemCount
            // - 1. With an empty adapter the loop never runs and originalPosition comes back
            // unchanged.
            int itemCount = adapter.getCount();
            int nextPosition = originalPosition;

            MoPubAdAdapter moPubAdAdapter = (MoPubAdAdapter) adapter;
            // Check all items after the current position to find the next one that isn't an ad.
            while (nextPosition < itemCount - 1 &&
                    moPubAdAdapter.isAd(nextPosition)) {
                nextPosition++;
            }

            return nextPosition;
        }
        return originalPosition;
    }

    /**
     * Wraps an adapter with ads if appropriate
     *
     * @param activity the activity that holds the adapterView
     * @param adapter  the original adapter
     * @return the same adapter if ads aren't appropriate or a MoPub ad adapter
     */
    public static Adapter wrapWithAds(Activity activity, Adapter adapter) {

        // When ads are off, the caller gets its own adapter back. The other helpers then see no
        // MoPubAdAdapter and do nothing.
        if (!AppContext.isAdsEnabled() || AppContext.isAdFree()) {
            return adapter;
        }

        // Maps native ad fields onto views inside R.layout.flurry_ads_item, so every id here must
        // exist in that layout.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.flurry_ads_item)
                .titleId(R.id.newsTitle)
                .textId(R.id.newsSummary)
                .mainImageId(R.id.mainImage)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer rendererConfiguration = new MoPubStaticNativeAdRenderer(viewBinder);

        // Ad slots come from server positioning, not fixed positions in code.
        MoPubNativeAdPositioning.MoPubServerPositioning moPubServerPositioning = MoPubNativeAdPositioning.serverPositioning();
        MoPubAdAdapter moPubAdAdapter = new MoPubAdAdapter(activity, adapter, moPubServerPositioning);
        // The renderer is registered before the adapter is returned, so it is in place before any
        // loadAds2 call.
        moPubAdAdapter.registerAdRenderer(rendererConfiguration);

        return moPubAdAdapter;
    }

    /**
     * Only a MoPubAdAdapter holds ads to release; null and plain adapters are ignored.
     */
    public static void destroyAds(Adapter adapter) {
        if (adapter == null) {
            return;
        }

        if (adapter instanceof MoPubAdAdapter) {
            ((MoPubAdAdapter) adapter).destroy();
        }
    }

    /**
     * Loads new ads into the adapter
     */
    public static void loadAds2(Adapter adapter, String adUnitId) {
        if (adapter == null) {
            return;
        }

        if (adapter instanceof MoPubAdAdapter) {
            EnumSet desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, RequestParameters.NativeAdAsset.MAIN_IMAGE);
            RequestParameters requestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
            MoPubAdAdapter moPubAdAdapter = (MoPubAdAdapter) adapter;
            moPubAdAdapter.loadAds(adUnitId, requestParameters);
        }
    }

    /**
     * Refreshes the ads of the list's adapter
     */
    public static void refreshAds2(ListView adapterView, String adUnitId) {
        if (adapterView == null) {
            return;
        }

        // Acts on whatever adapter the list currently holds, so nothing happens unless the list
        // was given the wrapped adapter.
        ListAdapter adapter = adapterView.getAdapter();

        if (adapter == null) {
            return;
        }

        if (adapter instanceof MoPubAdAdapter) {
            MoPubAdAdapter moPubAdAdapter = (MoPubAdAdapter) adapter;
            moPubAdAdapter.refreshAds(adapterView, adUnitId);
        }
    }

    /**
     * Converts a position in the original adapter to its position in the ad-wrapped list. It is
     * unchanged when there is no wrapper.
     */
    public static int toAdjustedPosition(ListAdapter adapter, int position) {
        if (adapter == null) {
            return position;
        }

        if (adapter instanceof MoPubAdAdapter) {
            return ((MoPubAdAdapter)adapter).getAdjustedPosition(position);
        }

        return position;
    }
}
