/*
 * Stand-in for Google's native ad templates, com.google.android.ads.nativetemplates.NativeTemplateStyle:
 * the look of a TemplateView (the callers use the default style only).
 */
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {
	private NativeTemplateStyle() {
	}

	public static class Builder {
		public NativeTemplateStyle build() {
			return new NativeTemplateStyle();
		}
	}
}
