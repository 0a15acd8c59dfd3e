/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.interstitial.InterstitialAd: there
 * is no ad network here, so a load reports no fill and no interstitial ever exists.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
	public static void load(Context context, String adUnitId, AdRequest request,
			final InterstitialAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(
				new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")));
	}

	/** Shows the loaded ad over the activity. */
	public abstract void show(Activity activity);
}
