/*
 * Hosts the filter pages in a ViewPager2 under a TabLayout, with titles for position 0 (blocked
 * numbers) and position 1 (allowed numbers). TabLayoutMediator links the tabs to
 * CallFilterPagerAdapter pages and names them through configureTabTitle. On each page change
 * updateTabViews rebuilds every tab's custom view, giving the selected tab the selected view and
 * background. Swiping is off, so pages change only through the tabs, and legacy mode adds a titled
 * toolbar with a back button.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.callfilter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.zentatix.android.everycallcontrol.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import unnamed.BaseFragment;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.CallFilterPagerAdapter;

public class CallFilterFragment extends BaseFragment {

    public TabLayout tabLayout;
    public CallFilterPagerAdapter pagerAdapter;

    public CallFilterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_filter, container, false);

        setHasOptionsMenu(true);

        tabLayout = view.findViewById(R.id.tabLayout);
        // The adapter gets the number of tabs declared in the layout, before the mediator is
        // attached.
        pagerAdapter = new CallFilterPagerAdapter(this, tabLayout.getTabCount());
        ViewPager2 viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // recreate the list pages.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setUserInputEnabled(false);
        // Must follow setAdapter, since TabLayoutMediator.attach throws when the pager has no
        // adapter.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTabTitle(tab, position)).attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.view.setBackgroundResource(R.drawable.tab_selected_background);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Resource id 0 clears the highlight background.
                tab.view.setBackgroundResource(0);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Nothing to do here
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The pager reports its first page while it is laid out; tab views swapped in then
                // would keep no size, so the swap waits for the layout to end.
                tabLayout.post(() -> CallFilterFragment.this.updateTabViews(position));
            }
        });

        // Renders the first tab as selected right away, because the page callback only posts its
        // update.
        updateTabViews(0);
        // Raises the tab strip above its siblings so the pager cannot draw over it.
        tabLayout.bringToFront();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rebuilds the custom view of each tab and highlights the selected one.
     *
     * @param position Selected tab position.
     */
    public final void updateTabViews(int position) {
        // Each unselected tab gets a freshly built plain view from the adapter.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != position) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);

                if (tab == null)
                    continue;

                tab.setCustomView(null);
                tab.setCustomView(pagerAdapter.createTabView(i));
            }
        }

        TabLayout.Tab selectedTab = tabLayout.getTabAt(position);
        if (selectedTab != null) {
            // Background is set on the tab's own view, which wraps the custom view swapped in
            // below.
            View tabView = selectedTab.view;
            selectedTab.setCustomView(null);
            selectedTab.setCustomView(pagerAdapter.createSelectedTabView(position));
            tabView.setBackgroundResource(R.drawable.tab_selected_background);
        }
    }

    /**
     * Positions other than 0 and 1 leave the tab text unset.
     */
    public final void configureTabTitle(TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setText(getResources().getString(R.string.blocked_numbers));
                break;
            case 1:
                tab.setText(getResources().getString(R.string.allowed_numbers));
                break;
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        // Outside legacy mode only the base toolbar setup applies.
        if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean())
            getNavBar().showTitleWithBack(getString(R.string.filter_all), view -> onBackClicked(view));
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }
}
