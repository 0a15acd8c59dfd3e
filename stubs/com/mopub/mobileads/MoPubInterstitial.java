/*
 * Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubInterstitial, a full-screen ad: there is no ad
 * network here, so an interstitial is never ready and showing one does nothing.
 */
package com.mopub.mobileads;

public class MoPubInterstitial {
	private boolean ready;

	public boolean isReady() {
		return ready;
	}

	/** Shows the ad when one has loaded; returns whether it was shown. */
	public boolean show() {
		if (!ready)
			return false;
		ready = false;
		return true;
	}
}
