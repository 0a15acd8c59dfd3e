/*
 * Shows community report statistics: a list of recent reports read from an ActivityFilter cursor,
 * an auto-advancing ViewPager of stats pages with a row of dot indicators, a protection-status
 * label and a purchase button. onViewCreated builds the list, dots, pager and status button.
 * onResume then starts the slide loop and sets the status label and purchase button from the trial
 * and premium preferences, and onPause stops the loop. The slide runnable, the page-change
 * listener and the touch listener share currentPage and scrollDuration, and PageScroller reads
 * scrollDuration on every scroll, so their changes shape the next animation.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mypurchase.MySubscriptions;
import com.seltavio.cca.ui.MultiStateButton;

import java.lang.reflect.Field;

import unnamed.ActivityFilter;
import androidx.cursoradapter.widget.CursorAdapter;
import unnamed.BaseFragment;
import unnamed.DialogUtils;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.StatsPagerAdapter;

public class CommunityStatsFragment extends BaseFragment {

	public MultiStateButton statusButton;
	/**
	 * One bullet TextView per pager page, built by addPageDots; the selected page's dot is dark
	 * and the rest are grey.
	 */
	public TextView[] dots;
	public ViewPager pager;
	public int dotCount;
	private CursorAdapter mActivityAdapter;

	/**
	 * Delay in milliseconds between automatic page advances.
	 */
	public int slideInterval = 4000;
	/**
	 * Duration in milliseconds that PageScroller forces on every pager scroll: 1000 for automatic
	 * slides, dropped to 100 once the user touches the pager, and reset to 1000 in onResume.
	 */
	public int scrollDuration = 1000;
	/**
	 * Index of the shown page, advanced by slideRunnable and overwritten by onPageSelected so the
	 * auto-slide continues from wherever the user swiped.
	 */
	public int currentPage = 0;

	/**
	 * Advances the pager one page and reposts itself, so it loops every slideInterval until
	 * removed in onPause or by a touch; with a page count of 3, currentPage 2 wraps to 0, while 0
	 * becomes 1.
	 */
	public Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			// A fresh adapter is built here only to read the page count.
			StatsPagerAdapter pagerAdapter = new StatsPagerAdapter(activity, getChildFragmentManager());
			if (pagerAdapter.getCount() - 1 == currentPage) {
				currentPage = 0;
			} else {
				currentPage++;
			}
			pager.setCurrentItem(currentPage, true);
			handler.postDelayed(this, slideInterval);
		}
	};

	@Override
	public void setupToolbar() {
		CCANavBar helpMenu = getNavBar();
		helpMenu
			.setTitle(getString(R.string.stats_fragment_title)).apply();
	}

	public class RecentReportsAdapter extends CursorAdapter {
		public LayoutInflater inflater;
		public int layoutResId = R.layout.community_stats_item;

		public RecentReportsAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void changeCursor(Cursor c) {
			super.changeCursor(c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// newView only inflates, so the first bind of a row finds no tag and builds the
			// holder, which stores itself as the tag for later binds.
			ReportViewHolder viewHolder = (ReportViewHolder) view.getTag();

			if (viewHolder == null) {
				viewHolder = new ReportViewHolder(view);
			}

			ActivityFilter activityFilter = new ActivityFilter();
			activityFilter.loadFromCursor(cursor);

			long currentTime = System.currentTimeMillis();
			long reportTime = activityFilter.timestamp;

			String timeValueText;
			// A 30000 ms gap is under one minute and shows the just-now text, while a 300000 ms
			// gap yields a relative phrase counted in whole minutes, with abbreviated month names
			// for older dates.
			if (currentTime - reportTime < DateUtils.MINUTE_IN_MILLIS) {
				timeValueText = context.getResources().getString(R.string.just_now);
			} else {
				timeValueText = DateUtils.getRelativeTimeSpanString(
						reportTime,
						currentTime,
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH).toString();
			}


			viewHolder.typeView.setText(activityFilter.label);
			viewHolder.numberView.setText(activityFilter.number.getFormatted());
			viewHolder.timeView.setText(timeValueText);
			// legend color by report category
			switch (activityFilter.category) {
				case 1:
					viewHolder.legendView.setBackgroundColor(getResources().getColor(R.color.dark_yellow));
					break;
				case 2:
					viewHolder.legendView.setBackgroundColor(getResources().getColor(R.color.dark_red));
					break;
				default:
					viewHolder.legendView.setBackgroundColor(getResources().getColor(R.color.light_yellow));
					break;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			return inflater.inflate(layoutResId, viewGroup, false);
		}

		public class ReportViewHolder {
			public TextView numberView;
			public TextView typeView;
			public TextView timeView;
			public View legendView;

			public ReportViewHolder(View view) {
				numberView = (TextView) view.findViewById(R.id.item_number);
				typeView = (TextView) view.findViewById(R.id.item_type);
				timeView = (TextView) view.findViewById(R.id.item_time);
				legendView = view.findViewById(R.id.legend);

				view.setTag(this);
			}
		}
	}

	/**
	 * Makes every pager scroll last scrollDuration milliseconds, ignoring the duration ViewPager
	 * passes; the field is read per call, so the touch listener's change to 100 applies to the
	 * next swipe.
	 */
	public class PageScroller extends Scroller {
		public PageScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, scrollDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, scrollDuration);
		}
	}

	/**
	 * Adds one grey bullet per pager page to the dots container and highlights the first to match
	 * the pager's initial page; the adapter must report at least one page because dots[0] is set.
	 */
	public final void addPageDots(View rootView) {
		final StatsPagerAdapter pagerAdapter = new StatsPagerAdapter(activity, getChildFragmentManager());
		dotCount = pagerAdapter.getCount();
		dots = new TextView[dotCount];
		for (int i = 0; i < dotCount; i++) {
			dots[i] = new TextView(getContext());
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(30);
			dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
			LinearLayout viewPagerCountDots = (LinearLayout) rootView.findViewById(R.id.viewPagerCountDots);
			viewPagerCountDots.addView(dots[i]);
		}

		dots[0].setTextColor(getResources().getColor(R.color.darkdarkgrey_fontcolor));
	}

	/**
	 * Swaps ViewPager's private mScroller for a PageScroller through reflection so slides use
	 * scrollDuration and an accelerating curve; if the field cannot be found or set, the exception
	 * is swallowed and the default scroller stays. Must run after pager is assigned.
	 */
	public void setupPageScroller() {
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Interpolator interpolator = new AccelerateInterpolator();
			PageScroller pageScroller = new PageScroller(pager.getContext(), interpolator);
			scroller.set(pager, pageScroller);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			// suppress exception
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.community_stats, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor(null) closes the current reports cursor, and dropping the adapter lets
		// onViewCreated build a fresh one if the view is recreated.
		if (mActivityAdapter != null) {
			mActivityAdapter.changeCursor(null);
			mActivityAdapter = null;
		}
	}


	@Override
	public void onPause() {
		super.onPause();

		handler.removeCallbacks(slideRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores the slow slide duration that a touch may have lowered, then restarts the loop
		// that the touch or onPause removed.
		scrollDuration = 1000;
		handler.postDelayed(slideRunnable, slideInterval);

		View rootView = getView();
		if (rootView == null) {
			return;
		}


		Button purchaseButton = (Button) rootView.findViewById(R.id.purchase_btn);
		purchaseButton.setBackgroundColor(getResources().getColor(R.color.newdesign_green));
		purchaseButton.setTextColor(getResources().getColor(R.color.white_fontcolor));
		final ViewGroup.LayoutParams layoutParams = purchaseButton.getLayoutParams();
		// A premium user who is not on trial gets a zero-height, hidden purchase button; everyone
		// else sees it at 44 dp.
		if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()
				&& !Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
			layoutParams.height = 0;
		} else {
			layoutParams.height = DialogUtils.dpToPx(44);
		}

		statusButton.reset();

		// Trial takes precedence over premium: a trial shows the days left in yellow, premium
		// alone shows excellent in green and returns early, leaving the button text unchanged, and
		// otherwise not-active is shown in red.
		if (Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
			int remainingTrialDays = Preferences.getTrialDaysLeft();
			Spanned spannedProtectionLevelText = Html.fromHtml(getString(R.string.stats_protection_level_trial, getResources().getQuantityString(R.plurals.daysCount, remainingTrialDays, remainingTrialDays)));
			statusButton.setState(spannedProtectionLevelText, R.color.dark_yellow);

		} else if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()) {
			Spanned spannedProtectionLevelText = Html.fromHtml(getString(R.string.recent_activity_protection_level_excellent));
			statusButton.setState(spannedProtectionLevelText, R.color.newdesign_green);
			return;
		} else {
			Spanned spannedProtectionLevelText = Html.fromHtml(getString(R.string.recent_activity_protection_level_not_active));
			statusButton.setState(spannedProtectionLevelText, R.color.dark_red);
		}
		purchaseButton.setText(R.string.stats_protection_expired_btn);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);

		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The header reuses the row layout with a bold number field, acting as a caption row above
		// the reports.
		LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.community_stats_item, null, false);
		final TextView numberCaptionView = (TextView) headerView.findViewById(R.id.item_number);

		numberCaptionView.setTypeface(null, Typeface.BOLD);
		listView.addHeaderView(headerView);

		final ActivityFilter activityFilter = new ActivityFilter();
		Cursor reportsCursor = activityFilter.query(ActivityFilter.Type.RECENT_REPORTS);
		// Passing true asks CursorAdapter to requery when the cursor's content changes.
		mActivityAdapter = new RecentReportsAdapter(activity, reportsCursor, true);
		listView.setAdapter(mActivityAdapter);

		// Dots are created before the page-change listener is attached, since onPageSelected
		// indexes into dots.
		addPageDots(rootView);

		pager = (ViewPager) rootView.findViewById(R.id.pager);
		StatsPagerAdapter pagerAdapter = new StatsPagerAdapter(activity, getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int currentPage, float v, int i2) {

			}

			@Override
			public void onPageSelected(int currentPage) {
				CommunityStatsFragment.this.currentPage = currentPage;

				for (int i = 0; i < dotCount; i++) {
					dots[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
				}

				dots[currentPage].setTextColor(getResources().getColor(R.color.darkdarkgrey_fontcolor));
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
		// Any touch cancels the pending automatic slide and switches to fast scrolling; returning
		// false leaves the event to ViewPager so swiping still works, and the loop only resumes in
		// onResume.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				handler.removeCallbacks(slideRunnable);
				scrollDuration = 100;
				return false;
			}
		});
		setupPageScroller();

		Button purchaseBtn = (Button) rootView.findViewById(R.id.purchase_btn);
		// Casts the host to MainActivity to open MySubscriptions, so the fragment must be hosted
		// by a MainActivity.
		purchaseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) activity).showFragment(CommunityStatsFragment.this, MySubscriptions.class, null);
			}
		});

		// Assigned here because onResume reads it, which relies on the view having been created
		// first.
		statusButton = (MultiStateButton) rootView.findViewById(R.id.protectionStatusLabel);
		statusButton.setTextAppearance(R.style.community_stats_protection_level_btn);
	}
}
