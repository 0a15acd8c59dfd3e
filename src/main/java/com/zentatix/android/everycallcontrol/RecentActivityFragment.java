/*
 * Shows recent report activity in two tabs, community at tab 0 and the user's own at tab 1, each
 * read as a cursor from the local RecentActivity table, below a collapsible header holding a
 * shield image, a title, a number lookup field and a protection status button. onViewCreated finds
 * the views, wires the listeners and builds the first adapter. onResume then loads the cursor for
 * the selected tab and registers a connectivity receiver that onPause removes, so onViewCreated
 * must run before onResume. Network refreshes run as named BackgroundWorker jobs whose
 * on_..._success and on_..._failure methods stop the spinner, reload the list or update the footer
 * text. Dragging on the list resizes the header between a fixed minimum and its first measured
 * height, and updateHeaderLayout scales the shield, title and footer from that height.
 */
package com.zentatix.android.everycallcontrol;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.CommunityStatsPackage;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.data.table.RecentActivity;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.ui.AutoComplete;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.MultiStateButton;
import com.seltavio.cca.util.UrlImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.CallLogEntry;
import unnamed.Logger;
import unnamed.SearchCallLogAdapter;
import unnamed.UiUtils;

/**
 * Relies on the inherited hostActivity, set in onAttach, being a MainActivity for openFragment and
 * a FragmentActivity for the back-stack check, as the casts below require.
 */
