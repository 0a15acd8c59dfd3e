/*
 * Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubStaticNativeAdRenderer: draws a native ad into the
 * views that a ViewBinder names (the stand-in ad network never delivers an ad to draw).
 */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
	private final ViewBinder viewBinder;

	public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
		this.viewBinder = viewBinder;
	}
}
