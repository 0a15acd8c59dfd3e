/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.nativead.NativeAd: a loaded native
 * ad (the stand-in ad network never delivers one).
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
	public abstract void destroy();

	public interface OnNativeAdLoadedListener {
		void onNativeAdLoaded(NativeAd ad);
	}
}
