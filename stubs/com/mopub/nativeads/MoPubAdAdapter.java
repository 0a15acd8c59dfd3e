/*
 * Stand-in for the MoPub SDK's com.mopub.nativeads.MoPubAdAdapter, a list adapter that places native ads
 * between the rows of the app's adapter: there is no ad network here, so no ad is ever placed and the
 * rows of the wrapped adapter are shown as they are.
 */
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MoPubAdAdapter extends BaseAdapter {
	private final Adapter originalAdapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public MoPubAdAdapter(Activity activity, Adapter originalAdapter,
			MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
		this.originalAdapter = originalAdapter;
		originalAdapter.registerDataSetObserver(observer);
	}

	public void registerAdRenderer(MoPubStaticNativeAdRenderer adRenderer) {
	}

	/** Asks the ad network for ads; the stand-in network has none, so the list keeps no ad rows. */
	public void loadAds(String adUnitId, RequestParameters requestParameters) {
	}

	public void refreshAds(ListView listView, String adUnitId) {
		loadAds(adUnitId, null);
	}

	public void destroy() {
		originalAdapter.unregisterDataSetObserver(observer);
	}

	public boolean isAd(int position) {
		return false;
	}

	public int getAdjustedPosition(int originalPosition) {
		return originalPosition;
	}

	@Override
	public int getCount() {
		return originalAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return originalAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return originalAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return originalAdapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return originalAdapter.getView(position, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return originalAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return originalAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEnabled(int position) {
		return !(originalAdapter instanceof ListAdapter) || ((ListAdapter) originalAdapter).isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !(originalAdapter instanceof ListAdapter) || ((ListAdapter) originalAdapter).areAllItemsEnabled();
	}
}
