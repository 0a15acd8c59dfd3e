/*
 * Hosts a two-page pager of recent activity and runs its network loads. It shares a
 * RecentActivityViewModel, scoped to the host activity, with its tab fragments. Tabs post to
 * reportsRequested or statsRequested, and this fragment answers by starting a background job. The
 * matching on_..._success or on_..._failure handler then writes lastUpdated, refreshing,
 * statsLoaded and callLogChanged for the tabs to observe. A connectivity receiver, registered only
 * between onResume and onPause, mirrors the online state into connectionState and reloads when the
 * data is stale.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.recentActivity;

import com.seltavio.cca.core.api.Protocol;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.zentatix.android.everycallcontrol.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import unnamed.BaseFragment;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.ActivityPagerAdapter;
import unnamed.CommunityStats;
import unnamed.RecentActivityViewModel;

public class RecentActivityFragment extends BaseFragment {
    public TabLayout tabLayout;
    /**
     * Obtained in onViewCreated from the activity's ViewModelProvider, so it is the same instance
     * the tab fragments get. The receiver and the job handlers assume it is already set.
     */
    public RecentActivityViewModel viewModel;

    public ActivityPagerAdapter pagerAdapter;

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
            getNavBar().showTitleWithBack(
                    this.getString(R.string.recent_activity_title),
                    this::onBackClicked
            );
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept in the inherited activity field, which is used to register and unregister the
        // receiver and to dispatch back presses.
        this.activity = activity;
    }

    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTIVITY_ACTION broadcasts with a non-null action are handled.
            // connectionState gets the current online flag whether the connection went up or down.
            if (intent != null && intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                viewModel.connectionState.setValue(AppContext.isOnline());
                // Reload when back online and the data is missing or older than 15 minutes
                if (AppContext.isOnline() && (viewModel.lastUpdated == 0 || viewModel.lastUpdated < System.currentTimeMillis() - 900000L)) {
                    // With lastUpdated ten minutes old, 600000 ms is under 900000, so nothing
                    // reloads. At zero, or at sixteen minutes, both jobs start, and refreshing
                    // shows the spinner until the reports handler clears it.
                    viewModel.refreshing.setValue(true);
                    loadReports();
                    loadStats();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.recent_activity, container, false);
        return view;
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay balanced.
        this.activity.unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume so broadcasts arrive only while the fragment is resumed.
        // onViewCreated has already set viewModel by this point.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.activity.registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(R.id.tabHost);
        ViewPager2 viewPager2 = view.findViewById(R.id.recentActivityViewPager);

        // Two pages, matching the two positions that setTabTitle names.
        pagerAdapter = new ActivityPagerAdapter(this, 2);
        viewPager2.setAdapter(pagerAdapter);
        // Swiping is off, so pages change only through tab taps routed by the mediator.
        viewPager2.setUserInputEnabled(false);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> {
                    setTabTitle(tab, position);

                }
        );
        tabLayoutMediator.attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab gets the highlight background, and an unselected one drops to
                // no background through resource id 0.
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
        tabLayout.bringToFront();

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                highlightTab(position);
            }
        });

        // Highlights the first tab up front, so it is marked before any page change is reported.
        highlightTab(0);


        viewModel = new ViewModelProvider(requireActivity()).get(RecentActivityViewModel.class);

        // Any posted value triggers a load, because the handlers ignore the Boolean itself.
        viewModel.reportsRequested.observe(getViewLifecycleOwner(), this::onReportsRequested);
        viewModel.statsRequested.observe(getViewLifecycleOwner(), this::onStatsRequested);
    }

    private void highlightTab(int position) {
        // Reset the custom views of the other tabs, then mark the selected one
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != position) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    // The old custom view is detached before the adapter's plain tab view is set
                    // in its place.
                    tab.setCustomView(null);
                    tab.setCustomView(pagerAdapter.getTabView(i));
                }
            }
        }

        TabLayout.Tab selectedTab = tabLayout.getTabAt(position);
        if (selectedTab != null) {
            View tabView = selectedTab.view;
            selectedTab.setCustomView(null);
            selectedTab.setCustomView(pagerAdapter.getSelectedTabView(position));

            tabView.setBackgroundResource(R.drawable.tab_selected_background);
        }
    }

    private void setTabTitle(TabLayout.Tab tab, int position) {
        // Positions other than 0 and 1 leave the tab text untouched.
        switch (position) {
            case 0:
                tab.setText(getResources().getString(R.string.tab_community_activity));
                break;

            case 1:
                tab.setText(getResources().getString(R.string.tab_user_activity));
                break;
        }
    }

    private void onBackClicked(View v) {
        activity.onBackPressed();
    }

    public void loadStats() {
        // The key matches the names of the on_get_stats handlers below.
        BackgroundWorker.start(
                "get_stats",
                this,
                new CommunityStatsJob()
        );
    }

    public void loadReports() {
        BackgroundWorker.start(
                "get_reports_activity",
                this,
                new UserActivityJob()
        );
    }

    /**
     * Static, so the job keeps no reference to the fragment. It signals completion without a
     * payload.
     */
    public static class UserActivityJob implements BackgroundJob {

        @Override
        public void run(BackgroundWorker background, Intent intent) {
            // Any Throwable from the call is caught and turned into an APIException with code 500
            // that carries the original message, so the worker gets either finish or fail.
            try {
                Protocol.getRecentActivity();
                background.finish(intent);

            } catch (Throwable e) {
                // return error to on_get_reports_activity_failure() continuation
                background.fail(intent, new Protocol.APIException(e.getMessage(), 500));
            }
        }
    }

    public static class CommunityStatsJob implements BackgroundJob {

        @Override
        public void run(BackgroundWorker background, Intent intent) {
            try {
                // Returns the statsData Protocol already holds; this job makes no fetch call.
                CommunityStats.StatsData statsData = Protocol.statsData;

                // return completion to on_get_stats_success() continuation
                background.finish(intent, statsData);

            } catch (Throwable e) {
                // return error to on_get_stats_failure() continuation
                background.fail(intent, new Protocol.APIException(e.getMessage(), 500));
            }
        }
    }

    public void on_get_stats_success(CommunityStats.StatsData result) {
        // Stamping lastUpdated here and in the reports handler restarts the 15-minute staleness
        // window that the receiver and the community tab check.
        viewModel.lastUpdated = System.currentTimeMillis();
        viewModel.statsLoaded.setValue(true);
    }

    public void on_get_stats_failure(Integer code, String message, Protocol.APIException error) {
        // Tab fragments re-read the cached stats on any statsLoaded value, so failure still
        // refreshes their header from preferences.
        viewModel.statsLoaded.setValue(false);
    }

    public void on_get_reports_activity_success() {
        viewModel.lastUpdated = System.currentTimeMillis();
        // Clears the spinner that the tabs mirror and tells them to requery their call-log
        // cursors.
        viewModel.refreshing.setValue(false);
        viewModel.callLogChanged.setValue(true);
    }

    public void on_get_reports_activity_failure() {
        // Only a true callLogChanged makes a tab requery, so a failure leaves the lists as they
        // were.
        viewModel.refreshing.setValue(false);
        viewModel.callLogChanged.setValue(false);
    }


    public final void onReportsRequested(Boolean requested) {
        loadReports();
    }

    public final void onStatsRequested(Boolean requested) {
        loadStats();
    }
}
