/*
 * Stand-in for the MoPub SDK's com.mopub.nativeads.RequestParameters: what a native ad request asks for.
 */
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
	public enum NativeAdAsset {
		TITLE, TEXT, MAIN_IMAGE, CALL_TO_ACTION_TEXT
	}

	private final EnumSet<NativeAdAsset> desiredAssets;

	private RequestParameters(EnumSet<NativeAdAsset> desiredAssets) {
		this.desiredAssets = desiredAssets;
	}

	public static class Builder {
		private EnumSet<NativeAdAsset> desiredAssets;

		public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
			this.desiredAssets = EnumSet.copyOf(desiredAssets);
			return this;
		}

		public RequestParameters build() {
			return new RequestParameters(desiredAssets);
		}
	}
}
