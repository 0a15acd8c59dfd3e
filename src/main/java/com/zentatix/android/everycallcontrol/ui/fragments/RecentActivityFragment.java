/*
 * Shows a list of recent community or user activity under a collapsible header that holds a
 * protection-status button, a phone-number lookup box and a stats footer. Rows come from
 * ActivityFilter cursors, which RecentActivityAdapter wraps with one extra header row and one
 * extra footer row, and ItemViewHolder formats each entry. A drag on the list first resizes the
 * header and only then hands touches back to the list or to pull-to-refresh. Pull-to-refresh,
 * startup and reconnection all start a background reports job, and its success callback re-queries
 * the current tab. onViewCreated must build the views and adapter before onResume, which relies on
 * them.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import unnamed.CommunityStats;
import com.seltavio.cca.core.api.Protocol;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.ui.AutoComplete;
import com.seltavio.cca.ui.MultiStateButton;
import com.seltavio.cca.util.UrlImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseFragment;
import unnamed.DialogUtils;
import com.seltavio.cca.ui.CCANavBar;
import unnamed.ActivityFilter;
import unnamed.CallLogEntry;
import unnamed.LogHelper;
import unnamed.SearchCallLogAdapter;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.AppContext;

/**
 * The public int fields hold pixel sizes and the tab index shared by the touch listener,
 * layoutHeader and the static accessors at the end of the class.
 */
