/*
 * Fills the about screen from app data and stored preferences. It shows a version footer with a
 * clickable terms link, the recent changes read from an HTML asset, a subscription status line and
 * the time of the last community list sync. setupNavBar configures the title bar. onCreateView
 * only inflates the layout, and onViewCreated fills every section once the view hierarchy exists.
 */
package com.zentatix.android.everycallcontrol;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.ui.CCANavBar;

import unnamed.BaseFragment;
import unnamed.BuildInfo;
import unnamed.UiUtils;

public class MoreAboutFragment extends BaseFragment {


    @Override
    public void setupNavBar( CCANavBar bar ) {

        // The bar setters return the bar, so the back button is added in the same chain.
        bar.setTitle( R.string.moreAbout )
                .showBackButton();
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate( R.layout.more_about_main, container, false );

        return v;
    }


    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {

        super.onViewCreated( view, savedInstanceState );

        // populate the about section
        {
            TextView aboutSectionFooter = (TextView) view.findViewById( R.id.about_section_footer );

            // The format arguments are the version name plus the flavor suffix, the build name,
            // and the terms link twice. Html.fromHtml turns the formatted markup into styled text
            // with link spans.
            aboutSectionFooter.setText( Html.fromHtml( getString( R.string.about_cc,
                    BuildInfo.getVersionName() + Constants.Flavor.getSuffix(),
                    BuildInfo.getBuildName(),
                    "https://www.vendor.example/terms-and-privacy",
                    "https://www.vendor.example/terms-and-privacy" ) ) );

            aboutSectionFooter.setLinkTextColor( getResources().getColor( R.color.link_color ) );
            // Without LinkMovementMethod the link spans are drawn but do not respond to taps.
            aboutSectionFooter.setMovementMethod( LinkMovementMethod.getInstance() );
        }

        // populate the recent changes section
        {
            // The asset is read through the app context, and its HTML is rendered the same way as
            // the footer.
            String recentChanges = UiUtils.readAsset( "whatsnew.html", app );

            TextView recentChangesView = (TextView) view.findViewById( R.id.recent_changes_section );
            recentChangesView.setText( Html.fromHtml( recentChanges ) );
            recentChangesView.setLinkTextColor( getResources().getColor( R.color.link_color ) );
            recentChangesView.setMovementMethod( LinkMovementMethod.getInstance() );
        }

        ScrollView scrollView = (ScrollView) view.findViewById( R.id.scroll_container );
        // The cast assumes the scroll view's parent uses margin-aware layout params, so that the
        // top margin can be changed below.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();

        // subscription status
        {
            TextView premiumView = (TextView) view.findViewById( R.id.about_premium );

            Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();

            // the premium info view is always shown
            premiumView.setVisibility( View.VISIBLE );

            // Trial takes precedence, then enhanced caller ID selects the premium text, and
            // everything else gets the pro text. For example, trial and enhanced caller ID both
            // enabled still shows the trial text.
            premiumView.setText( Preferences.Option.IS_TRIAL_ENABLED.getBoolean() ?
                    R.string.about_cc_trial : Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean() ?
                    R.string.about_cc_premium : R.string.about_cc_pro
            );

            // 24 dp is converted to pixels. The params are then set again so the layout picks up
            // the changed margin.
            lp.topMargin = UiUtils.dpToPx( 24 );

            scrollView.setLayoutParams( lp );
        }

        // community blacklist status
        {
            // The span is measured against the current time with one-second resolution.
            String relativeTime = (String)DateUtils.getRelativeTimeSpanString(
                    Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.getLong(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS );

            TextView extraInfo = (TextView) view.findViewById( R.id.extra_info );
            // A stored sync time of zero or less means no sync has happened, so the "never" text
            // replaces the relative span, which would otherwise describe the epoch.
            extraInfo.setText( getString( R.string.msg_about_community_last_update,
                    Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.getLong() <= 0 ?
                            getString( R.string.msg_never_community_update ) : relativeTime ) );
        }
    }
}
