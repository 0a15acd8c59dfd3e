/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest: a request for one ad,
 * with the SDK's error code for an ad network that has no ad to give.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
