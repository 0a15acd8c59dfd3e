/*
 * Hosts a three-page pager (recent calls, blocked calls, contacts) under a tab strip, with a
 * premium banner and a toolbar whose menu depends on the page. onViewCreated binds the views,
 * builds the pager and tab titles, and routes each page change to updateTabViews, which redraws
 * every tab and then rebuilds the toolbar. onResume refreshes the banner, may jump to a page
 * chosen from preferences, and 100 ms later resets call counters and badges. The clear actions run
 * only after a confirmation dialog; they then change the stored data and redraw the tabs.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.recent;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mypurchase.MySubscriptions;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.seltavio.cca.core.CCAService;
import unnamed.BaseFragment;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.CallLogEntry;
import unnamed.DialogUtils;
import unnamed.TabPagerAdapter;
import com.seltavio.cca.core.configuration.Constants;
import androidx.core.content.ContextCompat;

public class RecentCallsFragment extends BaseFragment {

    public TabPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    public LinearLayout trialBanner;
    public LinearLayout notTrialBanner;
    public LinearLayout banner;
    public ViewPager2 viewPager;
    public TextView bannerStatus;
    public TextView bannerSubtitle;
    public TextView goPremiumButton;

    /**
     * Every tab gets a new custom view from the adapter: the active tab gets the selected style
     * and background, and the rest get the plain style. Ending with updateToolbar keeps the menu
     * matched to the active page.
     */
    private void updateTabViews(int activePosition) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != activePosition) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setCustomView(null);
                    tab.setCustomView(pagerAdapter.getTabView(i));
                }
            }
        }
        TabLayout.Tab selectedTab = tabLayout.getTabAt(activePosition);
        if (selectedTab != null) {
            View tabView = selectedTab.view;
            selectedTab.setCustomView(null);
            selectedTab.setCustomView(pagerAdapter.getSelectedTabView(activePosition));
            // Also set here because the first tab is selected while the mediator attaches, before
            // the selection listener below is added, so that listener never paints it.
            tabView.setBackgroundResource(R.drawable.tab_selected_background);
        }
        updateToolbar(activePosition);
    }

    /**
     * Resets the counters, marks calls viewed and refreshes the service, then redraws the
     * MainActivity badges from the new state. Requires a MainActivity host.
     */
    public final void resetCallService() {
        AppContext.CallControl.reset();
        Preferences.markViewed(Constants.ContentType.CALL);
        CCAService.refresh(activity);
        ((MainActivity) activity).updateBadges();
    }

    public final void setTabTitle(TabLayout.Tab tab, int position) {
        // The positions match the three pages; the default branch would leave a tab untitled.
        switch (position) {
            case 0:
                tab.setText(getResources().getString(R.string.recents));
                break;
            case 1:
                tab.setText(getResources().getString(R.string.blocked_calls));
                break;
            case 2:
                tab.setText(getResources().getString(R.string.contacts));
                break;
            default:
                break;
        }
    }

    public final void onTrialBannerClick(View v) {
        ((MainActivity) activity).showFragment(this, MySubscriptions.class, null);
    }

    public final void onGoPremiumClick(View v) {
        ((MainActivity) activity).showFragment(this, MySubscriptions.class, null);
    }

    /**
     * Clears the app's own recent entries, then deletes every row of the system call log because
     * the selection is null. That delete needs call log write permission and otherwise throws a
     * SecurityException.
     */
    public final void clearRecentCalls(int activePosition, DialogInterface dialog, int which) {
        new CallLogEntry().clearRecent();
        activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        pagerAdapter.notifyDataSetChanged();
        updateTabViews(activePosition);
    }

    /**
     * Returns false for every item, so the click is never reported as handled; only the clear item
     * opens a dialog.
     */
    public final boolean onRecentMenuSelected(int activePosition, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.clear_recent_calls) {
            DialogUtils.showClearConfirmation(getActivity(), DialogUtils.ClearType.RECENT_CALLS, (dialog, which) -> RecentCallsFragment.this.clearRecentCalls(activePosition, dialog, which));
        }
        return false;
    }

    public final void clearBlockedCalls(int activePosition, DialogInterface dialog, int which) {
        new CallLogEntry().clearBlocked();
        pagerAdapter.notifyDataSetChanged();
        // Keeps the pager on the blocked page after the adapter is notified and before the tabs
        // are redrawn.
        viewPager.setCurrentItem(activePosition);
        updateTabViews(activePosition);
    }

    public final boolean onBlockedMenuSelected(int activePosition, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.clear_blocked_calls) {
            DialogUtils.showClearConfirmation(getActivity(), DialogUtils.ClearType.BLOCKED_CALLS, (dialog, which) -> clearBlockedCalls(activePosition, dialog, which));
        }
        return false;
    }

    /**
     * A premium subscription hides the whole banner and returns early, skipping the listeners
     * below. Otherwise the two option flags act independently, so both the trial and the non-trial
     * parts may show at once.
     */
    public final void updateBannerState() {
        boolean premiumSubscription = DialogUtils.hasPremiumSubscription();
        if (premiumSubscription) {
            banner.setVisibility(View.GONE);
            return;
        }
        banner.setVisibility(View.VISIBLE);
        if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()) {
            int daysCount = Preferences.getTrialDaysLeft();
            // Example: with 3 days left, this picks the plural form for 3 and puts "3" into it;
            // the result is embedded in an HTML string and rendered as styled text.
            String daysStr = getResources().getQuantityString(R.plurals.daysCount, daysCount, daysCount);
            String bannerPart = getString(R.string.recent_baner_protection_level_trial, daysStr);
            Spanned bannerText = Html.fromHtml(bannerPart);
            bannerStatus.setText(bannerText);
            bannerStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.yellowBannerText));
            bannerSubtitle.setText(getContext().getString(R.string.days_to_expire));
        }
        notTrialBanner.setVisibility(Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() ? View.GONE : View.VISIBLE);
        trialBanner.setVisibility(Preferences.Option.IS_TRIAL_ENABLED.getBoolean() ? View.VISIBLE : View.GONE);
        trialBanner.setOnClickListener(this::onTrialBannerClick);
        goPremiumButton.setOnClickListener(this::onGoPremiumClick);
    }

    /**
     * The menu is cleared first, so page 2 ends up with no menu and shows the nav bar actions
     * instead. Each listener captures activePosition, so a menu acts for the page it was built
     * for.
     */
    public final void updateToolbar(int activePosition) {
        Toolbar toolbar = getToolbar();
        toolbar.getMenu().clear();
        switch (activePosition) {
            case 0:
                getNavBar().hideActions();
                toolbar.inflateMenu(R.menu.recent_calls_menu);
                toolbar.setOnMenuItemClickListener(item -> onRecentMenuSelected(activePosition, item));
                break;
            case 1:
                getNavBar().hideActions();
                toolbar.inflateMenu(R.menu.recent_blocked_calls_menu);
                toolbar.setOnMenuItemClickListener(item -> onBlockedMenuSelected(activePosition, item));
                break;
            case 2:
                getNavBar().showActions();
                break;
        }
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();
        // Hides the actions that page 2 may have shown, so they do not remain once this fragment
        // is inactive.
        getNavBar().hideActions();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recent_calls_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        tabLayout = v.findViewById(R.id.tabLayout);
        banner = v.findViewById(R.id.banner);
        trialBanner = v.findViewById(R.id.banner_period_left);
        notTrialBanner = v.findViewById(R.id.banner_not_trial_and_premium);
        bannerStatus = v.findViewById(R.id.banner_status);
        bannerSubtitle = v.findViewById(R.id.banner_subtitle);
        goPremiumButton = v.findViewById(R.id.go_premium);
        viewPager = v.findViewById(R.id.viewPager);
        // Three pages; an offscreen limit of 3 keeps all of them alive. With swiping disabled,
        // pages change only through tab taps or setCurrentItem.
        pagerAdapter = new TabPagerAdapter(this, 3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setUserInputEnabled(false);

        // Links tab taps to pager pages and titles each tab by its position.
        new TabLayoutMediator(tabLayout, viewPager, this::setTabTitle).attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.view.setBackgroundResource(R.drawable.tab_selected_background);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.view.setBackgroundResource(0);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Draws the tabs and toolbar for the first page before any page change is reported.
        updateTabViews(0);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateTabViews(position);
            }
        });
        // Raises the tab strip above any overlapping siblings in its parent.
        tabLayout.bringToFront();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBannerState();
        boolean callControlOn = Preferences.hasItems(Constants.ContentType.CALL, true);
        boolean useLegacy = Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean();
        boolean enableCallControl = Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean();
        // Example: with call items present, call control enabled and legacy mode off, the blocked
        // page opens without animation. With items present but call control disabled, recents
        // opens with animation. Any other mix leaves the current page.
        if (callControlOn && enableCallControl && !useLegacy) {
            viewPager.setCurrentItem(1, false);
        } else if (callControlOn && !enableCallControl) {
            viewPager.setCurrentItem(0);
        }
        // Deferred through the handler, so the reset runs after this resume returns.
        handler.postDelayed(this::resetCallService, 100);
    }
}
