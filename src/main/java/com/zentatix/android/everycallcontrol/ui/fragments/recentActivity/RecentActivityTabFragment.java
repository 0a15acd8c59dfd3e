/*
 * Shows one tab of the recent-activity screen, and activityType decides whether it acts as the
 * community view or the user view. Both kinds list ActivityFilter rows for their type through
 * CallLogAdapter2 and open a lookup when a number is tapped. The community tab fills its header
 * counts from a JSON string cached in preferences. When that data is missing or stale, it asks the
 * parent fragment through the shared view model to reload. The user tab counts this week's device
 * call log by day and type and draws a stacked bar chart. Observers on the shared view model
 * refresh the stats, the list, the offline state and the spinner.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.recentActivity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.ComplaintFragment;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.material.card.MaterialCardView;
import unnamed.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import unnamed.CallLogAdapter2;
import unnamed.ActivityFilter;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import unnamed.ItemClickListener;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.formatter.ValueFormatter;
import unnamed.RecentActivityViewModel;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.components.YAxis;
import com.seltavio.cca.core.input.TelephoneNumber;

/**
 * Activity screen with some stats from server + user reports
 */
public class RecentActivityTabFragment extends BaseFragment implements ItemClickListener<ActivityFilter> {
    public RecentActivityViewModel viewModel;
    /**
     * newInstance overrides this default. It is read in onCreateView to choose the layout, so it
     * must be set before the view is created.
     */
    public ActivityFilter.Type activityType = ActivityFilter.Type.COMMUNITY_ACTIVITY;
    public CallLogAdapter2 adapter;
    public RecyclerView recyclerView;

    public SwipeRefreshLayout swipeRefresh;
    public TextView noInternetText;

    /**
     * These views exist only in a layout that contains their ids; otherwise findViewById leaves
     * them null, hence the null checks in updateCommunityStats.
     */
    public TextView callersBlockedText;
    public TextView scamCallsText;
    public TextView minutesSavedText;
    public TextView reportedNumberText;
    public TextView headerSubtitleText;

    /**
     * Weekly totals for the user tab, filled from the output array of countCallsByDay.
     */
    public TextView totalCallsWeekText;
    public TextView incomingWeekText;
    public TextView outgoingWeekText;
    public TextView missedWeekText;

    public RecentActivityTabFragment() {
    }

    public static RecentActivityTabFragment newInstance(ActivityFilter.Type activityType) {
        RecentActivityTabFragment fragment = new RecentActivityTabFragment();
        fragment.setActivityType(activityType);
        return fragment;
    }