public class RecentActivityFragment extends BaseFragment {
    public ImageView statsShield;
    public AutoComplete lookupInput;
    public LinearLayout footer;
    public LinearLayout titleLayout;
    public SwipeRefreshLayout swipeContainer;
    public TabHost tabHost;
    public int currentTab;
    public int headerMaxHeight;
    public int footerMaxHeight;
    public int headerMinHeight;
    public FrameLayout headerContainer;
    public TextView footerText;
    public int shieldWidth;
    public int shieldHeight;
    public TextView noInternetText;
    public MultiStateButton protectionButton;
    public RecyclerView recyclerView;
    /**
     * Replaced by bindAdapter on every tab switch; onResume only swaps its cursor through
     * updateFilter.
     */
    public RecentActivityAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored in the inherited activity field, which the adapter, view holders and static
        // accessors read as their Context.
        this.activity = activity;
    }

    @Override
    public void setupToolbar() {
        CCANavBar menu = getNavBar();
        menu.setTitle(getString(R.string.activity_tab));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recent_activity, container, false);
    }

    @Override
    public void onPause() {
        // Pairs with the registration at the end of onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay balanced.
        activity.unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reselects the cursor for whichever tab is showing, so needs the adapter that
        // onViewCreated creates.
        updateFilter();
        updateProtectionLevel();

        // Only hides content when offline; showing it again is left to the connectivity receiver
        // or a pull-to-refresh.
        if(!AppContext.isOnline()) {
            tabHost.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            swipeContainer.setEnabled(false);
            noInternetText.setVisibility(View.VISIBLE);
        }

        // Deferred to a later main-loop message, so the back-stack count is read after onResume
        // returns rather than during it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The back button shows only when the support fragment manager has at least one
                // back-stack entry.
                if (((FragmentActivity)getHostActivity(RecentActivityFragment.this)).getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getNavBar().showBackButton();
                }
            }
        });

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the activity, not the fragment, so it must be removed in onPause with the
        // same activity reference.
        activity.registerReceiver(connectivityReceiver, filter);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get all views
        recyclerView = (RecyclerView) view.findViewById(R.id.recentActivityItems);
        // Feeds the lookup box's suggestion dropdown with all call-log entries; this local adapter
        // is separate from the adapter field that backs the list.
        SearchCallLogAdapter adapter = new SearchCallLogAdapter(activity, new CallLogEntry().queryAll(false));

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        statsShield = (ImageView)view.findViewById(R.id.stats_shield);
        lookupInput = (AutoComplete)view.findViewById(R.id.lookup_number);
        protectionButton = (MultiStateButton) view.findViewById(R.id.protectionStatusLabel);
        protectionButton.setTextAppearance(R.style.protection_level_btn);
        noInternetText = (TextView) view.findViewById(R.id.no_internet);
        footer = (LinearLayout) view.findViewById(R.id.footer);
        titleLayout = (LinearLayout) view.findViewById(R.id.recent_activity_title);
        headerContainer = (FrameLayout) view.findViewById(R.id.recent_activity_header);
        footerText = (TextView) view.findViewById(R.id.footer_text);

        // Lower bound for the header while collapsing; the upper bound is only known after layout,
        // in the posted runnable below.
        headerMinHeight = getResources().getDimensionPixelSize(R.dimen.height_130dp);
        // The shield's layout-param size is saved as its full size, which layoutHeader scales down
        // in proportion to the header height.
        shieldHeight = statsShield.getLayoutParams().height;
        shieldWidth = statsShield.getLayoutParams().width;

        view.post(new Runnable() {
            @Override
            public void run() {
                // runs after layout, so the measured heights are known
                headerMaxHeight = headerContainer.getHeight(); //View container height
                final int maxDp = DialogUtils.dpToPx(90);
                // The footer's full height is capped at the pixel value of 90dp; for example, if
                // dpToPx(90) returns 270, a 300-px footer is capped at 270, while a 200-px footer
                // stays at 200.
                footerMaxHeight = footer.getHeight() <= maxDp ? footer.getHeight() : maxDp;
            }
        });

        final TextWatcher protectionButtonWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Refreshes only at lengths 0 and 1, which is where the input crosses between
                // empty and non-empty and so where the button state can change; typing "5"
                // switches it to the lookup state, and longer input skips the refresh.
                if(s.length() <= 1) {
                    refreshProtectionLevel(RecentActivityFragment.this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        };
        lookupInput.addTextChangedListener(protectionButtonWatcher);
        lookupInput.setAdapter(adapter);

        // Picking a suggestion fills in the number and then runs the same path as tapping the
        // protection button.
        lookupInput.setOnItemClickListener((parent, view1, position, id) -> onLookupItemClick(parent, view1, position, id));

        lookupInput.setOnTouchListener((view1, motionEvent) -> onLookupTouch(view1, motionEvent));

        lookupInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onLookupEditorAction(textView, actionId, keyEvent));

        // Sets the initial button state; lookupInput must already be found, because the state
        // depends on its text.
        updateProtectionLevel();

        protectionButton.setOnClickListener(view1 -> onProtectionStatusClick(view1));

        tabHost = (TabHost)view.findViewById(R.id.tabHost);

        tabHost.setup();

        TabHost.TabSpec spec1=tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.community_tab);
        spec1.setIndicator(createTabView(tabHost.getContext(), R.string.tab_community_activity));
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2=tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.user_tab);
        spec2.setIndicator(createTabView(tabHost.getContext(), R.string.tab_user_activity));
        tabHost.addTab(spec2);


        // Tab 0 is the community tab and tab 1 is the user tab, which is the mapping the listener
        // below and updateFilter both rely on.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                currentTab = tabHost.getCurrentTab();
                // Each switch builds a fresh adapter through bindAdapter, which closes the
                // previous cursor.
                Cursor cursor = currentTab == 0 ? new ActivityFilter().query(ActivityFilter.Type.COMMUNITY_ACTIVITY) : new ActivityFilter().query(ActivityFilter.Type.USER_ACTIVITY);
                bindAdapter(cursor);
            }
        });

        // Both tabs are bound in turn, so the user-activity cursor is the one left bound; onResume
        // then calls updateFilter, which swaps in the cursor for the visible tab.
        Cursor cursor = new ActivityFilter().query(ActivityFilter.Type.COMMUNITY_ACTIVITY);
        bindAdapter(cursor);

        cursor = new ActivityFilter().query(ActivityFilter.Type.USER_ACTIVITY);
        bindAdapter(cursor);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            // Raw Y of the previous touch point, or -1 after a finger lifts so the next move
            // starts a new baseline.
            public float downY;
            // Copies of non-move events held back while the header consumes the gesture, so the
            // list can be replayed a complete down/up sequence when it takes over.
            public List<MotionEvent> pendingEvents = new ArrayList<>();

            // Replays the held events to the list in their original order, then empties the queue
            // so they are not delivered twice.
            public final void flushPendingEvents() {
                for (MotionEvent event : pendingEvents)
                    getRecyclerView(RecentActivityFragment.this).onTouchEvent(event);
                pendingEvents.clear();
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_MOVE)
                    pendingEvents.add(MotionEvent.obtain(event));

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    downY = event.getRawY();

                if (event.getAction() == MotionEvent.ACTION_UP)
                    downY = -1;

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (downY == -1)
                        downY = event.getRawY();

                    // A positive diff means the finger moved up, which collapses the header, and a
                    // negative diff means it moved down, which expands it.
                    final int diff = (int) (downY - event.getRawY());
                    final int startHeight = getHeaderContainer(RecentActivityFragment.this).getHeight();

                    // Pull-to-refresh stays off while the header is resizing and is enabled again
                    // only once the header is fully open and the drag continues downward.
                    getSwipeContainer(RecentActivityFragment.this).setEnabled(false);

                    // When dragging down while the list is scrolled away from its top, the list
                    // scrolls back first, and the header grows only once the list reaches its top.
                    if (diff < 0 && getRecyclerView(RecentActivityFragment.this).computeVerticalScrollOffset() > 0) {
                        downY = event.getRawY();
                        flushPendingEvents();
                        return false;
                    }

                    if (diff > 0 && startHeight > getHeaderMinHeight(RecentActivityFragment.this)) {
                        // Example: with the header at 300 px, a minimum of 130 and a 50-px upward
                        // move, the new height is max(250, 130) = 250; one large move cannot
                        // overshoot the minimum.
                        getHeaderContainer(RecentActivityFragment.this).getLayoutParams().height = Math.max(startHeight - diff, getHeaderMinHeight(RecentActivityFragment.this));
                        // Shield, footer and title are recomputed from the new layout-param height
                        // before the header relayouts, so all of them change in the same frame.
                        layoutHeader();
                        getHeaderContainer(RecentActivityFragment.this).requestLayout();
                    }

                    if (diff < 0 && startHeight < headerMaxHeight) {
                        // Mirror of the collapse case: with a maximum of 400, a start of 380 and a
                        // 50-px downward move, the height becomes min(430, 400) = 400.
                        getHeaderContainer(RecentActivityFragment.this).getLayoutParams().height = Math.min(startHeight - diff, headerMaxHeight);
                        layoutHeader();
                        getHeaderContainer(RecentActivityFragment.this).requestLayout();
                    }

                    // The baseline moves to the current point each time, so each move is measured
                    // against the previous one and not against the original down position.
                    downY = event.getRawY();

                    // Uses startHeight, the height before this move, so the list only takes over
                    // on the move after the header has reached its minimum.
                    if (diff > 0 && startHeight <= getHeaderMinHeight(RecentActivityFragment.this)) {
                        flushPendingEvents();
                        return false;
                    }

                    if (diff < 0 && startHeight >= headerMaxHeight) {
                        getSwipeContainer(RecentActivityFragment.this).setEnabled(true);
                        flushPendingEvents();
                        return false;
                    }
                }

                // Clearing the queue here drops the held events without replaying them when the
                // gesture ended while the header was still consuming it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pendingEvents.clear();
                    return false;
                }

                // Consumes the event, so the list does not scroll while the header is resizing.
                return true;
            }
        });

        //setup swipe to refresh
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The same offline handling as onResume; coming back online here shows the list
                // and fetches reports.
                if (AppContext.isOnline()) {
                    tabHost.setVisibility(View.VISIBLE);
                    noInternetText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    reloadReports();
                } else {
                    tabHost.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    swipeContainer.setEnabled(false);
                    noInternetText.setVisibility(View.VISIBLE);
                }
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // refresh on startup
        if (AppContext.isOnline()) {
            // Posting to the swipe container delays setRefreshing until the view has been through
            // layout, so the spinner can show.
            swipeContainer.post(refreshRunnable);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadStats();
                }
            });
        }
    }

    /**
     * The clicked row is read from the dropdown's cursor into a CallLogEntry to get the number in
     * its formatted form.
     */
    private void onLookupItemClick(AdapterView parent, View view, int position, long id) {
        CallLogEntry rq = new CallLogEntry();
        rq.fromCursor((Cursor) parent.getItemAtPosition(position));
        lookupInput.setText(rq.number.getFormatted());
        // With the input now non-empty, the click opens the lookup screen through
        // onProtectionStatusClick.
        protectionButton.performClick();
    }

    private boolean onLookupTouch(View view, MotionEvent motionEvent) {
        // Touching the lookup box collapses the header to its minimum at once, without any drag.
        headerContainer.getLayoutParams().height = headerMinHeight;
        updateProtectionLevel();
        layoutHeader();

        lookupInput.requestFocus();
        lookupInput.showDropDown();
        // Returning false lets the text field handle the touch as usual, such as placing the
        // cursor.
        return false;
    }

    private boolean onLookupEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_DONE
                ) {
            final String input = lookupInput.getText().toString();
            // An empty Next/Done press is consumed and does nothing, so the keyboard action does
            // not move focus or close the keyboard.
            if (input.isEmpty()) {
                return true;
            }

            // clear input
            lookupInput.setText("");
            Bundle args = new Bundle();
            args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, input);

            // lookup
            ((MainActivity) activity).showFragment(RecentActivityFragment.this, LookupFragment.class, args);
            return true;
        }

        // Any other IME action is left to the default handling.
        return false;
    }

    private void onProtectionStatusClick(View view1) {
        String input = lookupInput.getText().toString();

        // The same button shows community stats when the box is empty and looks up the typed
        // number otherwise; updateProtectionLevel changes its label to match.
        if (input.isEmpty()) {
            // protection status
            ((MainActivity) activity).showFragment(RecentActivityFragment.this, CommunityStatsFragment.class, null);
        }
        else {
            // clear input
            lookupInput.setText("");
            Bundle args = new Bundle();
            args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, input);

            // lookup
            ((MainActivity) activity).showFragment(RecentActivityFragment.this, LookupFragment.class, args);
        }
    }

    public View createTabView(final Context context, int index) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        // The index parameter is a string resource id, which the int overload of setText resolves.
        textView.setText(index);
        textView.setTextColor(getResources().getColor(R.color.grey_bg));

        return view;
    }

    /**
     * Creates a new adapter each time rather than swapping the cursor, so the RecyclerView
     * rebuilds its holders for the new data.
     */
    public final void bindAdapter(Cursor cursor) {
        RecentActivityAdapter oldAdapter = adapter;
        adapter = new RecentActivityAdapter(activity, cursor);
        // The new adapter is attached before the old cursor is closed, so the list never binds
        // rows from a closed cursor.
        recyclerView.setAdapter(adapter);
        // Closing is skipped when the old adapter already holds the same cursor, which would
        // otherwise close the one just bound.
        if (oldAdapter != null && oldAdapter.cursor != null && oldAdapter.cursor != cursor)
            oldAdapter.cursor.close();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction can return null for an intent without an action, so the receiver relies on
            // the filter delivering only this action.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;

            // back online, reload reports
            if (AppContext.isOnline()) {
                tabHost.setVisibility(View.VISIBLE);
                noInternetText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                reloadReports();
            }
        }
    };

    /**
     * Exceptions are caught and printed so a failed startup refresh does not crash the main
     * thread.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                swipeContainer.setRefreshing(true);

                reloadReports();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Chooses one of four states in order: a lookup label while the box has text, then, for
     * premium, a trial state with days left or an excellent state, and otherwise not active.
     */
    public final void updateProtectionLevel() {
        // The button is reset before each setState, so a state left from an earlier call does not
        // carry over.
        protectionButton.reset();

        if (!lookupInput.getText().toString().isEmpty()) {
            protectionButton.setState(R.string.report_activity_lookup, R.drawable.btn_protection_excelent);
        }
        else if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()) {
            if (Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {

                int trialDays = Preferences.getTrialDaysLeft();
                // The days count comes from a plurals resource and is upper-cased before it is
                // placed in the HTML template; for example, 3 days left picks the count-of-3 form
                // of daysCount.
                Spanned secondString = Html.fromHtml(getString(R.string.recent_activity_protection_level_trial,
                        getResources().getQuantityString(R.plurals.daysCount, trialDays, trialDays).toUpperCase()));

                protectionButton.setState(secondString, R.drawable.btn_protection_trial);
            }
            else  {
                protectionButton.setState(Html.fromHtml(getString(R.string.recent_activity_protection_level_excellent)), R.drawable.btn_protection_excelent);
            }
        }
        else {
            protectionButton.setState(Html.fromHtml(getString(R.string.recent_activity_protection_level_not_active)), R.drawable.btn_protection_not_active);
        }
    }

    /**
     * Re-queries only the tab on screen and hands the cursor to the existing adapter, which closes
     * the old one.
     */
    public final void updateFilter() {
        currentTab = tabHost.getCurrentTab();

        Cursor cursor = currentTab == 0 ? new ActivityFilter().query(ActivityFilter.Type.COMMUNITY_ACTIVITY) : new ActivityFilter().query(ActivityFilter.Type.USER_ACTIVITY);

        adapter.setCursor(cursor);
    }

    public final void reloadReports() {
        // The spinner stays on until either the success or failure callback below turns it off.
        swipeContainer.setRefreshing(true);
        // invoke async req to get reports
        BackgroundWorker.start("get_reports_activity", this, new BackgroundJob() {
            @Override
            public void run(BackgroundWorker worker, Intent intent) {
                try {
                    Protocol.getRecentActivity();
                    worker.finish(intent);
                } catch (Throwable e) {
                    // Every throwable, not only API errors, is turned into an APIException with
                    // code 500 and the original message.
                    worker.fail(intent, new Protocol.APIException(e.getMessage(), 500));
                }
            }
        });
    }

    public final void reloadStats() {
        // invoke async req to get stats
        BackgroundWorker.start("get_stats", this, new BackgroundJob() {
            @Override
            public void run(BackgroundWorker worker, Intent intent) {
                try {
                    // Passes the stats data on with finish; the tag "get_stats" matches
                    // on_get_stats_success and on_get_stats_failure below.
                    worker.finish(intent, Protocol.getCommunityStats().data);
                } catch (Throwable e) {
                    worker.fail(intent, new Protocol.APIException(e.getMessage(), 500));
                }
            }
        });
    }

    // enable disable different view on scroll
    public final void layoutHeader() {
        // Maps the header height linearly onto 0 at the minimum and 1 at the maximum, so it
        // expects headerMaxHeight to be measured and larger than headerMinHeight; for example,
        // with 130 and 400, a height of 250 gives 120/270, about 0.44.
        float currentHeightPercentage = (float) (headerContainer.getLayoutParams().height - headerMinHeight) / (float) (headerMaxHeight - headerMinHeight);
        // The footer grows as the header shrinks: at 0.44 header, the footer is drawn at 0.56 of
        // footerMaxHeight and at 0.56 alpha.
        float footerHeightPercentage = 1 - currentHeightPercentage;

        // height
        statsShield.getLayoutParams().height = (int) (shieldHeight * currentHeightPercentage);
        statsShield.getLayoutParams().width = (int) (shieldWidth * currentHeightPercentage);
        footer.getLayoutParams().height = (int) (footerMaxHeight * footerHeightPercentage);

        // transparency
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            statsShield.setAlpha(currentHeightPercentage);
            footer.setAlpha(footerHeightPercentage);
            titleLayout.setAlpha(currentHeightPercentage);
        }

        statsShield.requestLayout();
        // The footer hides once its share drops under 0.1, that is, while the header is above 90%
        // of its range.
        footer.setVisibility(footerHeightPercentage < 0.1 ? View.INVISIBLE : View.VISIBLE);

        // hide shield if not enough space
        statsShield.setVisibility(currentHeightPercentage < 0.3 ? View.GONE : View.VISIBLE);

        //hide community title if not enough space
        titleLayout.setVisibility(currentHeightPercentage < 0.3 ? View.GONE : View.VISIBLE);
    }

    /**
     * Re-queries the tab on screen after the reports job finishes, so new rows appear without
     * rebuilding the adapter.
     */
    public void on_get_reports_activity_success() {
        swipeContainer.setRefreshing(false);
        updateFilter();
    }

    public void on_get_reports_activity_failure() {
        swipeContainer.setRefreshing(false);
    }

    public void on_get_stats_success(CommunityStats.StatsData response) {
        // update blocked count
        if (response.blocked > 0) {
            footerText.setText(Html.fromHtml(getResources().getString(R.string.report_activity_monitor_footer_with_blocked, response.blocked.toString())));
        }

        LogHelper.logInfo(this, "Get stats completed");
    }

    public void on_get_stats_failure(Integer resultCode, String resultData, Protocol.APIException data) {
        LogHelper.logError(this, "Get stats failed with message : " + resultData + "' (" + resultCode + ")");
    }

    /**
     * Holds a static layout; it implements CursorBinder only to get past the check in
     * onBindViewHolder, and its bind ignores the cursor.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder implements CursorBinder {

        public HeaderViewHolder(RecentActivityFragment me, ViewGroup parent) {
            super(LayoutInflater.from(getHeaderActivity(me)).inflate(R.layout.recent_activity_header, parent, false));
        }

        @Override
        public void bind(Context context, Cursor cursor) {

        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder implements CursorBinder {

        public FooterViewHolder(RecentActivityFragment me, ViewGroup parent) {
            super(LayoutInflater.from(getFooterActivity(me)).inflate(R.layout.recent_activity_footer, parent, false));
        }

        @Override
        public void bind(Context context, Cursor cursor) {

        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements CursorBinder {
        public TextView titleView;
        public TextView dateView;
        public UrlImageView imageView;
        public ItemClickListener clickListener;

        public ItemViewHolder(RecentActivityFragment me, ViewGroup parent) {
            super(LayoutInflater.from(getItemActivity(me)).inflate(R.layout.recent_activity_row, parent, false));
            titleView = (TextView) itemView.findViewById(R.id.title);
            dateView = (TextView) itemView.findViewById(R.id.date);
            imageView = (UrlImageView) itemView.findViewById(R.id.image);
            // One listener per holder; bind gives it each row's link, so a recycled holder never
            // keeps the previous row's URL.
            clickListener = new ItemClickListener(itemView.getContext());
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void bind(Context context, Cursor cursor) {
            // Row fields are read fresh from the cursor, which onBindViewHolder has already moved
            // to this row.
            ActivityFilter filter = new ActivityFilter();
            filter.loadFromCursor(cursor);

            final String snippet;
            // Each known source has a pair of templates, with and without a name; the templates
            // without a name take number and label, and the ones with a name take number, name and
            // label.
            switch (filter.source) {
                case PublicReporter:
                    if(filter.name.isEmpty()) {
                        // scope ordinal 2 chooses the user_activity string set and any other scope
                        // the recent_activity set.
                        snippet = context.getString(filter.scope.ordinal() == 2 ? R.string.user_activity_by_user : R.string.recent_activity_by_user, filter.number.getFormatted(), filter.label);
                    }
                    else {
                        snippet = context.getString(filter.scope.ordinal() == 2 ? R.string.user_activity_withName_by_user : R.string.recent_activity_withName_by_user, filter.number.getFormatted(), filter.name, filter.label);
                    }
                    break;
                case EveryCaller:
                    if(filter.name.isEmpty()) {
                        snippet = context.getString(filter.scope.ordinal() == 2 ? R.string.user_activity_by_everyCaller : R.string.recent_activity_by_everyCaller, filter.number.getFormatted(), filter.label);
                    }
                    else {
                        snippet = context.getString(filter.scope.ordinal() == 2 ? R.string.user_activity_withName_by_everyCaller : R.string.recent_activity_withName_by_everyCaller, filter.number.getFormatted(), filter.name, filter.label);
                    }
                    break;
                case CallControl:
                    if(filter.name.isEmpty()) {
                        snippet = context.getString(filter.scope.ordinal() == 2 ? R.string.user_activity_by_callControl : R.string.recent_activity_by_callControl, filter.number.getFormatted(), filter.label);
                    }
                    else {
                        snippet = context.getString(filter.scope.ordinal() == 2 ? R.string.user_activity_withName_by_callControl : R.string.recent_activity_withName_by_callControl, filter.number.getFormatted(), filter.name, filter.label);
                    }
                    break;
                default :
                    // An unlisted source gives an empty title rather than an error.
                    snippet = "";
                    break;
            }

            titleView.setText(Html.fromHtml(snippet));

            final long currentTime = System.currentTimeMillis();
            final CharSequence relTime =
                    currentTime - filter.timestamp < DateUtils.MINUTE_IN_MILLIS ?
                            context.getString(R.string.just_now) :
                            DateUtils.getRelativeTimeSpanString(filter.timestamp, currentTime, DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE);
            dateView.setText(relTime.toString());

            if (filter.imageUri != null)
                imageView.setImageDrawable(filter.imageUri.toString(), R.drawable.policemen_control);
            else
                imageView.setImageDrawable(null, R.drawable.policemen_control);


            clickListener.setUrl(filter.linkUri);
        }

        public class ItemClickListener implements View.OnClickListener {
            public Uri url;
            public Context context;

            public ItemClickListener(Context context){
                this.context = context;
            }

            public void setUrl(Uri url){
                this.url = url;
            }

            @Override
            public void onClick(View view) {
                // Rows without a link do nothing when tapped.
                if (url == null)
                    return;

                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                // Checking for a handling activity avoids ActivityNotFoundException when no app
                // can open the link.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Lets the adapter bind header, footer and item holders in the same way, without checking
     * their types.
     */
    public interface CursorBinder {
        void bind(Context context, Cursor cursor);
    }

    /**
     * The ordinal of each constant is the RecyclerView view type: getItemViewType returns it and
     * onCreateViewHolder maps it back through values(), so both rely on this one order.
     */
    public enum RowType {
        ITEM(new RowFactory() {
            @Override
            public RecyclerView.ViewHolder create(RecentActivityFragment me, ViewGroup parent) {
                return new ItemViewHolder(me, parent);
            }
        }),
        HEADER(new RowFactory() {
            @Override
            public RecyclerView.ViewHolder create(RecentActivityFragment me, ViewGroup parent) {
                return new HeaderViewHolder(me, parent);
            }
        }),
        FOOTER(new RowFactory() {
            @Override
            public RecyclerView.ViewHolder create(RecentActivityFragment me, ViewGroup parent) {
                return new FooterViewHolder(me, parent);
            }
        });

        public interface RowFactory {
            RecyclerView.ViewHolder create(RecentActivityFragment me, ViewGroup parent);
        }

        public RowFactory factory;

        RowType(RowFactory factory) {
            this.factory = factory;
        }

        /**
         * Delegates to the factory given to each constant, which passes the fragment so the holder
         * can inflate its layout with the host activity.
         */
        public final RecyclerView.ViewHolder build(RecentActivityFragment me, ViewGroup parent) {
            return factory.create(me, parent);
        }

        public static RecyclerView.ViewHolder createViewHolder(RowType item, RecentActivityFragment me, ViewGroup parent) {
            return item.build(me, parent);
        }
    }

    /**
     * An inner class, so onCreateViewHolder can pass the enclosing fragment to the row factories.
     */
    public class RecentActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Cursor cursor;
        public Context context;

        public RecentActivityAdapter(Context context, Cursor cursor) {
            this.cursor = cursor;
            this.context = context;
        }

        /**
         * Notifies the list before closing the old cursor, so rebinding reads the new one; passing
         * the same cursor again skips the close.
         */
        public void setCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            this.notifyDataSetChanged();
            if (oldCursor != null && oldCursor != cursor)
                oldCursor.close();
        }

        @Override
        public int getItemCount() {
            // A null cursor gives no rows at all, not even a header or footer; an empty cursor
            // gives two rows, the header at 0 and the footer at 1.
            return cursor == null ? 0 : cursor.getCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            RowType rowType = null;
            // With 3 entries there are 5 rows: the header at 0, items at 1 to 3 and the footer at
            // 4.
            if (position == 0)
                rowType = RowType.HEADER;
            else if (position == getItemCount() - 1)
                rowType = RowType.FOOTER;
            else
                rowType = RowType.ITEM;

            return rowType.ordinal();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (cursor == null || !(holder instanceof CursorBinder))
                return;

            // Offsets past the header row; header and footer also reach this line, moving the
            // cursor to -1 or to one past the last row, but their bind ignores it.
            cursor.moveToPosition(position - 1);
            ((CursorBinder)holder).bind(context, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Turns the ordinal from getItemViewType back into a RowType; an int outside 0 to 2
            // would throw ArrayIndexOutOfBoundsException.
            return RowType.createViewHolder(RowType.values()[type], RecentActivityFragment.this, parent);
        }
    }

   // region static property accessor

    public static int getHeaderMinHeight(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.headerMinHeight;
    }

    public static void refreshHeaderLayout(RecentActivityFragment recentActivityFragment) {
        recentActivityFragment.layoutHeader();
    }

    public static Activity getFooterActivity(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.activity;
    }

    public static int setFooterMaxHeight(RecentActivityFragment recentActivityFragment, int footerHeight) {
        // Returns the value just assigned, so a call can be used as an expression.
        return recentActivityFragment.footerMaxHeight = footerHeight;
    }

    public static int getHeaderMaxHeight(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.headerMaxHeight;
    }

    public static Activity getHeaderActivity(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.activity;
    }

    public static Activity getItemActivity(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.activity;
    }

    public static void refreshProtectionLevel(RecentActivityFragment recentActivityFragment) {
        recentActivityFragment.updateProtectionLevel();
    }

    public static int getCurrentTab(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.currentTab;
    }

    /**
     * Sets the index only; it does not switch the TabHost tab or re-query the list.
     */
    public static int setCurrentTab(RecentActivityFragment recentActivityFragment, int currentTab) {
        return recentActivityFragment.currentTab = currentTab;
    }

    public static void bindCursor(RecentActivityFragment recentActivityFragment, Cursor cursor) {
        recentActivityFragment.bindAdapter(cursor);
    }

    public static LinearLayout getFooter(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.footer;
    }

    public static SwipeRefreshLayout getSwipeContainer(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.swipeContainer;
    }

    public static TabHost getTabHost(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.tabHost;
    }

    public static TextView getNoInternetText(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.noInternetText;
    }

    public static RecyclerView getRecyclerView(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.recyclerView;
    }

    public static int setHeaderMaxHeight(RecentActivityFragment recentActivityFragment, int headerMaxHeight) {
        return recentActivityFragment.headerMaxHeight = headerMaxHeight;
    }

    public static FrameLayout getHeaderContainer(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.headerContainer;
    }

    public static Activity getHostActivity(RecentActivityFragment recentActivityFragment) {
        return recentActivityFragment.activity;
    }

    public static void requestStats(RecentActivityFragment recentActivityFragment) {
        recentActivityFragment.reloadStats();
    }

    public static void requestReports(RecentActivityFragment recentActivityFragment) {
        recentActivityFragment.reloadReports();
    }

    // endregion
}
