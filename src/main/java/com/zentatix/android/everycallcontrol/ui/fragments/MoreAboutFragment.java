/*
 * Builds the About screen: it fills the footer from a formatted HTML string resource and the
 * recent changes from the whatsnew.html asset, both with tappable links. It shows a plan label
 * only when premium service is on, and reports when community data was last synced.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import unnamed.BaseFragment;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.DialogUtils;
import com.seltavio.cca.core.configuration.Constants;

public class MoreAboutFragment extends BaseFragment {
	private void onBackClicked(View v) {
		this.activity.onBackPressed();
	}

	@Override
	public void setupToolbar() {
		super.setupToolbar();
		getNavBar().showTitleWithBack(getString(R.string.moreAbout), v -> onBackClicked(v));
	}
	
	public MoreAboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.more_about_main, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextView aboutSectionFooter = (TextView) view.findViewById(R.id.about_section_footer);
		// Arguments are the app name plus flavor suffix, the version name and the same terms
		// address twice.
		String content = getString(R.string.about_cc,
				AppContext.getAppName() + Constants.Flavor.getSuffix(),
				AppContext.getVersionName(),
				"https://www.vendor.example/terms-and-privacy",
				"https://www.vendor.example/terms-and-privacy");
		aboutSectionFooter.setText(Html.fromHtml(content));
		aboutSectionFooter.setLinkTextColor(getResources().getColor(R.color.link_color));
		// LinkMovementMethod makes the links in the rendered HTML tappable.
		aboutSectionFooter.setMovementMethod(LinkMovementMethod.getInstance());

		String whatsnew = DialogUtils.readAsset("whatsnew.html", activity);
		TextView recentChangesSection = (TextView) view.findViewById(R.id.recent_changes_section);
		recentChangesSection.setText(Html.fromHtml(whatsnew));
		recentChangesSection.setLinkTextColor(getResources().getColor(R.color.link_color));
		recentChangesSection.setMovementMethod(LinkMovementMethod.getInstance());

		ScrollView scrollContainer = (ScrollView) view.findViewById(R.id.scroll_container);
		ViewGroup.MarginLayoutParams scrollTopMargin = ((ViewGroup.MarginLayoutParams) scrollContainer.getLayoutParams());
		TextView aboutPremium = (TextView) view.findViewById(R.id.about_premium);
		// Trial text takes precedence; otherwise the enhanced caller ID option picks premium over
		// pro. The scroll view gets a 24 dp top margin only while the label is shown.
		if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()) {
			aboutPremium.setVisibility(View.VISIBLE);
			if(Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
				aboutPremium.setText(R.string.about_cc_trial);
			} else {
				if(Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean()) {
					aboutPremium.setText(R.string.about_cc_premium);
				} else {
					aboutPremium.setText(R.string.about_cc_pro);
				}
			}
			scrollTopMargin.topMargin = DialogUtils.dpToPx(24);
		} else {
			aboutPremium.setVisibility(View.GONE);
			scrollTopMargin.topMargin = DialogUtils.dpToPx(0);
		}
		// Setting the params again makes the changed margin take effect.
		scrollContainer.setLayoutParams(scrollTopMargin);

		Preferences.Option IntKey = Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME;
		// A minimum resolution of 1000 ms gives spans in seconds or coarser. A stored time of zero
		// or less means no sync has happened, so the never text replaces the span.
		String relativeTimeSpanString = (String) DateUtils.getRelativeTimeSpanString(IntKey.getLong(),System.currentTimeMillis(),1000L);
		((TextView) view.findViewById(R.id.extra_info)).setText(getString(R.string.msg_about_community_last_update, IntKey.getLong() <= 0 ? getString(R.string.msg_never_community_update) : relativeTimeSpanString));
	}
}
