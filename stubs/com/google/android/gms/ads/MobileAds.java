/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.MobileAds: there is no ad network
 * here, so initialization completes at once with no ad network adapters.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	public static void initialize(Context context, final OnInitializationCompleteListener listener) {
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
	}
}
