package unnamed;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * The ad slot of a screen: a banner (adView) and the native ad shown in it (ad). Ads are requested
 * only while they are enabled; the screen pauses the slot when it goes away and releases it at the
 * end.
 */
public class AdController {
	private final Context context;
	public AdView adView;
	public NativeAd ad;

	public AdController(Context context) {
		this.context = context;
	}

	/** Creates the banner and requests an ad for it, if ads are enabled. */
	public void loadAd() {
		if (!AppContext.isAdsEnabled())
			return;
		if (adView == null)
			adView = new AdView(context);
		adView.loadAd(new AdRequest.Builder().build());
	}

	/** Pauses the banner while its screen is not shown. */
	public void pause() {
		if (adView != null)
			adView.pause();
	}

	/** Drops the banner. */
	public void destroyAd() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	/** Drops the banner and the native ad. */
	public void release() {
		destroyAd();
		if (ad != null) {
			ad.destroy();
			ad = null;
		}
	}
}
