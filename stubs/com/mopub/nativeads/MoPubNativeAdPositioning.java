/*
 * Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubNativeAdPositioning: where ads go in a list, here
 * only the "as the ad server says" positioning that the app asks for.
 */
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {
	public static MoPubServerPositioning serverPositioning() {
		return new MoPubServerPositioning();
	}

	public static class MoPubServerPositioning {
		MoPubServerPositioning() {
		}
	}
}
