/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.LoadAdError: why an ad did not load.
 */
package com.google.android.gms.ads;

public class LoadAdError {
	private final int code;
	private final String message;
	private final String domain;

	public LoadAdError(int code, String message, String domain) {
		this.code = code;
		this.message = message;
		this.domain = domain;
	}

	/** The answer of the stand-in ad network to every request: it has no ad to give. */
	static LoadAdError noFill() {
		return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
	}

	@Override
	public String toString() {
		return "{ Code: " + code + ", Message: " + message + ", Domain: " + domain + " }";
	}
}
