/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdView, a banner view: there is no
 * ad network here, so every load reports no fill and the view stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (destroyed)
			return;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!destroyed && adListener != null)
				adListener.onAdFailedToLoad(LoadAdError.noFill());
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
		adListener = null;
		removeAllViews();
	}
}