    public void updateCommunityStats() {
        try {
            // Keys missing from the JSON fall back to an empty string or 0. If the stored text is
            // not valid JSON, the exception is printed and no view changes.
            JSONObject data = new JSONObject(Preferences.Option.COMMUNITY_STATS.getString());

            if (callersBlockedText != null) {
                callersBlockedText.setText(data.optString("callers_blocked", ""));
            }

            if (scamCallsText != null) {
                scamCallsText.setText(data.optString("calltype_blocked", ""));
            }

            if (minutesSavedText != null) {
                minutesSavedText.setText(data.optString("minutes", ""));
            }

            if (reportedNumberText != null) {
                // reports is read as an int, so a value that is not numeric shows as 0.
                reportedNumberText.setText(String.valueOf(data.optInt("reports", 0)));
            }

            if (headerSubtitleText != null) {
                headerSubtitleText.setText(
                        getString(
                                R.string.recent_activity_header_subtitle,
                                String.format(Locale.US, "%,d", data.optInt("max_values_of_callers", 0))
                        )
                );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the number of calls per day of the week and categorizes them into
     * Incoming, Outgoing, and Missed calls.
     *
     * @param context   The current context to access the call log content provider.
     * @param outputArr Receives the week's totals: Incoming, Outgoing, Missed and all calls.
     * @return A 2D array with counts of Incoming, Outgoing and Missed calls per day of the week.
     */
    public final int[][] countCallsByDay(Context context, int[] outputArr) {
        // 7 days (Mon to Sun) x 3 types (Incoming, Outgoing, Missed)
        int[][] callCounts = new int[7][3];

        // Get the current week's start and end in milliseconds
        Calendar calendar = Calendar.getInstance();
        // With Monday as the first weekday, setting DAY_OF_WEEK to Monday moves back to this
        // week's Monday. Run on a Sunday, it resolves to six days earlier.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        // Set to Monday
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startOfWeek = calendar.getTimeInMillis();

        // Move to the next Monday for the (exclusive) end of the week
        calendar.add(Calendar.DAY_OF_WEEK, 7);
        // The half-open range from startOfWeek up to endOfWeek matches the >= and < in the
        // selection below.
        long endOfWeek = calendar.getTimeInMillis();

        // Query call log
        ContentResolver contentResolver = context.getContentResolver();
        Uri callLogUri = CallLog.Calls.CONTENT_URI;
        String[] projection = {CallLog.Calls.DATE, CallLog.Calls.TYPE};
        String selection = CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " < ?";
        String[] selectionArgs = {String.valueOf(startOfWeek), String.valueOf(endOfWeek)};
        String sortOrder = CallLog.Calls.DATE + " ASC";

        // Reading the call log needs READ_CALL_LOG; without it the query throws SecurityException,
        // which is not caught here. try-with-resources closes the cursor on every path.
        try (Cursor cursor = contentResolver.query(callLogUri, projection, selection, selectionArgs, sortOrder)) {

            if (cursor != null) {
                int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                int typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);

                while (cursor.moveToNext()) {
                    // If either column is missing, the loop stops at the first row and counts
                    // nothing.
                    if (dateIndex == -1 || typeIndex == -1) {
                        break;
                    }

                    // Read the date and type of the call
                    long callDate = cursor.getLong(dateIndex);
                    int callType = cursor.getInt(typeIndex);


                    // Convert call date to a Calendar object
                    Calendar callCalendar = Calendar.getInstance();
                    callCalendar.setTimeInMillis(callDate);

                    // Calculate day of the week (Monday = 0, Sunday = 6)
                    int dayOfWeek = (callCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;

                    // Update the count based on call type
                    switch (callType) {
                        case CallLog.Calls.INCOMING_TYPE:
                            callCounts[dayOfWeek][0]++; // Incoming
                            // outputArr is only incremented, never reset, so the caller must pass
                            // a zeroed array of at least four entries.
                            outputArr[0]++;
                            break;

                        case CallLog.Calls.OUTGOING_TYPE:
                            callCounts[dayOfWeek][1]++; // Outgoing
                            outputArr[1]++;
                            break;

                        case CallLog.Calls.MISSED_TYPE:
                            callCounts[dayOfWeek][2]++; // Missed
                            outputArr[2]++;
                            break;
                    }

                    // Every row counts toward the total, so outputArr[3] can exceed the sum of the
                    // three typed totals.
                    outputArr[3]++;
                }
            } else {
                Log.e("CallLog", "Cursor is null.");
            }
        }

        return callCounts;
    }


    /**
     * Handle statistics loading results
     *
     * @param loaded value
     */
    public final void onStatsLoaded(Boolean loaded) {
        // The loaded flag is ignored, so success and failure both re-read the cached stats.
        updateCommunityStats();
    }

    /**
     * Handle call log updated
     *
     * @param changed value
     */
    public final void onCallLogChanged(Boolean changed) {
        // A true value requeries ActivityFilter for this tab's type and swaps the adapter's
        // cursor. A false value leaves the list unchanged.
        if (changed && adapter != null) {
            adapter.changeCursor(
                    new ActivityFilter().query(
                            activityType
                    )
            );
        }
    }

    public final void onRefresh() {
        // When online, it shows the list and spinner and posts reportsRequested, which the parent
        // turns into a reports job whose handlers clear refreshing. When offline, it hides the
        // list and disables pull-to-refresh until updateConnectionState turns it back on.
        if (AppContext.isOnline()) {
            noInternetText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(true);
            viewModel.reportsRequested.setValue(true);

        } else {
            recyclerView.setVisibility(View.INVISIBLE);
            swipeRefresh.setEnabled(false);
            noInternetText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCallClicked(ActivityFilter item) {
        TelephoneNumber number = item.number;
        // Rows with no number, or with a number whose text is empty, are ignored.
        if (number != null && !number.toString().isEmpty()) {
            Bundle extras = new Bundle();
            extras.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, item.number.toString());
            ((MainActivity) activity).showFragment(this, LookupFragment.class, extras);
        }
    }

    /**
     * Called by the connectionState observer and from onResume. Going offline also stops any
     * running spinner.
     */
    public void updateConnectionState(boolean isConnected) {
        if (isConnected) {
            noInternetText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(true);

        } else {
            noInternetText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(false);
        }
    }

    /**
     * Guarded because swipeRefresh is assigned only in onViewCreated.
     */
    private void setRefreshing(Boolean isRefreshing) {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(isRefreshing);
    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    public final void setActivityType(ActivityFilter.Type type) {
        activityType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so both tabs and the parent fragment share this instance.
        viewModel = new ViewModelProvider(requireActivity()).get(RecentActivityViewModel.class);

        // LiveData delivers only once the view lifecycle is STARTED, which is after onViewCreated
        // has bound the views these handlers use. A value set earlier is delivered at that point,
        // so a tab created late still catches up.
        viewModel.statsLoaded.observe(getViewLifecycleOwner(), this::onStatsLoaded);
        viewModel.callLogChanged.observe(getViewLifecycleOwner(), this::onCallLogChanged);
        viewModel.connectionState.observe(getViewLifecycleOwner(), this::updateConnectionState);
        viewModel.refreshing.observe(getViewLifecycleOwner(), this::setRefreshing);

        // The community layout holds the stats header, and the user layout holds the weekly totals
        // and the chart.
        View view = inflater.inflate(
                (activityType == ActivityFilter.Type.COMMUNITY_ACTIVITY)
                        ? R.layout.fragment_recent_activity_tab
                        : R.layout.fragment_recent_activity_user_tab,
                container,
                false
        );

        return view;
    }

    @Override
    public void onDestroyView() {
        // Passing null detaches the adapter's cursor before the view goes away.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        // Observers are tied to the view lifecycle owner, which is still reachable until
        // super.onDestroyView runs, so they are removed first.
        viewModel.statsLoaded.removeObservers(getViewLifecycleOwner());
        viewModel.callLogChanged.removeObservers(getViewLifecycleOwner());
        viewModel.connectionState.removeObservers(getViewLifecycleOwner());
        viewModel.refreshing.removeObservers(getViewLifecycleOwner());

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-syncs the offline UI, since connectivity may have changed while paused and the
        // parent's receiver was unregistered.
        updateConnectionState(AppContext.isOnline());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialCardView reportSpamCard = view.findViewById(R.id.report_spam_card_view);
        swipeRefresh = view.findViewById(R.id.swipeContainer);
        noInternetText = view.findViewById(R.id.no_internet);

        // The initial query for this tab's type feeds the adapter, and later refreshes replace the
        // cursor in onCallLogChanged.
        adapter = new CallLogAdapter2(new ActivityFilter().query(activityType), activityType, this);
        recyclerView = view.findViewById(R.id.recentActivityItems);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(this.adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

        callersBlockedText = view.findViewById(R.id.recent_activity_header_calls_blocked_num);
        scamCallsText = view.findViewById(R.id.recent_activity_header_scam_calls_num);
        minutesSavedText = view.findViewById(R.id.recent_activity_header_min_saved_num);
        reportedNumberText = view.findViewById(R.id.recent_activity_header_number_reported_num);
        headerSubtitleText = view.findViewById(R.id.recent_activity_header_subtitle);

        totalCallsWeekText = view.findViewById(R.id.total_calls_week);
        incomingWeekText = view.findViewById(R.id.incoming_week);
        outgoingWeekText = view.findViewById(R.id.outgoing_week);
        missedWeekText = view.findViewById(R.id.missed_week);

        // Only a layout that contains the report card gets the shortcut to ComplaintFragment.
        if (reportSpamCard != null) {
            reportSpamCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).showFragment(this, ComplaintFragment.class, null);
                }
            });
        }

        // Shows the cached stats right away, before any reload finishes.
        updateCommunityStats();

        swipeRefresh.setOnRefreshListener(this::onRefresh);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        // Reload when the data is missing or older than 15 minutes
        if (activityType == ActivityFilter.Type.COMMUNITY_ACTIVITY && AppContext.isOnline()
                && (viewModel.lastUpdated == 0
                || viewModel.lastUpdated < System.currentTimeMillis() - 900000L)
        ) {
            // Only the community tab triggers reloads, so the two tabs never both request them. A
            // lastUpdated from five minutes ago (300000 ms) is newer than now minus 900000, so in
            // that case nothing is requested.
            viewModel.refreshing.setValue(true);
            viewModel.reportsRequested.setValue(true);
            viewModel.statsRequested.setValue(true);
        }

        if (activityType == ActivityFilter.Type.USER_ACTIVITY) {
            // Indexes 0 to 2 receive the incoming, outgoing and missed totals, and index 3 the
            // count of all rows.
            int[] outputArr = new int[4];
            int[][] callCounts = countCallsByDay(requireContext(), outputArr);

            // Prepare data entries for the bar chart
            ArrayList<BarEntry> entries = new ArrayList<>();
            // One stacked entry per weekday, at x 0 to 6, matching the Mon to Sun labels set on
            // the axis below.
            for (int i = 0; i < callCounts.length; i++) {
                entries.add(new BarEntry(i, new float[]{
                        callCounts[i][0], // Incoming
                        callCounts[i][1], // Outgoing
                        callCounts[i][2]  // Missed
                }));
            }

            totalCallsWeekText.setText(String.valueOf(outputArr[3]));
            incomingWeekText.setText(String.valueOf(outputArr[0]));
            outgoingWeekText.setText(String.valueOf(outputArr[1]));
            missedWeekText.setText(String.valueOf(outputArr[2]));
            BarChart barChart = view.findViewById(R.id.weeklyBarChart);
            // The user layout is expected to contain the chart, so a missing chart fails at once.
            if (barChart == null) {
                throw new NullPointerException("BarChart is not found in fragment_recent_activity_user_tab.xml");
            }

            // Set up dataset
            BarDataSet dataSet = new BarDataSet(entries, "");
            // Colors apply to stack segments in order, so they line up with the incoming, outgoing
            // and missed values of each entry.
            dataSet.setColors(
                    Color.parseColor("#4CAF50"), // Green for Incoming
                    Color.parseColor("#2196F3"), // Blue for Outgoing
                    Color.parseColor("#646D78")  // Gray for Missed
            );

            dataSet.setStackLabels(new String[]{"Incoming", "Outgoing", "Missed"}); // Stack labels
            dataSet.setDrawValues(true);
            dataSet.setValueTextSize(12f);
            dataSet.setValueTextColor(getResources().getColor(R.color.title));
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Stack values are whole call counts, so the float is cast to an int for
                    // display.
                    return String.valueOf((int) value);
                }
            });

            BarData barData = new BarData(new IBarDataSet[]{dataSet});
            // With bars one x unit apart, a width of 0.8 leaves a gap between neighbouring days.
            barData.setBarWidth(0.8f);
            barChart.setData(barData);

            // Configure X-axis labels (Mon to Sun)
            XAxis xAxis = barChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            String[] daysOfWeek = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
            // IndexAxisValueFormatter maps x index i to daysOfWeek[i].
            xAxis.setValueFormatter(new IndexAxisValueFormatter(daysOfWeek));

            xAxis.setDrawGridLines(false);
            xAxis.setTextColor(getResources().getColor(R.color.title));

            // Configure Y-axis
            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setDrawGridLines(false);
            // The left axis is hidden, but granularity 1 keeps the scale in whole-call steps.
            leftAxis.setGranularity(1f);

            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setEnabled(false);

            barChart.getAxisRight().setEnabled(false);
            barChart.getDescription().setEnabled(true);
            dataSet.setValueTextColor(getResources().getColor(R.color.title));

            Legend legend = barChart.getLegend();
            legend.setEnabled(true);
            legend.setTextSize(14f);
            legend.setTextColor(getResources().getColor(R.color.title));
            legend.setForm(Legend.LegendForm.CIRCLE);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legend.setFormSize(44f);
            legend.setFormToTextSpace(10f);

            // The extra bottom offset leaves room for the legend centred below the chart.
            barChart.setExtraOffsets(0, 0, 0, 30);
            barChart.setData(barData);
            // setFitBars pads the x range by half a bar width so the first and last bars are not
            // clipped.
            barChart.setFitBars(true);
            barChart.getDescription().setEnabled(false);
            barChart.getData().setHighlightEnabled(true);

            ChartAnimator animator = barChart.getAnimator();
            ViewPortHandler viewPortHandler = barChart.getViewPortHandler();

            BarChartRenderer xRenderer = new BarChartRenderer(barChart, animator, viewPortHandler);
            barChart.setRenderer(xRenderer);

            // Redraws the chart with the data and settings applied above.
            barChart.invalidate(); // Refresh chart
        }
    }
}
