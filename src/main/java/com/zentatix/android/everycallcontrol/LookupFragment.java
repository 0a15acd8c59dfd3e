/*
 * Runs the phone-number lookup screen. A number typed in, picked from the recent calls or messages
 * list, or restored from saved state goes through startLookup, which runs a background "lookup"
 * job; on_lookup_success then hides the input form and fills the caller card through
 * showLookupResult, and loadReports fetches comments five at a time into the comments list. A paid
 * reverse lookup, a complaint dialog and adding to the black list are started from onClick.
 * stateBundle carries the last result, the top comment and the reverse-lookup name between these
 * steps and into onSaveInstanceState, so a recreated screen can redraw the card without a new
 * request.
 */
package com.zentatix.android.everycallcontrol;

import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.LookupPackage;
import com.seltavio.cca.core.api.structure.ReportsPackage;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.CCALinearGraph;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.CCANavBarFilter;
import com.seltavio.cca.util.UrlImageView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AdHelper;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BlacklistEntry;
import unnamed.BlacklistEntry2;
import unnamed.CallLogEntry;
import unnamed.DialogUtils;
import unnamed.LookupRecentAdapter;
import unnamed.LogHelper;
import unnamed.ReportsAdapter;
import unnamed.ReverseLookupRequest;

public class LookupFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Key for a number waiting to be looked up; a non-empty value makes onViewCreated start a
	 * lookup at once, and showLookupResult clears it to "".
	 */
	public static final String KEY_LOOKUP_PHONE_NUMBER = LookupFragment.class.getName() + ".LookupPhoneNumber";
	/**
	 * Key for the reverse-lookup name; its presence, even as "" after a failure, disables the
	 * reverse lookup button in showLookupResult until startLookup removes it.
	 */
	public static final String KEY_REVERSE_LOOKUP_ALREADY = LookupFragment.class.getName() + ".ReverseLookupAlready";
	
	/**
	 * Last dialog this screen created; onPause checks it to leave the screen when a dialog is up
	 * and the device is offline.
	 */
	private AlertDialog dialog;
	/**
	 * Set to null to make startLookup parse phoneNumberText again; loadReports re-parses it when
	 * its digits no longer match the text.
	 */
	private TelephoneNumber telephoneNumber; // number being looked up
	private String phoneNumberText;
	
	/**
	 * When true, canGoBack skips the form check and just returns the base result; set only when
	 * onViewCreated starts a lookup from a stored number.
	 */
	private boolean skipFormCheck = false; //this flag should be FALSE when we really want to check whether form is visible. Otherwise it should be TRUE
	
	protected CCANavBarFilter filterBar;// recent calls/messages filter

	/**
	 * Ad-wrapped view of commentsAdapter, built in onStart and released in onStop.
	 */
	private ListAdapter listAdapter = null; // For ads
	private LookupRecentAdapter callHistoryAdapter;
    private ReportsAdapter commentsAdapter = null;
    private ListView commentsList;
    private ScheduledFuture<?> reloadTask;
    private ScheduledExecutorService scheduler;
    /**
     * Page of comments to request next; loadReports asks for offset commentPage * 5, and
     * showReportsResult increments it after each page that has reports.
     */
    int commentPage = 0;
    /**
     * Total comment count reported by the server; it decides whether the empty-reports message is
     * shown.
     */
    int totalComments = 0;
    /**
     * Cached left margin of the confidence arrow in pixels; 0 means "not yet computed", so a new
     * lookup resets it to force a fresh position.
     */
    int confidenceMargin = 0;
    private CCALinearGraph graph;
    private boolean reportedOnce = false;
    
	public LookupFragment() {
		super();
		// One background thread, used only for the delayed comment reload, and shut down in
		// onDestroy.
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Options of the recent list filter; each carries the string resource used both as filter
	 * label and in the list header.
	 */
	public enum RecentOptoins {
		RO_RECENT_CALLS(R.string.lookup_recent_calls),
		RO_RECENT_MESSAGES(R.string.lookup_recent_messages);
		
		private int labelRes;
		private RecentOptoins(int labelRes) {
			this.labelRes = labelRes;
		}

	}
	@Override
	public void setupToolbar() {
		// Sets the title and adds the two recent-list options to the nav bar filter; onViewCreated
		// later selects the calls option, which needs filterBar to be set here first.
		CCANavBar bar = getNavBar();
		bar.setTitle(getString(R.string.lookup_title)).apply();
        filterBar = bar.getFilterView();
        filterBar.addOption(RecentOptoins.RO_RECENT_CALLS.labelRes, RecentOptoins.RO_RECENT_CALLS)
                .addOption(RecentOptoins.RO_RECENT_MESSAGES.labelRes, RecentOptoins.RO_RECENT_MESSAGES);
	}
	
	@Override
    public void onFilterChanged(Object ferl_option, boolean state) {
        // Re-queries the recent call log for the chosen option (messages when the messages option
        // is picked) and swaps the cursor into the recent list adapter, then names the option in
        // the list header.
        super.onFilterChanged(ferl_option, state);
        View contentView = getView();
        if (contentView == null) return;
        RecentOptoins option = (RecentOptoins) ferl_option;
        Cursor cursor = new CallLogEntry().queryRecent((option == RecentOptoins.RO_RECENT_MESSAGES));
        callHistoryAdapter.changeCursor(cursor);
        ((TextView)getView().findViewById(R.id.list_header)).setText(getString(R.string.lookup_recent_prefix, getString(option.labelRes)));
    }
    
	@Override
    public void onClick(final View v) {
        View contentView = getView();
        if (contentView == null) return;
		// Cases that return handle the click fully; only load-more, and a footer click while
		// load-more is visible, break out to the delayed comment reload at the end.
		switch (v.getId()) {
		case R.id.reverse_lookup_btn:
			// With no connection, the dialog's retry button calls this same onClick with the same
			// view, so the whole check chain runs again.
			if (!DialogUtils.checkConnection((CCAFragmentActivity)activity, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LookupFragment.this.onClick(v);
					
				}
			})) {
				return;
			}
			// Stops here when the credit check fails; the reverse lookup is paid, so the user must
			// confirm it in the dialog below before it runs.
			if (!DialogUtils.checkCredits((CCAFragmentActivity)activity, "LOOKUP_NO_CREDITS")) {
				return;
			}
			AlertDialog.Builder dB = DialogUtils.createBuilder(LookupFragment.this.activity);
			dB.setMessage(R.string.lookup_reveals_name_dialog_msg)
			.setTitle(R.string.lookup_title)
			.setNegativeButton(R.string.cancel_btn, null)
			.setPositiveButton(R.string.ok_btn,  new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts the reverse lookup, then hides the badge on the reverse
							// lookup button if the view still exists.
							reverseLookup();
							View contentView = getView();
							if (contentView == null) return;
							View dot = contentView.findViewById(R.id.badge);
							if (dot == null) return;
							dot.setVisibility(View.GONE);
						}
				});
			dialog = dB.create();
			dialog.show();
			return;
			
		case R.id.go_lookup:
			EditText lookupOrRecent = (EditText)contentView.findViewById(R.id.number_for_lookup);
			DialogUtils.hideKeyboard(LookupFragment.this.activity, getView());
			phoneNumberText = lookupOrRecent.getText().toString().trim();
			if (phoneNumberText.length() > 0) {
				// Cleared so startLookup parses the newly typed text instead of reusing the
				// previous number; the button stays unclickable until setLookupFormVisible(true)
				// re-enables it.
				telephoneNumber = null; //force lookupping
				startLookup();
				v.setClickable(false);
			}
			return;
			
		case R.id.complaint_btn:
		case R.id.empty:
			// Both the complaint button and the empty-reports text need a number from a finished
			// lookup.
			if (null == telephoneNumber) {
				return;
			}
			BlacklistEntry2 be = new BlacklistEntry2();
			// The complaint screen opens every time, even when the number is already black-listed
			// or the list is full.
			reportNumber(telephoneNumber);
			
			be.loadByNumber(telephoneNumber);
			// A loaded entry with a positive id that is already on the black list needs no change.
			if ((be.id>0) && (be.listType==Constants.PermissionType.BLACK_LIST)) {
				return;
			}
			if (!DialogUtils.checkBlockedLimit((CCAFragmentActivity)activity, "BLOCKED_LIST_FULL")) {
				return;
			}
			// New or white-listed entries are turned into black-list entries blocking every
			// content type.
			be.channels = EnumSet.allOf(Constants.ContentType.class);
			be.listType = Constants.PermissionType.BLACK_LIST;
			be.number = telephoneNumber;
			be.save();
			return;

		case R.id.btn_load_more:
			break;
		case R.id.comments_footer:
			// The footer holds both the load-more button and the report prompt; while load-more is
			// visible a footer tap means "load the next page".
			if (v.findViewById(R.id.btn_load_more).getVisibility()==View.VISIBLE) { 
				// Load more is shown: load the next page
				break;
			}
			if (null == telephoneNumber) {
				return;
			}
			AlertDialog.Builder reportDialog = DialogUtils.createBuilder(activity);
			View reportDialogView = DialogUtils.inflate(activity, R.layout.dialer_dialog);
			((TextView)reportDialogView.findViewById(R.id.dialog_msg)).setText(getString(R.string.lookup_report_dialog_msg, telephoneNumber.getNumber()));
			reportDialog.setTitle(R.string.complaint_dialog_title)
				.setPositiveButton(R.string.complaint_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reportNumber(telephoneNumber);
					}
				}).setNegativeButton(R.string.no_btn, null);
			AlertDialog reportDialogDialog = reportDialog.create();
			reportDialogDialog.setView(reportDialogView, 0, 0, 0, 0);
			reportDialogDialog.show();
			return;
		case R.id.top_comment_block:
			// Opens the same report dialog the comments adapter uses for a list row, with the top
			// comment's view.
			View commentView = v.findViewById(R.id.top_comment);
			if (commentView != null) { 
				commentsAdapter.showReportDialog(commentView);
			}
			return;
		default:
			return;
		}
		// Reached only from load-more; the load waits one second and replaces any pending one, so
		// quick repeated taps send one request.
		scheduleReload(commentPage);
	}
	
	/**
	 * Opens the complaint screen in the hosting activity with the number's text, then sets
	 * reportedOnce.
	 */
	private void reportNumber(TelephoneNumber telephoneNumber2) {
		((MainActivity) activity).openComplaint(telephoneNumber2.toString());
		if (reportedOnce) {
			return;
		}
		reportedOnce = true;
	}

	/**
	 * Resets comment paging and the cached arrow margin, drops the reverse-lookup name and top
	 * comment of the previous number, covers the card with the curtain and starts the "lookup"
	 * job; on_lookup_success or on_lookup_failure later removes the curtain and the nav bar
	 * progress.
	 */
	private void startLookup() {
		final View contentView = getView();
		if (contentView == null) {
			return;
		}
		commentsAdapter.clear();
		confidenceMargin = 0;
		totalComments = 0;
		commentPage = 0;
		// Re-enables reverse lookup for the new number, since showLookupResult disables it
		// whenever this key is present.
		if (stateBundle.containsKey(KEY_REVERSE_LOOKUP_ALREADY)) {
			stateBundle.remove(KEY_REVERSE_LOOKUP_ALREADY);
			contentView.findViewById(R.id.reverse_lookup_btn).setEnabled(true);
		}
		if (stateBundle.containsKey(KEY_TOP_COMMENT)) {
			stateBundle.remove(KEY_TOP_COMMENT);
			contentView.findViewById(R.id.top_comment_block).setVisibility(View.GONE);
		}
		
		((View) contentView.findViewById(R.id.curtain)).setVisibility(View.VISIBLE);
		
		// Offline, the failure handler is called directly with code -500 and the no-connection
		// text, so the same error dialog appears without a request.
		if (!AppContext.isOnline()) {
			on_lookup_failure(-500,
					getString(R.string.msg_no_internet_connection), new Protocol.APIException(getString(R.string.msg_no_internet_connection), -500));
			return;
		}
		// With no text the curtain stays up and no request is sent.
		if ((phoneNumberText == null) || ("".equals(phoneNumberText))) {
			return;
		}
		// Parses only when no number is set; the "go" button and showing the form both clear it
		// first.
		if (null == telephoneNumber) {
			telephoneNumber = AppContext.numberParser.parse(phoneNumberText);
		}
		
		CCANavBar bar = getNavBar();
		bar.setProgress(true);
		
		((TextView) contentView.findViewById(R.id.phone_number)).setText("");
		((TextView) contentView.findViewById(R.id.phone_number)).append(phoneNumberText);
		((TextView) contentView.findViewById(R.id.phone_type)).setText(telephoneNumber.getTypeLabelRes());
		
		confidenceMargin = 0;
		totalComments = 0;
		commentPage = 0;
		
		// The job sends one LookupPackage for the number and passes the first result, or an empty
		// result when none came back, to worker.finish; an APIException goes to worker.fail.
		// on_lookup_success and on_lookup_failure take these same types.
		BackgroundWorker.start("lookup", this, new BackgroundJob() {
			public void run(BackgroundWorker worker, Intent intent, TelephoneNumber number) {
				try {
					LookupPackage pkg = new LookupPackage();
					pkg.addNumber(number, false);
					LookupPackage.Result[] resultsArray = Protocol.send(pkg).results.values().toArray(new LookupPackage.Result[0]);
					worker.finish(intent, resultsArray.length > 0 ? resultsArray[0] : LookupPackage.Result.empty());
				} catch (Protocol.APIException e) {
					worker.fail(intent, e);
				}
			}
		}, telephoneNumber);
	}
	
	/**
	 * Same pattern as startLookup with a ReverseLookupRequest under the job name "lookup_reverse";
	 * on_lookup_reverse_success and on_lookup_reverse_failure take its outcome.
	 */
	private void reverseLookup() {
		if (null == telephoneNumber) {
			telephoneNumber = AppContext.numberParser.parse(phoneNumberText);
		}
		CCANavBar bar = getNavBar();
		bar.setProgress(true);
		
		BackgroundWorker.start("lookup_reverse", this, new BackgroundJob() {
			public void run(BackgroundWorker worker, Intent intent, TelephoneNumber number) {
				try {
					ReverseLookupRequest pkg = new ReverseLookupRequest();
					pkg.addNumber(number, false);
					ReverseLookupRequest.Result[] resultsArray = Protocol.send(pkg).results.values().toArray(new ReverseLookupRequest.Result[0]);
					worker.finish(intent, resultsArray.length > 0 ? resultsArray[0] : ReverseLookupRequest.Result.empty());
				} catch (Protocol.APIException e) {
					worker.fail(intent, e);
				}
			}
		}, telephoneNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lookup_main, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts from the restored state, or an empty bundle, so later containsKey checks never
        // see null.
        stateBundle = restoreState(savedInstanceState);
        if (stateBundle == null) {
        	stateBundle = new Bundle();
        }
		View contentView = view;
		
		contentView.findViewById(R.id.complaint_btn).setOnClickListener(this);
		contentView.findViewById(R.id.lookup_btn).setOnClickListener(this);
		contentView.findViewById(R.id.go_lookup).setOnClickListener(this);
		contentView.findViewById(R.id.reverse_lookup_btn).setOnClickListener(this);
		
        // some mechanics for recents
		ListView l = (ListView)contentView.findViewById(R.id.list);
        // Starts with no cursor; selecting the calls filter further down makes onFilterChanged
        // supply the first cursor.
        callHistoryAdapter = new LookupRecentAdapter(activity, null);
        l.setAdapter(callHistoryAdapter);
        l.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final View contentView = getView();
				if (contentView == null) return;
		    	// Copies the tapped entry's number into the input and looks it up; startLookup
		    	// reuses telephoneNumber only when it is already set, and
		    	// setLookupFormVisible(true), which shows this list, clears it.
		    	Cursor c = (Cursor)callHistoryAdapter.getItem(position);
		    	if (c == null) return;
		    	CallLogEntry ce = new CallLogEntry().fromCursor(c);
		    	EditText lookupOrRecent = (EditText)contentView.findViewById(R.id.number_for_lookup);
		    	if (lookupOrRecent == null) return;
		    	lookupOrRecent.setText(ce.number.toString());
		    	phoneNumberText = ce.number.toString();
		    	startLookup();
		    	
			}
        	
       });
       // some mechanics for filter navbar
       filterBar.select(RecentOptoins.RO_RECENT_CALLS);
       // fill in comments listview
	   commentsList = (ListView)contentView.findViewById(android.R.id.list);
	   // Header and footer are inflated without a parent and added to the comments list; the
	   // footer listens to this fragment so taps reach the comments_footer case in onClick.
	   LayoutInflater idr = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       LinearLayout headerLayout;
	   headerLayout= (LinearLayout) idr.inflate(R.layout.lookup_comments_header, null, false);
	   commentsList.addHeaderView(headerLayout);
       LinearLayout footerLayout = (LinearLayout) idr.inflate(R.layout.lookup_comments_footer, null, false);
       ((TextView) footerLayout.findViewById(R.id.empty)).setText(Html.fromHtml(getString(R.string.lookup_reports_empty)));
       footerLayout.setOnClickListener(this);
       commentsList.addFooterView(footerLayout, null, true);
       // The adapter survives view re-creation; it is attached to the list in onStart, wrapped for
       // ads.
       if (commentsAdapter == null) {
    	   commentsAdapter = new ReportsAdapter(activity, new ArrayList<ReportsPackage.Report>());
       }
       // number input
       final EditText numberInput = (EditText)contentView.findViewById(R.id.number_for_lookup);
       // Formats digits as typed; the stored number, if any, is appended so the watcher formats it
       // too.
       numberInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
       phoneNumberText = stateBundle.getString(KEY_LOOKUP_PHONE_NUMBER);
       numberInput.append(TextUtils.isEmpty(phoneNumberText) ? "" : phoneNumberText);
       numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Next and Done both start a lookup; an empty field is consumed without doing
                // anything.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    phoneNumberText = numberInput.getText().toString().trim();
                    if (TextUtils.isEmpty(phoneNumberText)) {
                    	return true;
                    }
                    startLookup();
                }
                return handled;
            }
        });
       ((TextView) contentView.findViewById(R.id.phone_number)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
       ((TextView) contentView.findViewById(R.id.phone_number)).append(TextUtils.isEmpty(phoneNumberText) ? "" : phoneNumberText);
        // Initialize graph
		graph = (CCALinearGraph)getView().findViewById(R.id.graph_activity);
		// Three start-up paths: redraw a saved result without a network call, look up a stored
		// number, or show the empty form with the keyboard open.
		if (stateBundle.containsKey(KEY_HAS_HISTORY) && stateBundle.getBoolean(KEY_HAS_HISTORY, false) && stateBundle.containsKey(KEY_LOOKUP_RESULT)) {
	        showLookupResult((LookupPackage.Result)stateBundle.getSerializable(KEY_LOOKUP_RESULT));
		} else if (stateBundle.containsKey(KEY_LOOKUP_PHONE_NUMBER) && !TextUtils.isEmpty(stateBundle.getString(KEY_LOOKUP_PHONE_NUMBER))) {
	        // The form stays visible while this lookup runs, so back must not be held by the form
	        // check.
	        skipFormCheck = true;
	        confidenceMargin = 0;
	        totalComments = 0;
	        commentPage = 0;
            phoneNumberText = stateBundle.getString(KEY_LOOKUP_PHONE_NUMBER);
            startLookup();
		} else {
			skipFormCheck = false;
			setLookupFormVisible(true);
			
			numberInput.requestFocus();
	        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(numberInput, 0);
		}
		
	}
	
	@Override
	public boolean canGoBack() {
		// Back is allowed only when the base class allows it and the form is already showing;
		// otherwise the form is brought back and this returns false, so the first back from a
		// result returns to the input.
		boolean result = super.canGoBack();
		if (skipFormCheck) {
			return result;
		}
		View contentView = getView();
		if (contentView != null) { 
			contentView = contentView.findViewById(R.id.lookup_form);
		}
		if (contentView != null) {
			result &= (contentView.getVisibility() == View.VISIBLE );
		}
		if (!result) {
			setLookupFormVisible(true);
		}
		return result;
	}

	/**
	 * Showing the form clears the input and the current number and re-enables the "go" button;
	 * hiding it may show an interstitial first. The form and the recent filter always change
	 * visibility together.
	 */
	private void setLookupFormVisible(boolean value) {
		View view = getView();
		if (view == null) {
			return;
		}
		InterstitialAd interstitial = null;
		if (value) {
			view.findViewById(R.id.go_lookup).setClickable(true);
			getNavBar().setTitle("");
			((EditText)view.findViewById(R.id.number_for_lookup)).setText("");
			phoneNumberText = null;
			telephoneNumber = null;
		} else {
			MainActivity activity = MainActivity.getInstance();
			if(activity != null){
				interstitial = activity.interstitialAd;
			}
	        // Show an interstitial when the form gets hidden and the timeout has passed
			if (AppContext.isAdsEnabled() && MainActivity.getInstance() != null && interstitial != null) {
				// The stored value is the earliest time for the next interstitial; after showing
				// one it is moved to now plus the configured delay, so at most one appears per
				// delay.
				if (Preferences.Option.INTERNAL_SHOWED_INTERSTITIAL_TIMEOUT.getLong() < System.currentTimeMillis() ) {
					interstitial.show(activity);
					Preferences.Option.INTERNAL_SHOWED_INTERSTITIAL_TIMEOUT.set(
							System.currentTimeMillis() + Preferences.Option.INTERNAL_SHOW_INTERSTITIAL_DELAY_MS.getLong());
				}
			}
			getNavBar().setTitle(R.string.lookup_title);
		}
		view.findViewById(R.id.lookup_form).setVisibility(value ? View.VISIBLE : View.GONE);
		filterBar.setVisibility(value ? View.VISIBLE : View.GONE);
		
	}

	public void on_lookup_success(LookupPackage.Result result) {
    	// Hides the form first, which may show an interstitial, then clears old comments before
    	// requesting the first page of the new number.
    	setLookupFormVisible(false);
    	
    	commentsAdapter.clear();
    	// When the server returns no number, the text in the input is used so the blocking,
    	// confidence and history code below has one.
    	if (TextUtils.isEmpty(result.phoneNumber)) {
    		result.phoneNumber = ((EditText)(getView().findViewById(R.id.number_for_lookup))).getText().toString();
    	}
    	
    	loadReports();
    	// With a total of 0 the load-more button hides and the empty text shows until
    	// on_reports_success reports the real count.
    	updateLoadMoreButton(0);
    	
    	// Any positive spam level adds the number to local storage with the server's caller type,
    	// unless an entry for it already exists.
    	if (result.spamLevel > 0) {
			BlacklistEntry be = new BlacklistEntry();
    		be.load(result.phoneNumber, false);
    		if (be.getNumber() == null) {
    			be.setNumber(AppContext.numberParser.parse(result.phoneNumber));
    			be.type = result.callerTypeId;
    			be.save();
    		}
    	}
    	
    	showLookupResult(result);
    	Bundle params = new Bundle();
        params.putString("Personification", "Community");
    	// Counted as "no data" only when there is neither a caller name nor a positive spam level.
    	Analytics.logEvent(this, TextUtils.isEmpty(result.callerName) && result.spamLevel <= 0 ? Analytics.Event.LOOKUP_NODATA : Analytics.Event.LOOKUP_OK, params);
    }
    
    /**
     * Keys for the saved lookup result, the top comment and a flag telling that a saved result
     * should be redrawn.
     */
    public static final String KEY_LOOKUP_RESULT = LookupFragment.class.getName() + ".ARG_LOOKUP_RESULT";
    public static final String KEY_TOP_COMMENT = LookupFragment.class.getName() + ".ARG_TOP_COMMENT";
    public static final String KEY_HAS_HISTORY = LookupFragment.class.getName() + ".ARG_HAS_HISTORY";
    /**
     * Working state shared by the lookup, reverse lookup and comment handlers; onSaveInstanceState
     * copies most of its keys into the saved state.
     */
    private Bundle stateBundle;
    
	
	private void showLookupResult(LookupPackage.Result result) {
		View view = getView();
		if (view == null) {
			return;
		}
		view.findViewById(R.id.lookup_form).setVisibility(View.GONE);
		filterBar.setVisibility(View.GONE);
		
		if (stateBundle == null) {
		   stateBundle = new Bundle();
		}
		// After restore the number fields were never filled by startLookup, so they are filled
		// here from the saved result, together with the saved top comment.
		if (stateBundle.containsKey(KEY_HAS_HISTORY) && stateBundle.getBoolean(KEY_HAS_HISTORY, false) && stateBundle.containsKey(KEY_LOOKUP_RESULT)) {
			stateBundle.putBoolean(KEY_HAS_HISTORY, false);
			if ((TextUtils.isEmpty(phoneNumberText))||(telephoneNumber==null)) {
				telephoneNumber = AppContext.numberParser.parse(result.phoneNumber);
				phoneNumberText = result.phoneNumber;
			}
			((TextView) view.findViewById(R.id.phone_number)).setText("");
			((TextView) view.findViewById(R.id.phone_number)).append(result.phoneNumber);
			((TextView) view.findViewById(R.id.phone_type)).setText(telephoneNumber.getTypeLabelRes());
			if (stateBundle.containsKey(KEY_TOP_COMMENT)) {
				showTopComment((ReportsPackage.Report)stateBundle.getSerializable(KEY_TOP_COMMENT));
			}
		}
		// Stores this result as history and clears the pending number, so a rebuilt view redraws
		// it instead of repeating the lookup.
		stateBundle.putBoolean(KEY_HAS_HISTORY, true);
		stateBundle.putSerializable(KEY_LOOKUP_RESULT, result);
		stateBundle.putString(KEY_LOOKUP_PHONE_NUMBER, "");
		
		view.findViewById(R.id.curtain).setVisibility(View.GONE);
		getNavBar().setProgress(false);
		((TextView)view.findViewById(R.id.comments_all_comments_text)).setText(getString(R.string.lookup_all_comments, "" + totalComments));
		
		//fill call location
		((TextView) view.findViewById(R.id.location)).setText(TextUtils.isEmpty(result.location) ? "" : result.location);
		//fill callerName
		String callerName = TextUtils.isEmpty(result.callerName) ? "" : result.callerName;
		// Falls back from the server's caller name to a label for the spam level: above 1 spammer,
		// 1 possible spammer, 0 clean; a negative level leaves the name empty.
		in: do {
			if (!TextUtils.isEmpty(callerName)) {
				break in;
			}
			
			if (result.spamLevel > 1) {
				callerName = getString(R.string.lookup_spammer);
				break in;
			}
			if (result.spamLevel == 1) {
				callerName = getString(R.string.lookup_maybe_spammer);
				break in;
			}
			if (result.spamLevel == 0) {
				callerName = getString(R.string.lookup_clean_number);
				break in;
			}
			
		} while (false);
		((TextView) view.findViewById(R.id.callerID)).setText(callerName);
		
		
		// A saved reverse-lookup name overrides the label above; an empty one, stored after a
		// failure, keeps the label but still disables the button.
		if (stateBundle.containsKey(KEY_REVERSE_LOOKUP_ALREADY)) {
			callerName = stateBundle.getString(KEY_REVERSE_LOOKUP_ALREADY);
			if (!TextUtils.isEmpty(callerName)) {
				((TextView) view.findViewById(R.id.callerID)).setText(callerName);
			}
			view.findViewById(R.id.reverse_lookup_btn).setEnabled(false);
			view.findViewById(R.id.badge).setVisibility(View.GONE);
		}

		//fill type
		if (!TextUtils.isEmpty(result.callerType)) {
			((TextView) view.findViewById(R.id.phone_type)).setText(result.callerType);
		}
		//fill reports
		if (result.spamLevel > 1) {
			// Statistics appear only for spam levels above 1; the complaint count shows when
			// positive and the blocked count from 100 upward, using INVISIBLE so the row keeps its
			// layout.
			view.findViewById(R.id.complaints_blocked_statistic).setVisibility(View.VISIBLE);
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
			((TextView) view.findViewById(R.id.report_filed_count)).setText(getString(R.string.lookup_tv_complaints, nf.format(result.complaints)));
			view.findViewById(R.id.report_filed_count).setVisibility((int) result.complaints > 0 ?  View.VISIBLE : View.INVISIBLE);  
			((TextView) view.findViewById(R.id.blocked_calls_count)).setText(getString(R.string.lookup_tv_blacklist, nf.format(result.blockingStats)));
			view.findViewById(R.id.blocked_calls_count).setVisibility((int) result.blockingStats >= 100 ?  View.VISIBLE : View.INVISIBLE);  
		} else {
			view.findViewById(R.id.complaints_blocked_statistic).setVisibility(View.GONE);
		}
		
		//Reposition confidence arrow
		ImageView img = (ImageView)view.findViewById(R.id.confidence_bar_arrow);
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) img.getLayoutParams();
		
		// A cached margin keeps the arrow where it was when the card is redrawn for the same
		// lookup.
		if (confidenceMargin > 0) {
			p.leftMargin = confidenceMargin;
		} else {
			// Before layout the bar width can be 0, so a 287 dp width is assumed.
			int resizedWidth = view.findViewById(R.id.confidence_bar).getWidth();
			final int padding = 0;
			in: do {
				view.findViewById(R.id.scam_icon_and_acting).setVisibility(View.VISIBLE);
                
				if (resizedWidth <= 0) {
					resizedWidth = DialogUtils.dpToPx(287);
				}
				// The position comes from the number's digits, so one number always lands on one
				// spot. Example: "555-0100" leaves 5550100, digit sum 16, 16 / (7 + 1) = 2; level
				// 0 gives 2 % 20 = 2 %, level 1 gives 2 % 50 + 20 = 22 %, higher levels 2 % 30 +
				// 70 = 72 %, so a 574 px bar puts the arrow at 11, 126 or 413 px.
				String numberClean = result.phoneNumber.replaceAll("\\D+","");
				int confidence = 0;
				for (int i=0, length = numberClean.length(); i < length; i++) {
					confidence += Integer.parseInt("" + numberClean.charAt(i));
				}
				// Dividing by length plus one avoids division by zero when the number has no
				// digits, giving 0.
				confidence = confidence / (numberClean.length()+1);
				switch(result.spamLevel) {
				case 0:
					confidence = (confidence % 20) + 0;
					p.leftMargin = ((resizedWidth * confidence) / 100) + padding;
					// Clean numbers sit in the first 20 % of the bar and hide the scam icon.
					view.findViewById(R.id.scam_icon_and_acting).setVisibility(View.GONE);
					break in;
				case 1:
					confidence = (confidence % 50) + 20;
					p.leftMargin = ((resizedWidth * confidence) / 100) + padding;
					break in;
				default:
					confidence = (confidence % (100 - 70)) + 70;
					p.leftMargin = ((resizedWidth * confidence) / 100) + padding;
				}
			} while (false); 
			
			confidenceMargin = p.leftMargin;
		}
		img.setLayoutParams(p);
		
		// Compares the adapter count with the known total to show or hide load-more.
		updateLoadMoreButton(totalComments);

		refreshLookupsLeft();
		
		// Draws the activity graph from the result's activity data.
		graph.setContext(activity);
		graph.setData(result.activity);
		graph.invalidate();
	}

	private void showTopComment(ReportsPackage.Report report) {
		View contentView = getView();
		if (contentView == null) {
			return;
		}
		LinearLayout topCommentItem = ((LinearLayout)contentView.findViewById(R.id.top_comment_block));
		topCommentItem.setVisibility(View.VISIBLE);
		topCommentItem.setOnClickListener(this);
		((TextView)topCommentItem.findViewById(R.id.name)).setText(
				TextUtils.isEmpty(report.author) ? getString(R.string.noname_in_comments_in_lookup) : report.author);
		TextView date = (TextView)topCommentItem.findViewById(R.id.date);
		long now = System.currentTimeMillis();
		// Under one minute reads "just now"; older comments get an abbreviated relative time
		// rounded to minutes.
		if ((now - report.timestamp) < (DateUtils.MINUTE_IN_MILLIS)) {
			date.setText(getString(R.string.just_now));
		} else {
			date.setText(DateUtils.getRelativeTimeSpanString(
					report.timestamp, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
		}
		((TextView)topCommentItem.findViewById(R.id.comment)).setText(report.comment);
		((TextView)topCommentItem.findViewById(R.id.comment_preview)).setText(report.comment);
		
		((UrlImageView)topCommentItem.findViewById(R.id.avatar)).setImageDrawable(
				TextUtils.isEmpty(report.avatarUrl) ? null : report.avatarUrl,
						R.drawable.contact_image_placeholder);
		((ImageView)topCommentItem.findViewById(R.id.contact_mask)).setColorFilter(
				AppContext.getContext().getResources().getColor(R.color.global_background_color));
		TextView callerNameTV = ((TextView)topCommentItem.findViewById(R.id.caller_name));
		String callerName = report.callerName;
		in: do {
			if (!TextUtils.isEmpty(callerName)) {
				callerNameTV.setText(callerName);
				topCommentItem.findViewById(R.id.caller_name_block).setVisibility(View.VISIBLE);
				break in;
			}
			// INVISIBLE rather than GONE keeps the comment's layout steady when there is no caller
			// name.
			topCommentItem.findViewById(R.id.caller_name_block).setVisibility(View.INVISIBLE);
		} while (false);
	}

	public void on_lookup_failure(Integer id, String errorMessage, Protocol.APIException e) {
		LogHelper.logError(this, errorMessage + "  " + e.getLocalizedMessage() + "  " + e.getCode() + e.getMessage());
		// The exception's own text wins unless it is empty or reads "null"; then the given message
		// is used, or a generic internal-error text when that is empty too.
		if (TextUtils.isEmpty(e.getLocalizedMessage()) || "null".equals(e.getMessage())) {
			if (TextUtils.isEmpty(errorMessage)) {
				errorMessage = getString(R.string.error_internal_error); 
			}
		} else {
		    errorMessage = e.getLocalizedMessage();
		}
		getNavBar().setProgress(false);
		AlertDialog.Builder dialogBuilder = DialogUtils.createBuilder(activity);
		dialogBuilder.setMessage(errorMessage)
			.setCancelable(true)
		    .setNegativeButton(R.string.close_btn_text, null);
		dialog = dialogBuilder.create();
		// Dismissing the error leaves the screen, since there is no result to show.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.onBackPressed();
			}
		});
		dialog.show();
    	Bundle params = new Bundle();
        params.putString("Personification", "Community");
    	Analytics.logEvent(this, Analytics.Event.LOOKUP_FAILURE, params);
	}
	
	/**
	 * Unlike the lookup failure this stays on the screen, and records "" as the reverse-lookup
	 * name so the button is disabled by showLookupResult.
	 */
	public void on_lookup_reverse_failure(Integer id, String errorMessage, Protocol.APIException e) {
		LogHelper.logError(LookupFragment.this, errorMessage + "  " + e.getLocalizedMessage() + "  " + e.getCode());
		
		if (TextUtils.isEmpty(e.getLocalizedMessage())) {
			if (TextUtils.isEmpty(errorMessage)) {
				errorMessage = getString(R.string.error_internal_error); 
			}
		} else {
		    errorMessage = e.getLocalizedMessage();
		}
		getNavBar().setProgress(false);
		AlertDialog.Builder dialogBuilder = DialogUtils.createBuilder(activity);
		dialogBuilder.setMessage(errorMessage)
			.setCancelable(true)
		    .setNegativeButton(R.string.close_btn_text, null);
		dialog = dialogBuilder.create();
		dialog.show();
		if (stateBundle == null) {
			stateBundle = new Bundle();
		}
    	stateBundle.putString(KEY_REVERSE_LOOKUP_ALREADY, "");
    	Bundle params = new Bundle();
        params.putString("Personification", "Reverse");
    	Analytics.logEvent(this, Analytics.Event.LOOKUP_FAILURE, params);
	}

	public void on_lookup_reverse_success(ReverseLookupRequest.Result result) {
		if (stateBundle == null) {
			stateBundle = new Bundle();
		}
    	// The name is stored even when empty, which disables the button on later redraws; an empty
    	// name leaves the caller text as is and shows a toast instead.
    	stateBundle.putString(KEY_REVERSE_LOOKUP_ALREADY, result.name);
		getNavBar().setProgress(false);
		if (TextUtils.isEmpty(result.name)) {
			Toast.makeText(activity, getString(R.string.error_lookup_no_realname_found), Toast.LENGTH_LONG).show();
		} else {
			((TextView) getView().findViewById(R.id.callerID)).setText(result.name);
		}
		if (!TextUtils.isEmpty(result.location)) {
			((TextView) getView().findViewById(R.id.location)).setText(result.location);
		}
		// Only one reverse lookup per number; startLookup re-enables the button.
		getView().findViewById(R.id.reverse_lookup_btn).setEnabled(false);
		refreshLookupsLeft();
		Bundle params = new Bundle();
        params.putString("Personification", "Reverse");
    	Analytics.logEvent(this, (
    			TextUtils.isEmpty(result.name) && result.spamLevel <= 0) ?
    			Analytics.Event.LOOKUP_NODATA : Analytics.Event.LOOKUP_OK, params);
	}
	
	/**
	 * The remaining-lookups counter is shown only with the result card; while the form is visible
	 * nothing changes. A count of 0 hides it, other counts use the plural text.
	 */
	private void refreshLookupsLeft() {
		View view = getView();
		if ((view == null) || (view.findViewById(R.id.lookup_form).getVisibility() == View.VISIBLE)) {
			return;
		}
		final TextView tv = (TextView)view.findViewById(R.id.lookups_remaining);
		final int lookupsleft = Preferences.Option.INTERNAL_LOOKUPS_LEFT.getInt();
		if (lookupsleft == 0) {
			tv.setVisibility(View.INVISIBLE);
		} else {
			tv.setText(activity.getResources().getQuantityString(R.plurals.lookups_left, lookupsleft,lookupsleft));
			tv.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public void onPause() {
        super.onPause();
        // An error dialog left open while offline leads back out of the screen.
        if ((dialog != null) && (dialog.isShowing()) && (!AppContext.isOnline())) {
        	activity.onBackPressed();
        }
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    // The comments adapter is wrapped for ads each time the screen starts, and onStop destroys
	    // those ads, so the pair must stay balanced.
	    listAdapter = (ListAdapter)AdHelper.wrapWithAds(activity, commentsAdapter);
	    commentsList.setAdapter(listAdapter);
	    AdHelper.loadAds2(listAdapter, "YOUR_MOPUB_AD_UNIT_ID");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AdHelper.destroyAds(listAdapter);
		setListAdapter(null);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    refreshLookupsLeft();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any pending delayed reload so it does not run after the fragment is gone.
		scheduler.shutdownNow();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only keys present in stateBundle are copied; the number itself is always saved as "", so
		// restoring from it does not start a lookup by number.
		if ((stateBundle != null) && (stateBundle.containsKey(KEY_HAS_HISTORY))) {
			outState.putBoolean(KEY_HAS_HISTORY, stateBundle.getBoolean(KEY_HAS_HISTORY, false));
		}
		if ((stateBundle != null)  && stateBundle.containsKey(KEY_LOOKUP_RESULT)) {
			outState.putSerializable(KEY_LOOKUP_RESULT, stateBundle.getSerializable(KEY_LOOKUP_RESULT));
		}
		if ((stateBundle != null)  && stateBundle.containsKey(KEY_REVERSE_LOOKUP_ALREADY)) {
			outState.putString(KEY_REVERSE_LOOKUP_ALREADY, stateBundle.getString(KEY_REVERSE_LOOKUP_ALREADY));
		}
		if ((stateBundle != null)  && stateBundle.containsKey(KEY_TOP_COMMENT)) {
			outState.putSerializable(KEY_TOP_COMMENT, stateBundle.getSerializable(KEY_TOP_COMMENT));
		}

		outState.putString(KEY_LOOKUP_PHONE_NUMBER, "");
		super.onSaveInstanceState(outState);
	}
	

	public void on_reports_success(ReportsPackage.ReportsPage result) {
		final View contentView = getView();
		if (contentView == null) {
			return;
		}
		getNavBar().setProgress(false);
		// The top comment is taken only from the first page and is also saved for redraws.
		if ((result.topReport != null) && (commentPage == 0)) { // Only for very first comment. 
			showTopComment(result.topReport);
			stateBundle.putSerializable(KEY_TOP_COMMENT, result.topReport);
		}
		totalComments = result.totalCount;
		((TextView)contentView.findViewById(R.id.comments_all_comments_text)).setText(getString(R.string.lookup_all_comments, "" + totalComments));
		// A first page replaces the list; later pages are handed to showReportsResult on top of
		// the current adapter contents.
		if (commentPage == 0) {
			commentsAdapter.clear();
		}
		if (result.reports.length > 0)	{
			showReportsResult(result);
		}
		// Load-more hides when a page came back with fewer than five reports or the adapter
		// already holds the total; with five reports of a total of 12 it stays visible.
		updateEmptyFooter( ((result.reports.length < 5) ||
				(commentsAdapter.getCount() >= result.totalCount) )); 
	}

	private void showReportsResult(ReportsPackage.ReportsPage result) {
		View contentView = getView();
		if (contentView == null) {
			return;
		}
		getNavBar().setProgress(false);
		
		// Copies the page into a list sorted by the reports' own ordering before giving it to the
		// adapter.
		ArrayList<ReportsPackage.Report> resultItemsList = new ArrayList<ReportsPackage.Report>(
				Arrays.asList(result.reports));
		Collections.sort(resultItemsList, new Comparator<ReportsPackage.Report>() {
			
			public int compare(ReportsPackage.Report report1, ReportsPackage.Report report2) {
	            return report1.compareTo(report2);
			}

		});
        resultItemsList.toArray(new ReportsPackage.Report[resultItemsList.size()]);
		// fill comments listview 
	    commentsList = (ListView)contentView.findViewById(android.R.id.list);
	    // Creates and attaches an adapter only if none exists yet; normally onViewCreated made
	    // one.
	    if (commentsAdapter == null) {
	    	commentsAdapter = new ReportsAdapter(activity, new ArrayList<ReportsPackage.Report>());
	    	commentsList.setAdapter(commentsAdapter);
	    }
    	commentsAdapter.setReports(resultItemsList);
   		updateLoadMoreButton(result.totalCount);
		// Advancing the page here means the next loadReports asks for the following five; pages
		// without reports never reach this method, so the page does not advance for them.
		commentPage++;
	}
	
	private void updateLoadMoreButton(int totalMessages) {
		View contentView = getView();
		if (contentView == null) {
			return;
		}
		// Load-more hides once the adapter holds at least the total; the empty text shows only
		// when the total is 0.
		boolean loadingFinshed = commentsAdapter.getCount() >= totalMessages;
		contentView.findViewById(R.id.btn_load_more).setVisibility(loadingFinshed ? View.GONE : View.VISIBLE);
    	contentView.findViewById(R.id.empty).setVisibility(totalMessages != 0 ? View.GONE : View.VISIBLE);
	}
	
	/*
	 * Loads the next page of comments after a short delay,
	 * cancelling a load that is still pending.
	 */
	private void scheduleReload(final int commentPage) {
		// Cancels the pending reload, interrupting it if already running, so only the last request
		// within one second is sent.
		if (reloadTask != null) {
			reloadTask.cancel(true);
		}
		reloadTask = scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				// The scheduler thread is not the UI thread. The load touches views, so it is
				// posted to handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadReports();
					}
				});
			}
		}, 1000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Requests one page of five comments, starting at commentPage * 5, for the current number;
	 * on_reports_success and on_reports_failure take its outcome.
	 */
	protected void loadReports() {
		View contentView = getView();
		if (contentView == null) {
			return;
		}
		// Keeps telephoneNumber and the text in step: with neither set the form is shown and
		// nothing is sent; with only the number the text is taken from it; otherwise the text is
		// parsed again.
		if ((null == telephoneNumber) || (!telephoneNumber.getNumber().equals(phoneNumberText))) {
			if ((null == telephoneNumber) && 
					((phoneNumberText == null) || TextUtils.isEmpty(phoneNumberText.trim()))) {
				setLookupFormVisible(true);
				contentView.findViewById(R.id.curtain).setVisibility(View.GONE);
				return;
			} else if ((phoneNumberText == null) || TextUtils.isEmpty(phoneNumberText.trim())) {
				phoneNumberText = telephoneNumber.toString();
			} else {
				telephoneNumber = AppContext.numberParser.parse(phoneNumberText);
			}
		} 
		getNavBar().setProgress(true);
		
		// The job sends a ReportsPackage with the number, offset and limit passed after the job,
		// and hands back the returned page or the APIException.
		BackgroundWorker.start("reports", this, new BackgroundJob() {
			public void run(BackgroundWorker worker, Intent intent, TelephoneNumber number, Integer commentsList, Integer limit) {
				try {
					ReportsPackage pkg = new ReportsPackage();
					pkg.number = number;
					pkg.offset = commentsList;
					pkg.limit = limit;
					worker.finish(intent, Protocol.send(pkg).page);
				} catch (Protocol.APIException e) {
					worker.fail(intent, e);
				}
			}
		}, telephoneNumber,
			commentPage * 5, 5);
	}

	public void on_reports_failure(Integer id, String errorMessage, Protocol.APIException e) {
		LogHelper.logError(LookupFragment.this, errorMessage + "  " + e.getLocalizedMessage() + "  " + e.getCode());
		getNavBar().setProgress(false);
		// After a failed page, load-more hides and the empty text reflects only the count already
		// known.
		updateEmptyFooter(true);
		getView().findViewById(R.id.empty).setVisibility(totalComments != 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows load-more unless the list is at its end; the empty text needs both the end and a total
	 * of 0.
	 */
	private void updateEmptyFooter(final boolean isEmpty) {
		final View contentView = getView();
		if (contentView == null) {
			return;
		}
		contentView.findViewById(R.id.btn_load_more).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
		contentView.findViewById(R.id.empty).setVisibility(isEmpty && (totalComments == 0) ? View.VISIBLE : View.GONE);
	}

}
