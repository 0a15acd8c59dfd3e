/*
 * Builds and runs a weekly do-not-disturb screen: one column per weekday, each holding a day
 * button with OFF, DAY and NIGHT states and a vertical range slider whose thumbs set a start and
 * end time. Each column keeps its widgets in a DayRow stored as a view tag, and its time labels
 * carry the chosen minutes as tags; getDayRange and saveDayRanges find columns by weekday code and
 * read those tags back. Slider moves update the labels, the day state and a shared toast, and
 * record the last edited day so that switching another day on can copy its range. Ranges are
 * written to DnD when state is saved and on stop, and onStop compares a hash of DnD.serialize()
 * with the one taken in onViewCreated to decide whether to post a notification and request a
 * server sync. Two switches toggle no-call mode, which hides the columns, and whether repeated
 * calls are allowed.
 */
package com.zentatix.android.everycallcontrol;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.DnD;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.ui.CCAManyStatesButton;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.CCARangeSeekbarVertical;
import com.seltavio.cca.ui.CallControlWidget;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.DialogUtils;
import unnamed.Hasher;
import unnamed.Logger;

public class DndFragment extends BaseFragment {
    /**
     * Monday-first day codes; a column's position here is the day index passed to DnD.getTimeSlot
     * and DnD.saveDayTime, and each code is also the tag that finds that column again.
     */
    private static final String[] WEEKDAY_CODES = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };
    private String explicitSummary = "";
    private String[] dayNames;
    private RelativeLayout allowToCallView;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Set in onCreateView from the system time format, before any column is built, because the
     * slider listener formats both labels with it.
     */
    private DateFormat timeFormat = null;
    /**
     * One toast is created in onViewCreated and reused, so a new slider move replaces the shown
     * text rather than queueing further toasts.
     */
    private Toast toast;
    public ViewGroup dayContainer;
    /**
     * Index of the day whose slider changed last, or -1 while no slider has reported a change.
     */
    private int selectedDayIndex = -1;
    /**
     * Tag set on every slider created here.
     */
    public static final String SEEKBAR_CLASS_NAME = CCARangeSeekbarVertical.class.getCanonicalName();
    /**
     * Hash of DnD.serialize() taken once in onViewCreated; it is never refreshed, so each onStop
     * after a change syncs again until the view is rebuilt.
     */
    private String lastSavedState = null;

    /**
     * Widgets of one weekday column, stored as the tag of its content view so listeners and the
     * save code can reach them from the view tree.
     */
    static class DayRow {
        public String dayCode;
        public CCAManyStatesButton dayButton;
        public CCARangeSeekbarVertical<Long> rangeSlider;
        public TextView startLabel;
        public TextView endLabel;
    }

    /**
     * Handles taps on a day button, which moves it to its next state; it re-enables the slider and
     * resets the range to suit the new state.
     */
    class DayButtonClickListener implements View.OnClickListener {
        private DayRow row;

        public DayButtonClickListener(Object tag) {
            row = (DayRow) tag;
        }

        @Override
        public void onClick(View _v) {
            CCAManyStatesButton view = (CCAManyStatesButton) _v;

            // The slider stays usable in DAY and NIGHT; the labels follow isSelected.
            row.rangeSlider.setEnabled(!view.isOff());
            row.startLabel.setEnabled(view.isSelected());
            row.endLabel.setEnabled(view.isSelected());

            if (view.isOff()) {
                /* Day is set to OFF. No action is needed. */
            } else {
                long maxValue;

                if (view.isDay()) {
                    /* Copy the range of the last edited day, if there is one. */
                    int currentDayIndex = Arrays.asList(WEEKDAY_CODES).indexOf(row.dayCode);
                    long selectedDayRange[] = null;

                    if (selectedDayIndex != -1) {
                        selectedDayRange = getDayRange(selectedDayIndex);
                    }

                    // getDayRange returns null when the last edited day is OFF or its column
                    // cannot be found, which falls back to the defaults; after copying, this day
                    // becomes the source for the next copy.
                    if (selectedDayRange != null && currentDayIndex != selectedDayIndex) {
                        selectedDayIndex = currentDayIndex;
                        row.rangeSlider.setSelectedMinValue(selectedDayRange[0]);
                        maxValue = selectedDayRange[1];
                    } else {
                        /* Set to DAY default times. */
                        row.rangeSlider.setSelectedMinValue(360L);
                        maxValue = 1080L;
                    }
                } else {
                    /* Set to NIGHT default times. */
                    row.rangeSlider.setSelectedMinValue(1260L);
                    maxValue = 360L;
                }

                row.rangeSlider.setSelectedMaxValue(maxValue);
                row.rangeSlider.refresh();
            }
        }
    };

    /**
     * Inflates one weekday column, fills its slider from the stored DnD time slot, picks the
     * button's first state from the enabled flag and the range order, and tags the views so the
     * column can be found by weekday code.
     */
    private View createDayColumn(int dayIndex) {
        final DnD.TimeSlot slot = DnD.getTimeSlot(dayIndex);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.dnd_column, dayContainer, false);
        final DayRow row = new DayRow();
        final int dayIndexFinal = dayIndex;

        row.dayCode = WEEKDAY_CODES[dayIndex];
        row.startLabel = (TextView) container.findViewById(R.id.timestart);
        row.endLabel = (TextView) container.findViewById(R.id.timeeend);

        row.rangeSlider = new CCARangeSeekbarVertical<Long>(0L, 1440L, 15L, activity);
        row.rangeSlider.setTag(SEEKBAR_CLASS_NAME);
        row.rangeSlider.setSelectedMinValue(Long.valueOf(slot.start));
        row.rangeSlider.setSelectedMaxValue(Long.valueOf(slot.end));

        // Fixed 184dp slider height with a 24dp bottom margin, both passed through
        // DialogUtils.dpToPx.
        LinearLayout.LayoutParams newSeekParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DialogUtils.dpToPx(184));
        newSeekParams.setMargins(0, 0, 0, DialogUtils.dpToPx(24));
        row.rangeSlider.setLayoutParams(newSeekParams);
        row.rangeSlider.setNotifyWhileDragging(true);

        /* Attach event listener. */
        row.rangeSlider.setOnRangeSeekBarChangeListener(
            new CCARangeSeekbarVertical.OnRangeSeekBarChangeListener<Long>() {
                @Override
                public void onRangeSeekBarValuesChanged(CCARangeSeekbarVertical<?> _bar,
                                                        Long minValue,
                                                        Long maxValue,
                                                        CCARangeSeekbarVertical.Thumb thumb) {
                    /* Each slider step is 15 minutes. */
                    int startHour = (int) (minValue * 15 / 60);
                    // Example: minValue 26 is 390 minutes, so start is 6:30; maxValue 70 is 1050
                    // minutes, so end is 17:30.
                    int startMin = (int) (minValue * 15 % 60);
                    int endHour = (int) (maxValue * 15 / 60);
                    int endMin = (int) (maxValue * 15 % 60);

                    // Records this day for DayButtonClickListener, which copies its range when
                    // another day is switched on.
                    selectedDayIndex = dayIndexFinal;

                    /* For start of day use the end time. */
                    if (startHour > endHour) {
                        // When the start hour is past the end hour the range wraps past midnight,
                        // so the start label shows the earlier time; only hour and minute of the
                        // calendar are used for formatting.
                        calendar.set(0, 0, 0, endHour, endMin, 0);
                    } else {
                        calendar.set(0, 0, 0, startHour, startMin, 0);
                    }

                    row.startLabel.setText(timeFormat.format(calendar.getTime()));
                    /* 15-min resolution. */
                    row.startLabel.setTag(Long.valueOf(minValue * 15));
                    // Clears the calendar between the two formatted times.
                    calendar.clear();

                    if (startHour > endHour) {
                        /* For end of day use the start time. */
                        calendar.set(0, 0, 0, startHour, startMin, 0);
                    } else {
                        calendar.set(0, 0, 0, endHour, endMin, 0);
                    }

                    // Label text may be swapped for wrapped ranges, but the tags always keep the
                    // raw minimum and maximum in minutes, which is what saveDayRanges and
                    // getDayRange read.
                    row.endLabel.setText(timeFormat.format(calendar.getTime()));
                    /* 15-min resolution. */
                    row.endLabel.setTag(Long.valueOf(maxValue * 15));

                    // dayButton is only assigned further down in createDayColumn, so a callback
                    // made before then skips the state update.
                    if (row.dayButton != null) {
                        row.dayButton.setDayState(startHour <= endHour
                                ? CCAManyStatesButton.State.DAY : CCAManyStatesButton.State.NIGHT);
                    }

                    // With start hour before end hour the moved thumb names its own label;
                    // otherwise labels are swapped, so the MAX thumb is reported as end time with
                    // the start label's text and the MIN thumb as start time with the end label's
                    // text.
                    if (thumb != null) {
                        toast.setText(
                            (startHour < endHour) ?
                                (thumb == CCARangeSeekbarVertical.Thumb.MIN) ?
                                getString(R.string.dnd_start_time, row.startLabel.getText()) :
                                getString(R.string.dnd_end_time, row.endLabel.getText()) :
                            (thumb == CCARangeSeekbarVertical.Thumb.MAX) ?
                                getString(R.string.dnd_end_time, row.startLabel.getText()) :
                                getString(R.string.dnd_start_time, row.endLabel.getText()));
                        toast.show();
                    } else {
                        // A change without a thumb hides any visible toast.
                        toast.cancel();
                    }
              }
            },
            true);

        row.dayButton = (CCAManyStatesButton) container.findViewById(R.id.btn_weekday);
        row.dayButton.setText(dayNames[dayIndex]);

        CCAManyStatesButton.State initialState;

        if (!slot.enabled) {
            initialState = CCAManyStatesButton.State.OFF;
        } else {
            // Reads the minute tags written by the slider listener, so it depends on the listener
            // having run for this row; equal start and end count as DAY, matching the listener.
            initialState = (Integer.parseInt(row.startLabel.getTag().toString()) <=
                            Integer.parseInt(row.endLabel.getTag().toString()))
                    ? CCAManyStatesButton.State.DAY : CCAManyStatesButton.State.NIGHT;
        }

        row.dayButton.setDayState(initialState);
        // Labels follow the slider, so an OFF day shows everything disabled.
        row.rangeSlider.setEnabled(!row.dayButton.isOff());
        row.startLabel.setEnabled(row.rangeSlider.isEnabled());
        row.endLabel.setEnabled(row.rangeSlider.isEnabled());

        /* Assign rowTag object */
        container.findViewById(R.id.content).setTag(row);

        // Passes the DayRow just stored as the content tag, so the click listener and getDayRange
        // share the same row object.
        DayButtonClickListener dayButtonClickListener =
            new DayButtonClickListener(container.findViewById(R.id.content).getTag());
        row.dayButton.setOnClickListener(dayButtonClickListener);

        // Weekday code tag lets getDayRange and saveDayRanges locate this column with
        // findViewWithTag.
        container.setTag(WEEKDAY_CODES[dayIndex]);

        /* Inject the range seekbar into the column layout. */
        ViewGroup block = (ViewGroup) container.findViewById(R.id.block);

        /* Add as next to last child. */
        block.addView(row.rangeSlider, block.getChildCount() - 1);

        // The slider was added just before the block's last child.
        return container;
    }

    /**
     * Returns the stored start and end minutes of a day, or null when the fragment view, the
     * column, its content or its row is missing, or when the day is OFF.
     */
    private long[] getDayRange(int dayIndex) {
        // Wraps the index into 0..6: -1 becomes 6 and 9 becomes 2; only one 7 is added, so indexes
        // below -7 stay negative.
        if (dayIndex < 0) {
            dayIndex += 7;
        }

        dayIndex %= 7;
        long selectedDayMinMax[] = new long[2];
        View fragmentContainer = getView();

        if (fragmentContainer == null) {
            return null;
        }

        View dayRow = fragmentContainer.findViewWithTag(WEEKDAY_CODES[dayIndex]);

        if (dayRow == null) {
            return null;
        }

        View rowContent =  dayRow.findViewById(R.id.content);

        if (rowContent == null) {
            return null;
        }

        DayRow rowTag = (DayRow) rowContent.getTag();

        // Values come from the label tags, i.e. slider steps times 15.
        if (rowTag != null && !rowTag.dayButton.isOff()) {
            selectedDayMinMax[0] = Long.parseLong(rowTag.startLabel.getTag().toString());
            selectedDayMinMax[1] = Long.parseLong(rowTag.endLabel.getTag().toString());

            return selectedDayMinMax;
        }

        return null;
    }

    /**
     * Writes every column's start and end minutes and its on or off flag to DnD, using the
     * position in WEEKDAY_CODES as the day index.
     */
    private void saveDayRanges() {
        int index = 0;

        for (String dayCode : WEEKDAY_CODES) {
            View fragmentContainer = getView();

            if (fragmentContainer == null) {
                // Stops at the first missing view, so the remaining days keep their previously
                // saved values.
                break;
            }

            View dayRow = fragmentContainer.findViewWithTag(dayCode);

            if (dayRow == null) {
                break;
            }

            View rowContent =  dayRow.findViewById(R.id.content);

            if (rowContent == null) {
                break;
            }

            DayRow rowTag = (DayRow) rowContent.getTag();

            // A day counts as enabled unless its button is OFF; the times are saved even for OFF
            // days.
            DnD.saveDayTime(
                index, Integer.parseInt(rowTag.startLabel.getTag().toString()),
                Integer.parseInt(rowTag.endLabel.getTag().toString()),
                !rowTag.dayButton.isOff());

            index += 1;
        }
    }

    /**
     * Used only on API 11 and above, where the overflow actions open in a PopupMenu; it shares
     * handleMenuItem with the context menu path.
     */
    @TargetApi(11)
    class PopupMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return handleMenuItem(item);
        }
    };
    /**
     * Anchors the popup to the nav bar button tagged BTN_MORE and fills it from dnd_menu, the same
     * menu the context menu uses.
     */
    @TargetApi(11)
    public void showOverflowMenu(View view) {
        PopupMenu moreActionsPopup = new PopupMenu(
                                         activity, getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
        MenuInflater menuInflater = moreActionsPopup.getMenuInflater();

        moreActionsPopup.setOnMenuItemClickListener(new PopupMenuClickListener());
        menuInflater.inflate(R.menu.dnd_menu, moreActionsPopup.getMenu());
        moreActionsPopup.show();
    }

    @Override
    public void onNavBarButtonClick(final CCANavBar.NavBarBtn clickedButton) {
        switch (clickedButton) {
        case BTN_MORE:
            Logger.debug(this, "Clicked MORE");

            // PopupMenu exists from Honeycomb on; older devices open a context menu on the MORE
            // button instead, built by onCreateContextMenu.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                showOverflowMenu(getView());
            } else {
                activity.openContextMenu(getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
            }

            break;

        default:
            break;
        }
    }

    @Override
    public void setupNavBar(CCANavBar navBar) {
        navBar
        .setTitle(R.string.dnd_title)
        .build();
    }

    /**
     * Adds two help layers: one for the allowed-callers row and the no-call switch, and, only
     * while no-call mode is off and the columns are shown, one for the first day button and its
     * time labels.
     */
    @Override
    public void addHelpOverlays(HelpOverlayViewContainer _container) {
        super.addHelpOverlays(_container);

        ViewGroup fragmentContainer = (ViewGroup) getView().findViewById(R.id.fragment_container);

        // Falls back to the root view when the layout has no fragment_container.
        if (fragmentContainer == null) {
            fragmentContainer = (ViewGroup) getView().getRootView();
        }

        final ViewGroup topContainer = fragmentContainer;

        HelpOverlayView overlay = _container.createOverlay();
        int orientation = activity.getResources().getConfiguration().orientation;

        overlay.addHint(getView().findViewById(R.id.selected_txt),
                       getString(R.string.help_dnd_group), topContainer, HelpOverlayView.Direction.WEST, 16, 0);
        overlay.addHint(getView().findViewById(R.id.switchNoCall),
                       getString(R.string.help_dnd_enable), topContainer, HelpOverlayView.Direction.SOUTH, -40, 8);
        overlay.setHelpPage("dnd.html");

        // The day column hints are skipped in no-call mode because the columns are invisible then.
        if (!DnD.isNoCallEnabled()) {
            overlay = _container.createOverlay();
            overlay.addHint(getView().findViewById(R.id.btn_weekday),
                        getString(R.string.help_dnd_day_name), topContainer, HelpOverlayView.Direction.EAST, 8, 0);
            overlay.addSecondaryHint(getView().findViewById(R.id.timestart),
                        getString(R.string.help_dnd_time_start), topContainer, HelpOverlayView.Direction.EAST, 24, 0);
            overlay.addSecondaryHint(getView().findViewById(R.id.timeeend),
                        getString(R.string.help_dnd_time_end), topContainer, HelpOverlayView.Direction.EAST, 24, 0);
            overlay.setHelpPage("dnd_days.html");
        }

        _container.setVisibility(View.VISIBLE);
    }

    /**
     * Shared handler for the popup and context menu: settings opens the left drawer if both drawer
     * views are found, help shows help, and both report the item as handled even when no drawer is
     * found.
     */
    public boolean handleMenuItem(MenuItem item) {
        if (R.id.settings == item.getItemId()) {
            DrawerLayout dl = (DrawerLayout) getView().getRootView().findViewById(R.id.drawer_layout);
            LinearLayout ll = (LinearLayout) getView().getRootView().findViewById(R.id.left_drawer);

            if (dl != null && ll != null) {
                dl.openDrawer(ll);
            }

            return true;
        }

        if (R.id.help == item.getItemId()) {
            showHelp();

            return true;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            return false;
        } else {
            // Calls the superclass method directly, because this class's own onContextItemSelected
            // calls back into handleMenuItem.
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Routes context menu picks on pre-Honeycomb devices to the shared handler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = activity.getMenuInflater();

        inflater.inflate(R.menu.dnd_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Follows the device's 12 or 24 hour setting for all time labels.
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);

        return inflater.inflate(R.layout.dnd_main, container, false);
    }

    /**
     * Shortly after resuming, a widget action value of 5 is reset to -1; other values are left as
     * they are.
     */
    @Override
    public void onResume() {
        super.onResume();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Preferences.Option.INTERNAL_WIDGET_ACTION.getInt() == 5) {
                    Preferences.Option.INTERNAL_WIDGET_ACTION.set(Integer.valueOf(-1));
                }
            }
        }, 5);
    }

    /**
     * Persists the ranges and refreshes widgets before the state bundle is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        saveDayRanges();
        CallControlWidget.updateAllWidgets(AppContext.getContext());
        super.onSaveInstanceState(state);
    }

    /**
     * Saves ranges and refreshes widgets, then posts a notification and requests a sync only when
     * the hashed DnD state differs from the baseline, or when there is no baseline.
     */
    @Override
    public void onStop() {
        saveDayRanges();
        CallControlWidget.updateAllWidgets(AppContext.getContext());
        String state = DnD.serialize();

        if (state != null) {
            state = Hasher.hash(state);
        }

        if (lastSavedState == null || !lastSavedState.equals(state)) {
            NotificationManager.post(null, null);
            ServerSync.requestSync();
        }

        super.onStop();
    }

    /**
     * Builds the allowed-callers summary, wires the switches, creates the toast and the seven day
     * columns, sets the switch states, and then records the hashed DnD state as the baseline for
     * onStop.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dayNames = activity.getResources().getStringArray(R.array.weekdays);

        /* Summary of Explicitly Allowed Contacts/Groups. */
        explicitSummary = (DnD.isExplicitAllowed() ?
                           getString(R.string.explicity_allowed_text) : "") +
                          (DnD.isGroupsAllowed() ?
                           ", " + getString(R.string.explicity_groups) : "") +
                          (DnD.isContactsAllowed() ?
                           ", " + getString(R.string.contacts) : "");

        if (TextUtils.isEmpty(explicitSummary)) {
            explicitSummary = getString(R.string.explicity_none);
        }

        // Removes the leading ", " left when explicit permission is off; for example, groups and
        // contacts alone give ", Groups, Contacts" before trimming.
        if (explicitSummary.charAt(0) == ',') {
            explicitSummary = explicitSummary.substring(2);
        }

        /* UI Components. */
        dayContainer = (LinearLayout) view.findViewById(R.id.weekday_settings);
        ((LinearLayout) dayContainer).setOrientation(LinearLayout.HORIZONTAL);

        allowToCallView = (RelativeLayout) view.findViewById(R.id.allow_to_call_sel);

        allowToCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).openFragment(DndFragment.this, DndAllowtocallFragment.class, new Bundle());
            }
        });

        final CompoundButton switchNoCall = (CompoundButton) view.findViewById(R.id.switchNoCall);

        switchNoCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dayContainer.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                DnD.setNoCallEnabled(isChecked);
                View container = getView();

                if (container == null) {
                    return;
                }

                View dndIntroTxt = container.findViewById(R.id.dnd_intro_txt);

                if (dndIntroTxt != null) {
                    dndIntroTxt.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });

        final CompoundButton switchRepeatedCallsAllowed =
            (CompoundButton) view.findViewById(R.id.switchRepeatedCallsAllowed);
        switchRepeatedCallsAllowed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DnD.setRepeatedCallsAllowed(isChecked);
            }
        });

        LinearLayout switchRepeatedCallsAllowedLayout =
            (LinearLayout) view.findViewById(R.id.switchRepeatedCallsAllowedLayout);
        switchRepeatedCallsAllowedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRepeatedCallsAllowed.toggle();
            }
        });

        toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        TextView selectedTxt = ((TextView) allowToCallView.findViewById(R.id.selected_txt));

        if (selectedTxt != null) {
            selectedTxt.setText(explicitSummary);
        }

        // Example: a 1080 px wide screen with DialogUtils.dpToPx(16) equal to 48 gives (1080 - 48)
        // / 7 = 147 px per column, rounded down.
        int colWidth = (AppContext.getApplication().getResources().getDisplayMetrics().widthPixels -
                        DialogUtils.dpToPx(16)) / 7;
        int numDays = dayNames.length;

        // Builds one column per day name; the names array must not be longer than WEEKDAY_CODES,
        // which createDayColumn indexes.
        for (int day = 0; day < numDays; ++day) {
            View createdColumn = createDayColumn(day);

            /* Each column takes a seventh of the screen width and the full height. */
            createdColumn.setLayoutParams(new ViewGroup.LayoutParams(colWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            dayContainer.addView(createdColumn);
        }

        // Visibility is also set directly because setChecked calls the listener only when the
        // checked state actually changes.
        if (!DnD.isNoCallEnabled()) {
            dayContainer.setVisibility(View.VISIBLE);
            switchNoCall.setChecked(false);
        } else {
            /* While the no-call switch is on, the week columns are hidden. */
            dayContainer.setVisibility(View.INVISIBLE);
            switchNoCall.setChecked(true);
        }

        if (DnD.isRepeatedCallsAllowed()) {
            switchRepeatedCallsAllowed.setChecked(true);
        } else {
            switchRepeatedCallsAllowed.setChecked(false);
        }

        // Taken after the switches are set, so any DnD writes from their listeners are already in
        // the baseline.
        lastSavedState = DnD.serialize();

        if (lastSavedState != null) {
            lastSavedState = Hasher.hash(lastSavedState);
        }
    }
}