public class RecentActivityFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * Index of the selected tab: 0 selects community activity, and any other value selects user
     * activity in loadActivities and the tab listener.
     */
    private int currentTab;
    private SwipeRefreshLayout swipeContainer;
    private TextView noInternetView;
    private TextView statsTitle;
    private AutoComplete lookupNumber;
    private ImageView statsShield;
    private LinearLayout footer;
    private FrameLayout headerLayout;
    private TextView footerText;
    private MultiStateButton protectionStatusButton;
    private RecentActivityAdapter adapter;
    /**
     * Header bounds in pixels. The maximum is the header's height measured after first layout and
     * the minimum comes from the 130dp dimension; the touch handler keeps the header's layout
     * height between them.
     */
    private int headerMaxHeight;
    private int headerMinHeight;
    /**
     * Footer height at full expansion: the footer's measured height capped at 90dp.
     * updateHeaderLayout scales it by the inverse of the header ratio.
     */
    private int footerMaxHeight;
    /**
     * Shield size read from its layout params when the view is created, used as the full-size
     * value that updateHeaderLayout scales down.
     */
    private int originalShieldHeight;
    private int originalShieldWidth;
    private TabHost tabHost;

    /**
     * Shows the spinner and starts a network refresh. It is posted to swipeContainer from
     * onViewCreated, and an exception from either call is printed rather than thrown out of the
     * posted task.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                swipeContainer.setRefreshing(true);
                refreshActivities();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public RecentActivityFragment() {
        // Required empty public constructor
    }

    /**
     * Replaces the adapter outright, unlike loadActivities, which swaps cursors on the existing
     * adapter. The old adapter's cursor is closed first unless it is the very cursor being
     * installed. A new LinearLayoutManager is set with each call.
     */
    private void populateList(Cursor cursor) {
        if (adapter != null && adapter.cursor != null && adapter.cursor != cursor)
            adapter.cursor.close();
        adapter = new RecentActivityAdapter(hostActivity, cursor);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(hostActivity));
    }

    /**
     * Re-queries the table for the selected tab and hands the cursor to the current adapter, whose
     * swapCursor closes the previous cursor and redraws. It needs populateList to have created the
     * adapter and tabHost to be set up, so it must run after onViewCreated.
     */
    private void loadActivities() {

        currentTab = tabHost.getCurrentTab();
        adapter.swapCursor((currentTab == 0) ? new RecentActivity().query(RecentActivity.ActivityKind.COMMUNITY_ACTIVITY) : new RecentActivity().query(RecentActivity.ActivityKind.USER_ACTIVITY));

    }

    /**
     * Rebuilds the status button's states from scratch. Any text in the lookup field wins and
     * shows the lookup prompt. Otherwise a registered device gets two states, the CCH message and
     * then the excellent level. An unregistered device gets the trial state when the trial flag is
     * set, and the excellent level when it is not.
     */
    private void updateProtectionStatus() {
        protectionStatusButton.clearStates();

        if (!lookupNumber.getText().toString().isEmpty()) {
            protectionStatusButton.addState(R.string.report_activity_lookup, R.drawable.btn_protection_excelent);
        } else {
            if (CCHDevice.isRegistered()) {
                protectionStatusButton.addState(Html.fromHtml(getString(R.string.recent_activity_protection_cch)), R.drawable.btn_protection_excelent);

                // the premium flag is read, but the excellent state is added either way
                Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
                protectionStatusButton.addState(Html.fromHtml(getString(R.string.recent_activity_protection_level_excellent)), R.drawable.btn_protection_excelent);

            } else {
                Spanned protectionLevelText;

                // the premium flag is read, but only the trial flag decides the state
                Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
                if (Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
                    int trialDaysLeft = Preferences.getTrialDaysLeft();
                    // Example: with 3 trial days left, the plural string for 3 is looked up,
                    // upper-cased and inserted into the trial message. The early return keeps the
                    // excellent state from being added after it.
                    protectionLevelText = Html.fromHtml(getString(R.string.recent_activity_protection_level_trial, getResources().getQuantityString(R.plurals.daysCount, trialDaysLeft, trialDaysLeft).toUpperCase()));
                    protectionStatusButton.addState(protectionLevelText, R.drawable.btn_protection_trial);
                    return;
                } else
                    protectionLevelText = Html.fromHtml(getString(R.string.recent_activity_protection_level_excellent));

                protectionStatusButton.addState(protectionLevelText, R.drawable.btn_protection_excelent);
            }
        }
    }

    /**
     * Derives every size, alpha and visibility from the header's current layout height, so callers
     * set headerLayout's layout params height first. headerMaxHeight is the value measured in the
     * post from onViewCreated. Example: with a minimum of 390px, a maximum of 900px and a height
     * of 645px, hCoeff is 255 / 510 = 0.5. The shield is then drawn at half its original size and
     * the footer at half of footerMaxHeight.
     */
    private void updateHeaderLayout() {
        // ratio between 0 (minimized header) and 1 (maximized header)
        float hCoeff = (float) (headerLayout.getLayoutParams().height - headerMinHeight) / (headerMaxHeight - headerMinHeight);

        // ratio between 0 (minimized footer) and 1 (maximized footer)
        float fCoeff = 1f - hCoeff;

        // set the stats & footer heights according to the ratio
        statsShield.getLayoutParams().height = (int) (originalShieldHeight * hCoeff);
        statsShield.getLayoutParams().width = (int) (originalShieldWidth * hCoeff);
        footer.getLayoutParams().height = (int) (footerMaxHeight * fCoeff);

        // from API 11 on, use the alpha property as well
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            statsShield.setAlpha(hCoeff);
            footer.setAlpha(fCoeff);
            statsTitle.setAlpha(hCoeff);
        }

        // set the visibility of elements
        statsShield.requestLayout();
        // The footer hides once it is under 10% open, that is, with the header above 90%. Shield
        // and title leave the layout once the header is under 30% open; at hCoeff 0.25, for
        // example, both are GONE.
        footer.setVisibility((fCoeff) < .1 ? View.INVISIBLE : View.VISIBLE);
        statsShield.setVisibility((hCoeff) < .3 ? View.GONE : View.VISIBLE);
        statsTitle.setVisibility((hCoeff) < .3 ? View.GONE : View.VISIBLE);
    }

    // Background tasks
    private void refreshActivities() {
        // The spinner is switched on here as well, since the connectivity receiver calls this
        // method without setting it.
        swipeContainer.setRefreshing(true);
        // The job carries no result. On success, on_get_reports_activity_success stops the spinner
        // and reloads the tab from the local table. Any Throwable, errors included, is wrapped as
        // an APIException with code 500, so finish is still called on failure and the failure
        // callback can stop the spinner.
        BackgroundWorker.execute("get_reports_activity", this, new BackgroundJob() {
            @Override
            public void run(BackgroundWorker worker, Intent onFinishIntent) {
                try {
                    Protocol.getRecentActivity();
                    worker.finish(onFinishIntent);
                } catch (Throwable t) {
                    worker.finish(onFinishIntent, new Protocol.APIException(t.getMessage(), 500));
                }
            }
        });
    }

    private void refreshStats() {
        // Fetches the community stats and passes their result to finish. on_get_stats_success
        // below takes a CommunityStatsPackage.Result and uses its blocked count for the footer.
        // Failures are wrapped with code 500, as in refreshActivities.
        BackgroundWorker.execute("get_stats", this, new BackgroundJob() {
            @Override
            public void run(BackgroundWorker worker, Intent onFinishIntent) {
                try {
                    worker.finish(onFinishIntent, Protocol.getCommunityStats().result);
                } catch (Throwable t) {
                    worker.finish(onFinishIntent, new Protocol.APIException(t.getMessage(), 500));
                }
            }
        });
    }

    /**
     * Row at adapter position 0. It only inflates the header layout and has nothing to bind,
     * though the adapter still moves the cursor to position -1 before calling bind.
     */
    static class RecentActivityHeaderHolder extends RecyclerView.ViewHolder implements CursorRowBinder {

        private RecentActivityHeaderHolder(RecentActivityFragment fragment, ViewGroup parent) {
            super(LayoutInflater.from(fragment.hostActivity).inflate(R.layout.recent_activity_header, parent, false));
        }

        @Override
        public void bind(Context context, Cursor cursor) {
            // no work needed
        }
    }

    /**
     * Last row of the adapter. Like the header it binds nothing, so the cursor, moved to one past
     * its end, is never read.
     */
    static class RecentActivityFooterHolder extends RecyclerView.ViewHolder implements CursorRowBinder {

        private RecentActivityFooterHolder(RecentActivityFragment fragment, ViewGroup parent) {
            super(LayoutInflater.from(fragment.hostActivity).inflate(R.layout.recent_activity_footer, parent, false));
        }

        @Override
        public void bind(Context context, Cursor cursor) {
            // no work needed
        }
    }

    /**
     * Holder for cursor rows at adapter positions 1 through count. Its click listener is created
     * once per holder and reused when the holder is recycled, which is why bind overwrites the
     * listener's uri each time.
     */
    static class RecentActivityItemHolder extends RecyclerView.ViewHolder implements CursorRowBinder {

        private TextView titleView;
        private TextView dateView;
        private UrlImageView imageView;
        private ItemClickListener clickListener;

        private RecentActivityItemHolder(RecentActivityFragment fragment, ViewGroup parent) {
            super(LayoutInflater.from(fragment.hostActivity).inflate(R.layout.recent_activity_row, parent, false));

            titleView = (TextView) itemView.findViewById(R.id.title);
            dateView = (TextView) itemView.findViewById(R.id.date);
            imageView = (UrlImageView) itemView.findViewById(R.id.image);
            clickListener = new ItemClickListener(itemView.getContext());

            itemView.setOnClickListener(clickListener);
        }

        /**
         * Builds the title from the row's source and kind. Kind ordinal 2 picks the user_activity
         * strings and any other kind the recent_activity ones. An empty name picks the variant
         * with only the formatted number and the reason. A source outside the three cases leaves
         * the title as an empty string.
         */
        @Override
        public void bind(Context context, Cursor cursor) {
            String activityText = "";
            RecentActivity ra = new RecentActivity();
            ra.fromCursor(cursor);

            switch (ra.source) {
                case CallControl:
                    if (ra.name.isEmpty())
                        activityText = context.getString((ra.kind.ordinal() == 2) ? R.string.user_activity_by_callControl : R.string.recent_activity_by_callControl, ra.number.format(), ra.reason);
                    else
                        activityText = context.getString((ra.kind.ordinal() == 2) ? R.string.user_activity_withName_by_callControl : R.string.recent_activity_withName_by_callControl, ra.number.format(), ra.name, ra.reason);
                    break;
                case EveryCaller:
                    if (ra.name.isEmpty())
                        activityText = context.getString((ra.kind.ordinal() == 2) ? R.string.user_activity_by_everyCaller : R.string.recent_activity_by_everyCaller, ra.number.format(), ra.reason);
                    else
                        activityText = context.getString((ra.kind.ordinal() == 2) ? R.string.user_activity_withName_by_everyCaller : R.string.recent_activity_withName_by_everyCaller, ra.number.format(), ra.name, ra.reason);
                    break;
                case PublicReporter:
                    if (ra.name.isEmpty())
                        activityText = context.getString((ra.kind.ordinal() == 2) ? R.string.user_activity_by_user : R.string.recent_activity_by_user, ra.number.format(), ra.reason);
                    else
                        activityText = context.getString((ra.kind.ordinal() == 2) ? R.string.user_activity_withName_by_user : R.string.recent_activity_withName_by_user, ra.number.format(), ra.name, ra.reason);
                    break;
                default:
                    break;
            }

            titleView.setText(Html.fromHtml(activityText));

            // Anything younger than a minute reads as just now. Example: a timestamp 5 minutes old
            // gives diffLong 300000, so DateUtils formats an abbreviated relative span at minute
            // resolution.
            long now = System.currentTimeMillis();
            long diffLong = now - ra.timestamp;
            String dateText;
            if (diffLong < 60 * 1000) {
                dateText = context.getString(R.string.just_now);
            } else {
                CharSequence diff = DateUtils.getRelativeTimeSpanString(ra.timestamp, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

                dateText = diff.toString();
            }

            dateView.setText(dateText);
            imageView.setImageDrawable((ra.imageUrl == null) ? null : ra.imageUrl.toString(), R.drawable.policemen_control);

            // Reset on every bind, so a recycled row never opens the previous row's link; a null
            // link makes the click do nothing.
            clickListener.uri = ra.link;
        }

        /**
         * Opens the row's link with a generic ACTION_VIEW intent through the context of the row's
         * view, which was inflated from the host activity.
         */
        class ItemClickListener implements View.OnClickListener {
            private Context context;
            private Uri uri;

            ItemClickListener(Context context) {
                this.context = context;
            }

            @Override
            public void onClick(View v) {
                if (uri == null)
                    return;

                Intent openUri = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(openUri);
            }
        }
    }

    /**
     * Lets onBindViewHolder bind a holder without knowing its type. The adapter only binds holders
     * that implement this interface, and all three row holders do.
     */
    interface CursorRowBinder {
        void bind(Context context, Cursor cursor);
    }

    /**
     * Each constant's ordinal is the adapter's view type. getItemViewType returns the ordinal and
     * onCreateViewHolder indexes values() with it, so the two stay in step if the constants are
     * reordered. Each constant carries the factory that builds its holder.
     */
    enum RowType {
        ITEM(new RowViewHolderFactory() {

            @Override
            public RecyclerView.ViewHolder create(RecentActivityFragment fragment, ViewGroup parent) {
                return new RecentActivityItemHolder(fragment, parent);
            }
        }),
        HEADER(new RowViewHolderFactory() {

            @Override
            public RecyclerView.ViewHolder create(RecentActivityFragment fragment, ViewGroup parent) {
                return new RecentActivityHeaderHolder(fragment, parent);
            }
        }),
        FOOTER(new RowViewHolderFactory() {

            @Override
            public RecyclerView.ViewHolder create(RecentActivityFragment fragment, ViewGroup parent) {
                return new RecentActivityFooterHolder(fragment, parent);
            }
        });

        private RecyclerView.ViewHolder createViewHolder(RecentActivityFragment fragment, ViewGroup parent) {
            return factory.create(fragment, parent);
        }

        interface RowViewHolderFactory {
            RecyclerView.ViewHolder create(RecentActivityFragment fragment, ViewGroup parent);
        }

        private RowViewHolderFactory factory;

        RowType(RowViewHolderFactory factory) {
            this.factory = factory;
        }
    }

    /**
     * Builds the custom view for a tab label: it inflates tab_layout without a parent, then sets
     * the given string resource and a grey text color.
     */
    public View createTabIndicator(
            Context context,
            int resId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View tabIndicator = inflater.inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) tabIndicator.findViewById(R.id.textView);
        tv.setText(resId);
        tv.setTextColor(getResources().getColor(R.color.grey_bg));
        return tabIndicator;
    }

    @Override
    public void setupNavBar(CCANavBar navBar) {
        navBar.setTitle(getString(R.string.legacy_community));
    }

    /**
     * Keeps the attached activity in hostActivity, which is used for inflation, receiver
     * registration and the casts to MainActivity and FragmentActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        hostActivity = activity;
    }

    /**
     * Only inflates the layout; view lookups and listeners are set up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recent_activity, container, false);

        return rootView;
    }

    /**
     * Unregisters the receiver that onResume registers. The two calls must stay paired, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        hostActivity.unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    /**
     * On each resume, reloads the selected tab's cursor and the status button. It then shows the
     * tabs and list, or, when offline, hides them behind the no-internet text and disables
     * pull-to-refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadActivities();
        updateProtectionStatus();
        if (!AppContext.isOnline()) {
            tabHost.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            swipeContainer.setEnabled(false);
            noInternetView.setVisibility(View.VISIBLE);
        } else {
            tabHost.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            swipeContainer.setEnabled(true);
            noInternetView.setVisibility(View.GONE);
        }
        // The back-stack check is posted to the main looper so it runs after this callback. The
        // back button is shown only when the fragment manager holds at least one back-stack entry,
        // and it is never hidden here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean backassigned = (((FragmentActivity) hostActivity).getSupportFragmentManager().getBackStackEntryCount() > 0);
                if (backassigned) {
                    getNavBar().showBackButton();
                }
            }
        });
        // Listens for connectivity changes while resumed, so the list reappears and refreshes once
        // the device is back online.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        hostActivity.registerReceiver(this.connectivityReceiver, intentFilter);
    }

    /**
     * Finds the views and wires the lookup field, status button, tabs, list touch handling and
     * pull-to-refresh, then starts a refresh when online. It must finish before onResume, which
     * uses the adapter and tabHost created here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recentActivityItems);
        // The auto-suggest list is fed from a call-log cursor queried once, here.
        SearchCallLogAdapter autosuggestAdapter = new SearchCallLogAdapter(hostActivity, new CallLogEntry().query(false));
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        statsShield = (ImageView) view.findViewById(R.id.stats_shield);
        lookupNumber = (AutoComplete) view.findViewById(R.id.lookup_number);
        protectionStatusButton = (MultiStateButton) view.findViewById(R.id.protectionStatusLabel);
        protectionStatusButton.setTextAppearance(R.style.protection_level_btn);
        noInternetView = (TextView) view.findViewById(R.id.no_internet);
        footer = (LinearLayout) view.findViewById(R.id.footer);
        statsTitle = (TextView) view.findViewById(R.id.recent_activity_title);
        headerLayout = (FrameLayout) view.findViewById(R.id.recent_activity_header);
        footerText = (TextView) view.findViewById(R.id.footer_text);

        // minimum header height = 130dp
        headerMinHeight = getResources().getDimensionPixelSize(R.dimen.height_130dp);
        // Read before layout, so these are layout-param sizes, not measured ones.
        originalShieldHeight = statsShield.getLayoutParams().height;
        originalShieldWidth = statsShield.getLayoutParams().width;

        // measure the laid out views once the view has been attached
        view.post(new Runnable() {
            @Override
            public void run() {
                headerMaxHeight = headerLayout.getHeight(); // get the max height in pixels
                int maxFooterHeight = UiUtils.dpToPx(90);
                // Example: a footer measured at 120dp is capped to 90dp in pixels, while one at
                // 60dp keeps its own height.
                footerMaxHeight = footer.getHeight() <= maxFooterHeight ? footer.getHeight() : maxFooterHeight;
            }
        });


        lookupNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

                // Only lengths 0 and 1 refresh the status. Typing the first character switches the
                // button to the lookup prompt, and deleting the last one switches it back. Longer
                // edits cannot change which branch updateProtectionStatus takes.
                if (editable.length() > 1)
                    return;

                updateProtectionStatus();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        lookupNumber.setAdapter(autosuggestAdapter);
        lookupNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion fills in the formatted number and clicks the status button.
                // With a non-empty field, the button opens LookupFragment and clears the field.
                CallLogEntry cle = new CallLogEntry().fromCursor((Cursor) parent.getItemAtPosition(position));
                lookupNumber.setText(cle.number.format());
                protectionStatusButton.performClick();
            }
        });

        lookupNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field collapses the header to its minimum and opens the
                // suggestions. Returning false lets the field still handle the touch itself.
                headerLayout.getLayoutParams().height = headerMinHeight; // set the height accordingly
                updateProtectionStatus();
                updateHeaderLayout();
                lookupNumber.requestFocus();
                lookupNumber.showDropDown();
                return false;
            }
        });

        lookupNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Next looks up the typed number, and an empty field consumes the action
                // without doing anything. Other actions return false so the default handling
                // applies.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    String query = lookupNumber.getText().toString();
                    if (query.isEmpty())
                        return true;

                    Bundle arguments = new Bundle();
                    arguments.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, query);

                    // Clearing fires the text watcher with length 0, which restores the
                    // protection-level state before navigating away.
                    lookupNumber.setText("");

                    ((MainActivity) hostActivity).openFragment(RecentActivityFragment.this, LookupFragment.class, arguments);
                    return true;
                }
                return false;
            }
        });

        updateProtectionStatus();

        protectionStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty field the button opens the community stats screen. Otherwise it
                // opens a lookup for the typed text and clears the field, as the editor action
                // does.
                String query = lookupNumber.getText().toString();
                if (query.isEmpty()) {
                    ((MainActivity) hostActivity).openFragment(RecentActivityFragment.this, CommunityStatsFragment.class, null);
                } else {
                    Bundle arguments = new Bundle();
                    arguments.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, query);

                    lookupNumber.setText("");

                    ((MainActivity) hostActivity).openFragment(RecentActivityFragment.this, LookupFragment.class, arguments);
                }
            }
        });

        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // setup() must come before addTab because this TabHost is found in a layout rather than
        // hosted by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.community_tab);
        spec1.setIndicator(createTabIndicator(tabHost.getContext(), R.string.tab_community_activity));

        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.user_tab);
        spec2.setIndicator(createTabIndicator(tabHost.getContext(), R.string.tab_user_activity));

        tabHost.addTab(spec2);

        // Tab 0 is selected before the change listener is attached, so this selection does not run
        // populateList.
        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                currentTab = tabHost.getCurrentTab();
                // A tab change builds a fresh adapter for the new tab instead of swapping the
                // cursor; populateList closes the old adapter's cursor.
                populateList((currentTab == 0) ? new RecentActivity().query(RecentActivity.ActivityKind.COMMUNITY_ACTIVITY) : new RecentActivity().query(RecentActivity.ActivityKind.USER_ACTIVITY));
            }
        });

        // The second call closes the community cursor from the first, so the adapter holds the
        // user-activity cursor until onResume's loadActivities swaps in the cursor for the
        // selected tab.
        populateList(new RecentActivity().query(RecentActivity.ActivityKind.COMMUNITY_ACTIVITY));
        populateList(new RecentActivity().query(RecentActivity.ActivityKind.USER_ACTIVITY));

        // Lets a vertical drag resize the header before the list scrolls. While the drag only
        // resizes, events are consumed and the non-move events are saved. Once the header reaches
        // a limit, or the list is already scrolled, the saved events are replayed into the
        // RecyclerView and the current event is passed on by returning false.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            // Holds copies made with MotionEvent.obtain, since the framework reuses the passed
            // event after dispatch. flushPendingEvents recycles them.
            private List<MotionEvent> pendingEvents = new ArrayList<>();
            // -1 marks that no position is tracked after ACTION_UP; the next move then starts
            // measuring from its own position.
            private float lastRawY;

            private void flushPendingEvents() {
                // forward all pending events to the scroll view
                for (MotionEvent m : pendingEvents) {
                    recyclerView.onTouchEvent(m);
                    m.recycle();
                }
                pendingEvents.clear();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    // add all events but ACTION_MOVE events to the list
                    pendingEvents.add(MotionEvent.obtain(event));
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastRawY = event.getRawY();
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastRawY = -1;
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    if (lastRawY == -1)
                        lastRawY = event.getRawY();

                    // diff is positive when the finger moved up. Example: lastRawY 500 and a move
                    // to 480 give diff 20, which shrinks a 600px header to 580px, or to
                    // headerMinHeight if that is larger.
                    final int diff = (int) (lastRawY - event.getRawY());
                    // This is the measured height, so a layout-param change made by the previous
                    // move only counts here after layout has run.
                    final int hHeight = headerLayout.getHeight(); // get the current header height

                    // Pull-to-refresh stays off during a drag and is turned back on only when
                    // dragging down with the header fully open.
                    swipeContainer.setEnabled(false);

                    // Dragging down while the list is scrolled away from its top lets the list
                    // scroll back first, before the header grows.
                    if ((diff < 0) && (recyclerView.computeVerticalScrollOffset() > 0)) {
                        lastRawY = event.getRawY();

                        // forward all pending events to the scroll view
                        flushPendingEvents();
                        return false;
                    }

                    // case we swiped down and header is not minimized
                    if ((diff > 0) && (hHeight > headerMinHeight)) {
                        // don't let the header get smaller then minimum
                        // consume the event
                        headerLayout.getLayoutParams().height = Math.max(hHeight - diff, headerMinHeight);
                        updateHeaderLayout();
                        headerLayout.requestLayout(); // notify the layout manager
                    }

                    // case we swiped up and header is not maximized
                    if ((diff < 0) && (hHeight < headerMaxHeight)) {
                        // don't let the header get larger then maximum
                        // consume the event
                        headerLayout.getLayoutParams().height = Math.min(hHeight - diff, headerMaxHeight);
                        updateHeaderLayout();
                        headerLayout.requestLayout(); // notify the layout manager
                    }

                    // Taken after any resize, so the next move measures only its own increment.
                    lastRawY = event.getRawY();

                    // case we swiped down and header is minimized
                    if ((diff > 0) && (hHeight <= headerMinHeight)) {
                        // forward all pending events to the scroll view
                        flushPendingEvents();
                        return false;
                    }

                    // case we swiped up and header is maximized
                    if ((diff < 0) && (hHeight >= headerMaxHeight)) {
                        // forward all pending events to the scroll view
                        swipeContainer.setEnabled(true);
                        flushPendingEvents();
                        return false;
                    }
                }

                // On release, the saved events are dropped without replay and the up event passes
                // through so the list can finish its own gesture. Moves with no vertical change
                // and moves that resized the header fall through to the final return, which
                // consumes them.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // clear all pending events
                    pendingEvents.clear();
                    return false;
                }

                // consume the event
                return true;
            }
        });

        // A pull always re-checks connectivity. Online, it shows the content and refreshes.
        // Offline, it hides the content and disables further pulls until onResume finds the device
        // online.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (AppContext.isOnline()) {
                    tabHost.setVisibility(View.VISIBLE);
                    noInternetView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    refreshActivities();
                } else {
                    tabHost.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    swipeContainer.setEnabled(false);
                    noInternetView.setVisibility(View.VISIBLE);
                }
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The initial refresh runs only when online. refreshRunnable is posted to the swipe layout
        // so it runs after the current pass, and the stats request is posted to the main looper
        // separately.
        if (AppContext.isOnline()) {
            swipeContainer.post(refreshRunnable);
            new Handler(Looper.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {
                    refreshStats();
                }
            });
        }
    }

    /**
     * Failure callback for the get_reports_activity job: only the spinner stops, and the list
     * keeps its current cursor.
     */
    public void on_get_reports_activity_failure() {
        swipeContainer.setRefreshing(false);
    }

    /**
     * Success reloads the selected tab from the local table through loadActivities.
     */
    public void on_get_reports_activity_success() {
        swipeContainer.setRefreshing(false);
        // reload current activities
        loadActivities();
    }

    /**
     * A stats failure is only logged; the footer keeps its current text.
     */
    public void on_get_stats_failure(Integer httpError, String message, Protocol.APIException e) {
        Logger.error(this, "Get stats failed with message : " + message + "' (" + httpError + ")");
    }

    /**
     * The footer text changes only for a blocked count above zero; with zero, the layout's own
     * footer text stays.
     */
    public void on_get_stats_success(CommunityStatsPackage.Result result) {
        if (result.blockedCount > 0) {
            footerText.setText(Html.fromHtml(getResources().getString(R.string.report_activity_monitor_footer_with_blocked, result.blockedCount.toString())));
        }
        Logger.info(this, "Get stats completed");
    }

    /**
     * Wraps one cursor with an extra header row before it and a footer row after it. The adapter
     * closes its cursor when a different one is swapped in.
     */
    class RecentActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Cursor cursor;
        private Context context;

        private RecentActivityAdapter(@NonNull Context context, @Nullable Cursor cursor) {
            this.cursor = cursor;
            this.context = context;
        }

        /**
         * Installing the same cursor again leaves it open; only a different old cursor is closed
         * before everything is redrawn.
         */
        public void swapCursor(Cursor cursor) {
            if (this.cursor != null && this.cursor != cursor)
                this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Example: a cursor with 5 rows gives 7 items, with the header at 0, rows at 1 to 5
            // and the footer at 6. An empty cursor still gives a header and a footer, while a null
            // cursor gives no rows at all.
            return cursor == null ? 0 : cursor.getCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            return  (position == 0 ? RowType.HEADER : (
                    position == (getItemCount() - 1) ? RowType.FOOTER : RowType.ITEM)).ordinal();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (cursor == null)
                return;

            if (holder instanceof RecentActivityFragment.CursorRowBinder) {
                // position - 1 maps adapter rows to cursor rows, so the header moves the cursor to
                // -1 and the footer to one past the last row; only item holders read the cursor.
                cursor.moveToPosition(position - 1);
                ((CursorRowBinder) holder).bind(context, cursor);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the RowType ordinal returned by getItemViewType.
            return RowType.values()[viewType].createViewHolder(RecentActivityFragment.this, parent);
        }
    }

    /**
     * Only reacts to coming online: it shows the tabs and list and refreshes. Going offline
     * changes nothing here, and this receiver does not re-enable pull-to-refresh.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context intentContext, Intent intent) {
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;

            if (AppContext.isOnline()) {
                tabHost.setVisibility(View.VISIBLE);
                noInternetView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                refreshActivities();
            }
        }
    };
}
