/*
 * Shows a weekly do-not-disturb editor with one column per weekday, each holding an off/day/night
 * toggle and a vertical range seekbar, plus switches for blocking all calls and allowing repeated
 * calls. onViewCreated builds the columns with buildDayColumn, which seeds each seekbar from DnD
 * and links each column's DayHolder through view tags. Seekbar changes run applyTimeRange, which
 * writes the time labels and their minute tags. Those tags are the working copy of the schedule:
 * loadDayRange reads them to copy a range between days. onStop writes them to DnD via
 * saveSchedule, refreshes widgets and requests a sync when the normalized sync key changed since
 * view creation.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.ui.CCAManyStatesButton;
import com.seltavio.cca.ui.CCARangeSeekbarVertical;
import com.seltavio.cca.ui.CallControlWidget;
import unnamed.BaseFragment;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.DialogUtils;
import com.seltavio.cca.core.data.DnD;
import unnamed.NumberFormatter;
import com.seltavio.cca.core.observer.NotificationManager;

public class DndFragment extends BaseFragment {
	/**
	 * Tag given to every seekbar created here, taken from the seekbar class name.
	 */
	public static final String SEEKBAR_TAG = CCARangeSeekbarVertical.class.getCanonicalName();

	/**
	 * Shared by all columns; applyTimeRange sets only hour and minute on it before each format and
	 * clears it between the two labels.
	 */
	public final Calendar calendar = Calendar.getInstance();
	/**
	 * Locale time format from the activity, assigned in onCreateView; applyTimeRange needs it
	 * before it can write a label.
	 */
	public DateFormat timeFormat = null;
	/**
	 * One toast built in onViewCreated and reused for every drag: its text is replaced and it is
	 * shown again, or cancelled when no thumb is pressed.
	 */
	public Toast toast;
	public ViewGroup weekdayContainer;
	/**
	 * Localized names from the weekdays array; its length sets how many columns onViewCreated
	 * builds, and each index also reads DAY_CODES, so it must not exceed seven.
	 */
	public String[] dayNames;

	/**
	 * Day last changed through applyTimeRange or picked by a click, -1 until then;
	 * WeekdayClickListener copies this day's range to a newly enabled day.
	 */
	public int selectedDay = -1;
	/**
	 * Normalized DnD sync key as of onViewCreated, or null; onStop compares the current key
	 * against it.
	 */
	public String lastSyncKey = null;

	/**
	 * Index 0 is Monday. Each code tags its day column so the column can be found again, and the
	 * index is the day number passed to DnD.
	 */
	public static final String[] DAY_CODES = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };

	/**
	 * Per-column view bundle, stored as the tag of the column's content view so saveSchedule,
	 * loadDayRange and the click listener can reach it.
	 */
	public static class DayHolder {
		public CCAManyStatesButton dayToggle;
		public CCARangeSeekbarVertical<Long> rangeSeekbar;
		public TextView startText;
		public TextView endText;
		public String dayCode;
	}

	/**
	 * Writes each day's minute tags and on/off state to DnD in DAY_CODES order, finding a column
	 * by its day-code tag and then the DayHolder on its content view. The loop stops at the first
	 * missing view, so the days after it are left as they were in DnD.
	 */
	public final void saveSchedule() {
		String[] dayCodes = DAY_CODES;
		int count = dayCodes.length;
		int index = 0;

		// i and index advance together, so the day number passed to DnD equals the DAY_CODES
		// index.
		for (int i = 0; index < count; index++) {
			String day = dayCodes[index];
			View dv = getView();
			if (dv == null)
				break;

			View v = dv.findViewWithTag(day);
			if (v == null)
				break;

			v = v.findViewById(R.id.content);
			if (v == null)
				break;

			DayHolder h = (DayHolder) v.getTag();
			// The tags hold minutes (step times 15) as Long; toString and parseInt turn them into
			// ints. Day and night states both count as enabled; only off does not.
			DnD.setDayRange(i++, Integer.parseInt(h.startText.getTag().toString()), Integer.parseInt(h.endText.getTag().toString()), !h.dayToggle.isOff());
		}
	}

	/**
	 * Returns the [start, end] minute tags of a day, or null when the view, column or holder is
	 * missing or the day is off. Adding 7 before the modulo wraps -1 to 6 (Sunday), so indices
	 * from -7 upward work.
	 */
	public final long[] loadDayRange(int day) {
		String current = DAY_CODES[(day + 7) % 7];
		View dv = this.getView();
		if (dv == null)
			return null;

		View v = dv.findViewWithTag(current);
		if (v == null)
			return null;

		v = v.findViewById(R.id.content);
		if (v == null)
			return null;

		DayHolder h = (DayHolder) v.getTag();
		return (h == null || h.dayToggle.isOff()) ? null : new long[] { Long.parseLong(h.startText.getTag().toString()), Long.parseLong(h.endText.getTag().toString()) };
	}

	/**
	 * Seekbar values count 15-minute steps. For example, startStep = 26 gives 390 minutes, so
	 * sh = 6, sm = 30 and the tag is 390.
	 */
	public final void applyTimeRange(int day, DayHolder h, CCARangeSeekbarVertical<?> bar, Long startStep, Long endStep, CCARangeSeekbarVertical.Thumb pressedThumb) {
		// Steps become minutes by multiplying by 15, then hours by division and minutes by
		// remainder.
		int sh = (int) (startStep.longValue() * 15L / 60L);
		int sm = (int) (startStep.longValue() * 15L % 60L);
		int eh = (int) (endStep.longValue() * 15L / 60L);
		int em = (int) (endStep.longValue() * 15L % 60L);
		// Equal start and end count as a day range, matching the <= test in buildDayColumn.
		// Overnight example: startStep 84, endStep 24 gives hour 21 and hour 6, so startText shows
		// hour 6 with tag 1260 and endText shows hour 21 with tag 360.
		boolean overnight = startStep.longValue() > endStep.longValue();
		// Remembered as the source day for later range copies in WeekdayClickListener.
		selectedDay = day;

		// When the start time is after the end time (overnight), the labels swap so the earlier
		// time shows first. The tags still follow thumb order. Whole times are compared, as in
		// buildDayColumn.
		if (overnight) {
			this.calendar.set(0, 0, 0, eh, em, 0);
		} else {
			this.calendar.set(0, 0, 0, sh, sm, 0);
		}

		h.startText.setText(this.timeFormat.format(this.calendar.getTime()));
		h.startText.setTag(new Long(startStep.longValue() * 15L));
		// clear resets every field, milliseconds included, before the second label's set.
		this.calendar.clear();

		if (overnight) {
			this.calendar.set(0, 0, 0, sh, sm, 0);
		} else {
			this.calendar.set(0, 0, 0, eh, em, 0);
		}

		h.endText.setText(this.timeFormat.format(this.calendar.getTime()));
		h.endText.setTag(new Long(endStep.longValue() * 15L));
		// The toggle follows the thumbs, so dragging start past end turns a day setting into night
		// and back.
		CCAManyStatesButton b = h.dayToggle;
		if (b != null)
			b.setDayState(!overnight ? CCAManyStatesButton.DayState.DAY : CCAManyStatesButton.DayState.NIGHT);

		// The toast names the thumb that moved; in the overnight case the labels are swapped, so
		// MAX (the end time) is read from startText. A null thumb cancels the toast instead.
		if (pressedThumb != null) {
			if (!overnight) {
				this.toast.setText(pressedThumb == CCARangeSeekbarVertical.Thumb.MIN ? getString(R.string.dnd_start_time, h.startText.getText()) : getString(R.string.dnd_end_time, h.endText.getText()));
			} else {
				this.toast.setText(pressedThumb == CCARangeSeekbarVertical.Thumb.MAX ? getString(R.string.dnd_end_time, h.startText.getText()) : getString(R.string.dnd_start_time, h.endText.getText()));
			}
			this.toast.show();
		} else {
			this.toast.cancel();
		}
	}

	/**
	 * Block-all-calls switch handler: when checked, the weekday columns and intro text become
	 * INVISIBLE (4) and keep their space, otherwise VISIBLE (0). The flag goes to DnD at once,
	 * while day ranges wait for onStop.
	 */
	public final void onNoCallToggled(CompoundButton cb, boolean olc) {
		weekdayContainer.setVisibility(olc ? 4 : 0);
		DnD.setNoCallEnabled(Boolean.valueOf(olc).booleanValue());
		View dv = getView();
		if (dv != null) {
			dv = dv.findViewById(R.id.dnd_intro_txt);
			if (dv != null)
				dv.setVisibility(olc ? 4 : 0);
		}
	}

	/**
	 * Opens the allowed-callers screen with an empty argument bundle; the host activity must be a
	 * MainActivity.
	 */
	private void openAllowToCall(View operationReceivingView) {
		Bundle args = new Bundle();

		((MainActivity) activity).showFragment(this, DndAllowtocallFragment.class, args);
	}

	/**
	 * Click handler for one day toggle, bound to the DayHolder of the column it was built for.
	 */
	public class WeekdayClickListener implements View.OnClickListener {
		public final DndFragment.DayHolder holder;

		public WeekdayClickListener(Object tag) {
			this.holder = (DndFragment.DayHolder) tag;
		}

		@Override
		public void onClick(View v) {
			CCAManyStatesButton b = (CCAManyStatesButton) v;
			// Seekbar enabling follows the off state, while the labels follow the button's
			// selected flag.
			this.holder.rangeSeekbar.setEnabled(!b.isOff());
			this.holder.startText.setEnabled(v.isSelected());
			this.holder.endText.setEnabled(v.isSelected());
			// Turning a day off keeps its thumb values; only the enabled state changes.
			if (b.isOff()) {
				return;
			}

			// Day state copies the range of the last edited day when that is another day that is
			// still on, otherwise it uses the default 360 to 1080. Example: Monday last edited,
			// then Tuesday switched to day, gets Monday's tags and becomes selectedDay.
			if (b.isDay()) {
				int day = Arrays.asList(DAY_CODES).indexOf(this.holder.dayCode);
				long[] copy = selectedDay != -1 ? loadDayRange(selectedDay) : null;
				if (copy == null || day == selectedDay) {
					this.holder.rangeSeekbar.setSelectedMinValue(Long.valueOf(360L));
					this.holder.rangeSeekbar.setSelectedMaxValue(Long.valueOf(1080L));
				} else {
					selectedDay = day;
					this.holder.rangeSeekbar.setSelectedMinValue(Long.valueOf(copy[0]));
					this.holder.rangeSeekbar.setSelectedMaxValue(Long.valueOf(copy[1]));
				}
			} else {
				// Night state puts start above end (1260 and 360), which applyTimeRange treats as
				// overnight.
				this.holder.rangeSeekbar.setSelectedMinValue(Long.valueOf(1260L));
				this.holder.rangeSeekbar.setSelectedMaxValue(Long.valueOf(360L));
			}

			this.holder.rangeSeekbar.notifyValuesChanged();
		}
	}

	/**
	 * Builds one day column: reads the stored DnD range, creates the seekbar in code and inserts
	 * it into the inflated layout, links the DayHolder and tags the column with its day code.
	 * weekdayContainer and dayNames must be set first, as onViewCreated does.
	 */
	public final View buildDayColumn(int day) {
		DnD.TimeSlot range = DnD.getDayRange(day);
		// layout_inflater is the Context.LAYOUT_INFLATER_SERVICE name.
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");

		// Inflated without attaching; onViewCreated adds it to the container after setting its
		// width.
		View v = inflater.inflate(R.layout.dnd_column, this.weekdayContainer, false);
		DayHolder h = new DayHolder();
		h.dayCode = DAY_CODES[day];

		h.startText = (TextView) v.findViewById(R.id.timestart);
		h.endText = (TextView) v.findViewById(R.id.timeeend);
		// Seekbar bounds 0 to 1440 with a step of 15.
		h.rangeSeekbar = new CCARangeSeekbarVertical<>(Long.valueOf(0L), Long.valueOf(1440L), Long.valueOf(15L), this.activity);
		h.rangeSeekbar.setTag(SEEKBAR_TAG);
		h.rangeSeekbar.setSelectedMinValue(Long.valueOf((long) range.start));
		h.rangeSeekbar.setSelectedMaxValue(Long.valueOf((long) range.end));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DialogUtils.dpToPx(184));
		lp.setMargins(0, 0, 0, DialogUtils.dpToPx(24));
		h.rangeSeekbar.setLayoutParams(lp);
		h.rangeSeekbar.setNotifyWhileDragging(true);
		// The lambda captures this day's index and holder, so each seekbar updates only its own
		// column.
		h.rangeSeekbar.setOnRangeSeekBarChangeListener((bar, startStep, endStep, pressedThumb) -> {
			applyTimeRange(day, h, bar, startStep, endStep, pressedThumb);
		},  true);

		h.dayToggle = (CCAManyStatesButton) v.findViewById(R.id.btn_weekday);
		h.dayToggle.setText(dayNames[day]);
		// A disabled day shows OFF; an enabled one is DAY when its start tag is not after its end
		// tag, else NIGHT. This reads the label tags rather than range, so they must already hold
		// numbers here.
		CCAManyStatesButton.DayState state = CCAManyStatesButton.DayState.OFF;
		if (range.enabled) {
			state =  Integer.parseInt(h.startText.getTag().toString()) <= Integer.parseInt(h.endText.getTag().toString()) ? CCAManyStatesButton.DayState.DAY : CCAManyStatesButton.DayState.NIGHT;
		}

		h.dayToggle.setDayState(state);
		h.rangeSeekbar.setEnabled(!h.dayToggle.isOff());
		h.startText.setEnabled(h.rangeSeekbar.isEnabled());
		h.endText.setEnabled(h.rangeSeekbar.isEnabled());
		// saveSchedule, loadDayRange and the click listener all read the holder from this content
		// view.
		v.findViewById(R.id.content).setTag(h);
		
		View.OnClickListener listner = new WeekdayClickListener(v.findViewById(R.id.content).getTag());

		h.dayToggle.setOnClickListener(listner);
        
		// The day code is the key saveSchedule and loadDayRange search for with findViewWithTag.
		v.setTag(DAY_CODES[day]);

		ViewGroup ll = (ViewGroup) v.findViewById(R.id.block);
		// Inserted before the last child of the block, so that child stays after the seekbar.
		ll.addView(h.rangeSeekbar, ll.getChildCount() - 1);
		return v;
	}

	private void onBackClicked(View v) {
		this.activity.onBackPressed();
	}

	/**
	 * Returns true for the settings and help items, which it handles, and false for any other
	 * item.
	 */
	public boolean handleMenuItem(MenuItem item) {
		if (R.id.settings == item.getItemId()) {
			// The drawer lives in the activity's view tree, so it is looked up from the root view;
			// if either view is missing nothing opens, but the item still counts as handled.
			DrawerLayout drawerLayout = this.getView().getRootView().findViewById(R.id.drawer_layout);
			LinearLayout left_drawer_layout = this.getView().getRootView().findViewById(R.id.left_drawer);
			if ((drawerLayout != null) && (left_drawer_layout != null)) {
				drawerLayout.openDrawer(left_drawer_layout);
			}
			return true;
		} else if (R.id.help == item.getItemId()) {
			showHelp();
			return true;
		}
		return false;
	}

	@Override
	public void setupToolbar() {
		super.setupToolbar();
		getNavBar().showTitleWithBack(getString(R.string.dnd_title), v -> onBackClicked(v));
	}

	@Override
	public void onShowHelp(HelpOverlayViewContainer c) {
		super.onShowHelp(c);
		// Hints are placed relative to the fragment container when present, else to the root view.
		ViewGroup cc = this.getView().findViewById(R.id.fragment_container);
		if (cc == null)
			cc = (ViewGroup) this.getView().getRootView();

		HelpOverlayView ho = c.addOverlay();
		if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			ho.addHint(this.getView().findViewById(R.id.selected_txt), getString(R.string.help_dnd_group), cc, HelpOverlayView.Direction.WEST, 16, 0);
			ho.addHint(this.getView().findViewById(R.id.switchNoCall), getString(R.string.help_dnd_enable), cc, HelpOverlayView.Direction.SOUTH, -40, 8);
		} else {
			ho.addHint(this.getView().findViewById(R.id.selected_txt), getString(R.string.help_dnd_group), cc, HelpOverlayView.Direction.WEST, 16, 0);
			ho.addHint(this.getView().findViewById(R.id.switchNoCall), getString(R.string.help_dnd_enable), cc, HelpOverlayView.Direction.SOUTH, -40, 8);
		}

		ho.loadPage("dnd.html");
		// Day-column hints are added only while the columns are visible, that is when blocking all
		// calls is off. findViewById returns the first column's views, so these hints point at the
		// first day.
		if (!DnD.isNoCallEnabled()) {
			ho = c.addOverlay();

			ho.addHint(this.getView().findViewById(R.id.btn_weekday), getString(R.string.help_dnd_day_name), cc, HelpOverlayView.Direction.EAST, 8, 0);
			ho.addHint(this.getView().findViewById(R.id.timestart), getString(R.string.help_dnd_time_start), cc, HelpOverlayView.Direction.EAST, 24, 0);
			ho.addHint(this.getView().findViewById(R.id.timeeend), getString(R.string.help_dnd_time_end), cc, HelpOverlayView.Direction.EAST, 24, 0);
			ho.loadPage("dnd_days.html");
		}

		c.setVisibility(View.VISIBLE);
	}

	public DndFragment() {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handleMenuItem(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		activity.getMenuInflater().inflate(R.menu.dnd_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set here, before onViewCreated builds columns whose listeners format times with it.
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
		View v = inflater.inflate(R.layout.dnd_main, container, false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
        // After 5 ms, resets the widget action option to -1 only if it still holds 5; any other
        // value is kept.
        new Handler().postDelayed(() -> {
            if (Preferences.Option.INTERNAL_WIDGET_ACTION.getInt() == 5) {
                Preferences.Option.INTERNAL_WIDGET_ACTION.set(-1);
            }
        }, 5);
	}

	@Override
	public void onStop() {
		// The schedule is stored here (Back, another screen or leaving the app), not on each drag,
		// so that the sync check below sees it. It is saved before the widget refresh so the
		// widget reads the new ranges.
		saveSchedule();
		CallControlWidget.updateAllWidgets(AppContext.getContext());
		String sk = DnD.getSyncKey();
		if (sk != null)
			sk = NumberFormatter.normalize(sk);
		// Both keys are normalized by NumberFormatter, so they compare in the same form. A sync is
		// requested when no key was captured at view creation or the key changed.
		if (this.lastSyncKey == null || !this.lastSyncKey.equals(sk)) {
			NotificationManager.post(null, null);
            ServerSync.requestSync();
		}
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.dayNames = activity.getResources().getStringArray(R.array.weekdays);

		// Joins the kinds of allowed callers, prefixing groups and contacts with ", ". Example:
		// only groups and contacts gives ", groups, contacts", whose leading comma and space are
		// removed below. No kinds gives an empty string, which is replaced by the none text, so
		// charAt(0) never sees an empty string.
		String allowedPersons = (DnD.isAllowedExplicitly() ? getString(R.string.explicity_allowed_text) : "")
				+ (DnD.isGroupsAllowed() ? ", " + getString(R.string.explicity_groups) : "") + (DnD.isContactsAllowed() ? ", " + getString(R.string.contacts) : "");
		if (TextUtils.isEmpty(allowedPersons))
			allowedPersons = getString(R.string.explicity_none);
		if (allowedPersons.charAt(0) == ',')
			allowedPersons = allowedPersons.substring(2);

		this.weekdayContainer = view.findViewById(R.id.weekday_settings);
		((LinearLayout)this.weekdayContainer).setOrientation(LinearLayout.HORIZONTAL);
		ConstraintLayout allow_to_call = view.findViewById(R.id.allow_to_call_sel);
		allow_to_call.setOnClickListener(v -> openAllowToCall(v));
		CompoundButton noCall = view.findViewById(R.id.switchNoCall);
		noCall.setOnCheckedChangeListener((cb, olc) -> onNoCallToggled(cb, olc));
		CompoundButton allowRepeated = view.findViewById(R.id.switchRepeatedCallsAllowed);
		allowRepeated.setOnCheckedChangeListener((cb, olc) -> DnD.setRepeatedCallsAllowed(olc));
		LinearLayout allowRepeatedContainer = view.findViewById(R.id.switchRepeatedCallsAllowedLayout);
		allowRepeatedContainer.setOnClickListener(v -> allowRepeated.toggle());

		// Created once with empty text; applyTimeRange fills and shows it.
		this.toast = Toast.makeText(this.activity, "", Toast.LENGTH_LONG);
		this.toast.setGravity(81, 0, 0);
		
		TextView sel_txt = (TextView) allow_to_call.findViewById(R.id.selected_txt);
		if (sel_txt != null) {
			sel_txt.setText(allowedPersons);
		}
		int sw = AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
		// Each column gets a seventh of the screen width less 16 dp; a 1080 px screen with 16 dp =
		// 48 px gives 147 px. Height -1 is MATCH_PARENT.
		int dw = (sw - DialogUtils.dpToPx(16)) / 7;
		int cnt = this.dayNames.length;

		for (int i = 0; i < cnt; i++) {
			View dv = buildDayColumn(i);
			dv.setLayoutParams(new ViewGroup.LayoutParams(dw, -1));
			this.weekdayContainer.addView(dv);
		}

		// The checked-change listener is already attached, so if setChecked changes the switch it
		// also runs onNoCallToggled, which applies the same visibility and stores the same value.
		if (!DnD.isNoCallEnabled()) {
			this.weekdayContainer.setVisibility(View.VISIBLE);
			noCall.setChecked(false);
		} else {
			this.weekdayContainer.setVisibility(View.INVISIBLE);
			noCall.setChecked(true);
		}

		allowRepeated.setChecked(DnD.isRepeatedCallsAllowed());
		// Captured after the screen is set up, in the same normalized form onStop computes.
		this.lastSyncKey = DnD.getSyncKey();
		if (this.lastSyncKey != null)
			this.lastSyncKey = NumberFormatter.normalize(this.lastSyncKey);
	}
}
