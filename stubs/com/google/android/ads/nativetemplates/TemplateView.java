/*
 * Stand-in for Google's native ad templates, com.google.android.ads.nativetemplates.TemplateView: a view
 * that shows one native ad in a fixed template (the stand-in ad network never delivers one).
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
	private NativeTemplateStyle styles;
	private NativeAd nativeAd;

	public TemplateView(Context context) {
		super(context);
	}

	public TemplateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setStyles(NativeTemplateStyle styles) {
		this.styles = styles;
	}

	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
	}
}
