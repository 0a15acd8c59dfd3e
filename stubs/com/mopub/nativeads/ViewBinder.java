/*
 * Stand-in for the MoPub SDK's com.mopub.nativeads.ViewBinder: the layout of a native ad row and the ids
 * of the views that get the ad's title, text, images and call to action.
 */
package com.mopub.nativeads;

public class ViewBinder {
	final int layoutId;
	final int titleId;
	final int textId;
	final int mainImageId;
	final int iconImageId;
	final int callToActionId;
	final int privacyInformationIconImageId;

	private ViewBinder(Builder builder) {
		layoutId = builder.layoutId;
		titleId = builder.titleId;
		textId = builder.textId;
		mainImageId = builder.mainImageId;
		iconImageId = builder.iconImageId;
		callToActionId = builder.callToActionId;
		privacyInformationIconImageId = builder.privacyInformationIconImageId;
	}

	public static class Builder {
		private final int layoutId;
		private int titleId;
		private int textId;
		private int mainImageId;
		private int iconImageId;
		private int callToActionId;
		private int privacyInformationIconImageId;

		public Builder(int layoutId) {
			this.layoutId = layoutId;
		}

		public Builder titleId(int id) {
			titleId = id;
			return this;
		}

		public Builder textId(int id) {
			textId = id;
			return this;
		}

		public Builder mainImageId(int id) {
			mainImageId = id;
			return this;
		}

		public Builder iconImageId(int id) {
			iconImageId = id;
			return this;
		}

		public Builder callToActionId(int id) {
			callToActionId = id;
			return this;
		}

		public Builder privacyInformationIconImageId(int id) {
			privacyInformationIconImageId = id;
			return this;
		}

		public ViewBinder build() {
			return new ViewBinder(this);
		}
	}
}
