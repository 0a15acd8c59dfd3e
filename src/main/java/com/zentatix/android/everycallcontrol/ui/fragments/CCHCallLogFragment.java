/*
 * Shows one call log entry, loaded by the id in the fragment arguments, with its resolved display
 * name, action buttons and a list bound to the cursor from callLog.queryAll(). onCreateView loads
 * the entry. onViewCreated wires the buttons and the list adapter, and onResume calls refreshView,
 * which resolves the name from the filter entry, the name override store and device contacts, then
 * sets which buttons show. onClick sends button taps to filter saves, the name dialog or the
 * report dialog, and both dialogs send a ReportRequest through Protocol inside a BackgroundWorker
 * job. The fields callLog, customName, contact, displayName and suggestedName are written by
 * refreshView and read by the dialogs and onClick.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.CCHCallLogActivity;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.ui.CCAFragmentActivity;

import java.util.Calendar;
import java.util.EnumSet;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BaseFragment;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.CallLogEntry;
import unnamed.BlacklistEntry2;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import unnamed.BlockReason;
import com.seltavio.cca.ui.CCANavBar;
import unnamed.LogHelper;
import unnamed.ContactLookup;
import unnamed.DialogUtils;
import unnamed.BrowserUtils;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.seltavio.cca.core.data.table.NameOverride;
import unnamed.ReportRequest;
import unnamed.Hasher;
import unnamed.AppContext;

public class CCHCallLogFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Holds the four views of one cch_log_item row, found once when the holder is created.
	 */
	public class CallLogViewHolder extends RecyclerView.ViewHolder {

		public CallLogViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.icon);
			phoneNumberView = (TextView) view.findViewById(R.id.phone_number);
			timeView = (TextView) view.findViewById(R.id.time);
			typeView = (TextView) view.findViewById(R.id.cch_call_log_type);
		}

		public ImageView icon;
		public TextView phoneNumberView;
		public TextView timeView;
		public TextView typeView;
	}

	/**
	 * Binds the rows of the cursor to list items; onDestroyView closes the cursor and sets it to
	 * null.
	 */
	public class CallLogAdapter extends RecyclerView.Adapter<CallLogViewHolder> {

		public Cursor cursor;

		/**
		 * Captured when the adapter is built, so the same-day test in formatTime compares against
		 * that moment, not the time of binding.
		 */
		public Calendar calendar = Calendar.getInstance();

		public Context context;

		public CallLogAdapter(Context context, Cursor cursor) {
			this.cursor = cursor;
			this.context = context;
		}

		/**
		 * Both year and day of year must match, so the same calendar day in another year still
		 * gets the full format; a call on the adapter's day at 14:05 shows only the time, and any
		 * other day shows month/day/year, then the time.
		 */
		public final String formatTime(long time) {
			Calendar dtDateTime = Calendar.getInstance();
			dtDateTime.setTimeInMillis(time);

			// same day shows only the time
			return DateFormat.format(calendar.get(Calendar.YEAR) == dtDateTime.get(Calendar.YEAR)
					&& calendar.get(Calendar.DAY_OF_YEAR) == dtDateTime.get(Calendar.DAY_OF_YEAR)
					? "h:mm aa"
					: "MM/dd/yyyy, h:mm aa", dtDateTime).toString();
		}

		@Override
		public void onBindViewHolder(CallLogViewHolder holder, int position) {
			// With no cursor nothing is bound, which matches getItemCount returning 0.
			if (cursor == null) {
				return;
			}
			// Each bind moves the shared cursor to the row and parses it into a fresh entry.
			cursor.moveToPosition(position);
			CallLogEntry entry = new CallLogEntry();
			entry.fromCursor(cursor);
			holder.timeView.setText(formatTime(entry.date));
			holder.phoneNumberView.setText(entry.number.getNumber());
			holder.phoneNumberView.setTextColor(context.getResources()
					.getColor(entry.isSpam()
							? R.color.newdesign_light_red
							: R.color.newdesign_green));
			// Reason NONE hides the label; otherwise the label comes from the block reason table
			// keyed by reasonId, falling back to the reason's title string when reasonId is null
			// or missing from the table.
			if (entry.reason == PhoneNumberFilter.Reason.NONE) {
				holder.typeView.setVisibility(View.GONE);
			} else {
				holder.typeView.setVisibility(View.VISIBLE);
				SparseArray<BlockReason> callTypes = Preferences.getBlockReasons();
				BlockReason typeInfo = entry.reasonId != null ? callTypes.get(entry.reasonId) : null;
				holder.typeView.setText(typeInfo != null ? typeInfo.label : getString(entry.reason.getTitleRes()));
			}
			holder.icon.setImageResource(entry.isSpam() ? R.drawable.ic_red_shield : R.drawable.ic_answered_call_icon);
		}

		@Override
		public int getItemCount() {
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		}

		@Override
		public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cch_log_item, null);
			CallLogViewHolder holder = new CallLogViewHolder(v);
			return holder;
		}

	}

	/**
	 * Set in onCreateView; stays null when the id argument is missing, and onViewCreated and
	 * onResume then return early.
	 */
	public CallLogEntry callLog;

	/**
	 * Non-null only when refreshView found a device contact for the number.
	 */
	public ContactLookup contact;
	/**
	 * Stored filter entry for the number, or null when refreshView finds no saved row (id < 1).
	 */
	public BlacklistEntry2 customName = null;
	/**
	 * Name shown on screen, resolved by refreshView from the sources in priority order.
	 */
	public String displayName = "";
	/**
	 * Name from the override store; may be null after refreshView.
	 */
	public String suggestedName = "";

    public final void goBack() {
        activity.onBackPressed();
    }

    /**
     * Creates an entry for the number when none exists, stores the name on it, saves it, then
     * refreshView reloads customName from storage.
     */
    public final void saveLocalName (String nameToAdd) {
		if (customName == null) {
			customName = new BlacklistEntry2();
			customName.setNumber(callLog.number);
		}
		customName.name = nameToAdd;
		customName.save();
    	refreshView ();
	}

	/**
	 * With no filter entry the name goes into the override store as a user override; otherwise it
	 * is saved on the filter entry. In both cases a report carrying the name is sent in the
	 * background.
	 */
	public final void saveCustomName (final String name) {
        /* if we don't have whitelist and blacklist, we save this new name just to the local cache */
        if (customName == null) {
        	NameOverride nameStore = new NameOverride();
        	// The call with a null name is the same load step refreshView uses, run before the new
        	// name is set.
        	nameStore.withName(callLog.number, null);
        	nameStore.withName(callLog.number, name, NameOverride.OverrideType.OVERRIDE_USER);
        	nameStore.save();
        } else {
            // update the name on the existing filter entry
        	saveLocalName(name);
        }

        // Calls filtered for DND count as not spam, so the report flag is 1 only for other spam
        // reasons.
        boolean isSpam = this.callLog.isSpam() && this.callLog.reason != PhoneNumberFilter.Reason.DND;
		// The trailing arguments are given in the same order as run's parameters after worker and
		// intent.
		BackgroundWorker.start("custom_name_report", (FragmentActivity) activity, new BackgroundJob() {

			public void run(BackgroundWorker worker, Intent intent, TelephoneNumber info, String name, Integer isSpamReport) {
				try {
					// Only the name and the spam flag are sent; comment and type are empty.
					ReportRequest request = new ReportRequest(info, "", "", name);
					request.flags = isSpamReport;
					Protocol.send(request);

					// finish or fail tells the worker how the send ended.
					worker.finish(intent);
				} catch (Protocol.APIException e) {
					worker.fail(intent, e);
				}
			} 
		}, callLog.number, name, isSpam ? 1 : 0);

		refreshView ();
	}

	/**
	 * Opens a one-line dialog for a caller name; the neutral button saves it through
	 * saveCustomName. Blank or whitespace-only input saves nothing, but the dialog still closes.
	 */
	public void showEditNameDialog () {
		final View dialogView = ((LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate (R.layout.dialog_user_feedback, null);
		if (dialogView == null) {
			LogHelper.logError(activity, "Dialog not inflated");
			return;
		}
		final EditText input = (EditText)dialogView.findViewById(R.id.user_feedback);
		input.setMaxLines(1);
		input.setText("");
		// The current name is offered as a hint only when a filter entry, contact or override name
		// exists; otherwise displayName may just be the number, and the hint stays empty.
		input.setHint((customName != null || contact != null || !TextUtils.isEmpty(suggestedName)) ? displayName : "");
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (input.getText() == null) {
					return;
				}
				String name = input.getText().toString ().trim ();
				if (!TextUtils.isEmpty(name)) {
					saveCustomName (name);
				}
				dialog.cancel();
			}
		};
		final AlertDialog dialog = DialogUtils.createBuilder(activity)
			.setTitle(R.string.cch_logs_edit_name)
			.setNegativeButton(R.string.cancel_btn, null)
			.setNeutralButton(R.string.save_btn_text, saveListener).create();
		// 16 dp of padding on the left and right only.
		dialog.setView(dialogView, DialogUtils.dpToPx(16), 0, DialogUtils.dpToPx(16), 0);
		dialog.show();
		// Keeps the keyboard up so the field can be typed in at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Opens the report dialog prefilled with this call's number. The send button parses the edited
	 * number and reports it with the comment, the chosen type text and the caller name;
	 * unparseable, private or unknown numbers are not reported, but the dialog still closes.
	 */
	public void showSpamReportDialog () {
		final String phoneNumber = callLog.number.toString();
		final View dialogView = ((LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate (R.layout.report_spam_dialog, null);
		if (dialogView == null) {
			LogHelper.logError(this, "Dialog not inflated");
			return;
		}

		final EditText phoneNum = (EditText)dialogView.findViewById (R.id.phone_num);
		if (!phoneNumber.isEmpty()) phoneNum.setText(phoneNumber);
		final Spinner spam_type = (Spinner)dialogView.findViewById (R.id.type);

		SparseArray<BlockReason> callTypes = Preferences.getBlockReasons();
		// One extra slot for the hint item, so with three block reasons the spinner holds four
		// entries and reason labels start at index 1.
		String [] types = new String [callTypes.size () + 1];
		types[0] = getString (R.string.caller_type_hint);
		int i = 1;
		for (BlockReason typeInfo : Hasher.toArray (callTypes, BlockReason.class)) {
			types [i] = typeInfo.label;
			++i;
		}

		// Below API level M the platform list layout is used, otherwise the app's own.
		ArrayAdapter<CharSequence> aa = new ArrayAdapter (activity, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? android.R.layout.simple_list_item_1 : R.layout.simple_list, types);
		spam_type.setAdapter(aa);

		// Cancel and send are views in the inflated layout, not dialog buttons, and are looked up
		// after show so the dialog's content exists.
		final AlertDialog dialog = DialogUtils.createBuilder((Context)activity).create();
		dialog.setView (dialogView, 0, 0, 0, 0);
		dialog.show ();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.findViewById (R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.findViewById (R.id.send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (phoneNum == null || phoneNum.getText() == null) {
					return;
				}
				DialogUtils.hideKeyboard (CCHCallLogFragment.requireHostActivity(CCHCallLogFragment.this), dialogView);
				// Reads the number again from the field, so user edits to the prefilled value are
				// what gets reported.
				TelephoneNumber info = AppContext.numberParser.parse(((EditText)phoneNum.findViewById (R.id.phone_num)).getText().toString ().trim ());
				if (info != null && !info.isPrivate() && !info.isUnknown()) {
					// If the hint item is still selected, its text is sent as the type.
					BackgroundWorker.start ("report", (FragmentActivity)CCHCallLogFragment.requireHostActivityForReport(CCHCallLogFragment.this), new BackgroundJob () {
		
						public void run(BackgroundWorker worker,
								Intent intent, 
								TelephoneNumber info,
								String comment,
								String type,
								String callerName) {
							try {
								ReportRequest request = new ReportRequest(info, comment, type, callerName);
								Protocol.send(request);
								worker.finish (intent);
							} catch (Protocol.APIException e) {
								worker.fail (intent, e);
							}
						} 
					}, info, ((EditText)dialogView.findViewById(R.id.spam_comment)).getText().toString(), ((Spinner)dialogView.findViewById(R.id.type)).getSelectedItem().toString(), ((TextView)dialogView.findViewById(R.id.call_mame)).getText().toString().trim());
				}
				dialog.cancel();
			}
		});

		((EditText)dialogView.findViewById (R.id.call_mame)).requestFocus();
	}




	/**
	 * These static helpers give the anonymous classes access to the fragment's goBack,
	 * saveCustomName and activity field.
	 */
	public static void finishFragment(CCHCallLogFragment fragment) {
        fragment.goBack();
    }

    public static void saveNameFrom(CCHCallLogFragment fragment, String name) {
        fragment.saveCustomName(name);
    }

    public static Activity requireHostActivity(CCHCallLogFragment fragment) {
        return fragment.activity;
    }

    public static Activity requireHostActivityForReport(CCHCallLogFragment fragment) {
        return fragment.activity;
    }

    @Override
	public void setupToolbar() {
		CCANavBar menu = getNavBar();
		menu.apply();
	}

    /**
     * Resolves displayName in increasing priority: the call log's name, a differing filter entry
     * name, the override name when there is no filter entry, then a non-empty contact name.
     * Example: log name "A", override "B", no filter entry, no contact gives "B". Field updates
     * happen even without a view; only the UI part is skipped.
     */
    public final void refreshView () {

		displayName = callLog.name;
		NameOverride nameStore = new NameOverride();
		nameStore.withName(callLog.number, /* quick load */ null);
		suggestedName = nameStore.name;

    	customName = new BlacklistEntry2();
    	customName.loadByNumber(callLog.number);
    	if (customName.id < 1) {
    		customName = null;
    	}
    	if (customName != null && customName.name != null && !displayName.equals(customName.name)) {
    		displayName = customName.name;
    	}
		if (suggestedName != null && customName == null) {
			displayName = suggestedName;
		}
    	contact = new ContactLookup();
    	// The cursor is closed whether or not a row matched.
    	Cursor c = contact.queryByNumber(callLog.number);
        if (c != null && c.moveToFirst()) {
        	contact.fromCursor(c);
        } else {
        	contact = null;
        }
        if (c != null) {
        	c.close();
        }
    	if (contact != null) {
    		if (!contact.name.isEmpty()) {
    			displayName = contact.name;
    		}
    	}

    	View v = getView ();
    	if (v == null) {
    		return;
    	}

		// Private numbers get no action buttons.
		v.findViewById(R.id.actions_layout).setVisibility(callLog.number.isPrivate() ? View.GONE : View.VISIBLE);
		((TextView)v.findViewById(R.id.call_number)).setText(callLog.number.getNumber());
    	// The name row is hidden when the resolved name is just the number.
    	v.findViewById(R.id.call_name).setVisibility(displayName.equals(callLog.number.getNumber()) ? View.GONE : View.VISIBLE);
    	((TextView)v.findViewById(R.id.call_name)).setText(displayName);
		// Adding a contact and editing the name are offered only when no device contact matched.
		v.findViewById(R.id.add_contact_btn).setVisibility(contact == null ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.divider_add_contact_btn).setVisibility(contact == null ? View.VISIBLE : View.GONE);
		TextView editNameBtn = (TextView) v.findViewById(R.id.edit_name_btn);
		editNameBtn.setVisibility(contact == null ? View.VISIBLE : View.GONE);
		// "Add" wording only when neither a filter entry nor an override name exists.
		editNameBtn.setText(
				customName == null && suggestedName == null
						? R.string.cch_device_calllog_menu_add_caller_name
						: R.string.cch_device_calllog_menu_edit_name
		);
		v.findViewById(R.id.divider_edit_name_btn).setVisibility(contact == null ? View.VISIBLE : View.GONE);
		// Allowing is offered when there is no entry or the entry is a blacklist one; an entry of
		// any other list type hides it.
		final boolean editAllowNumber = customName == null || customName.listType == Constants.PermissionType.BLACK_LIST;
		v.findViewById(R.id.allow_number_btn).setVisibility(editAllowNumber ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.divider_allow_number_btn).setVisibility(editAllowNumber ? View.VISIBLE : View.GONE);
		// Already blacklisted numbers get plain report wording; all others get block-and-report.
		String reportTitle = getString((customName == null || customName.listType != Constants.PermissionType.BLACK_LIST)
				? R.string.suggestion_name_block_n_report : R.string.suggestion_name_report);
		{
			TextView highlight = ((TextView)v.findViewById(R.id.block_n_report_btn));
			highlight.setText(reportTitle);
		}
	}

    @Override
    public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.edit_name_btn:
			showEditNameDialog ();
			break;
		case R.id.add_contact_btn:
			if (contact == null) {
				BrowserUtils.addContact(activity, callLog.number.toString(), displayName);
			}
			break;
		case R.id.allow_number_btn:
		// For an already blacklisted number, block-and-report only opens the report dialog.
		// Otherwise the entry is created or reused, set to all content types with the list type
		// chosen by the button and the current display name, and saved; block-and-report then
		// opens the dialog, and refreshView updates the buttons for the new list type.
		case R.id.block_n_report_btn:
			if (v.getId() == R.id.block_n_report_btn
				&& customName != null
				&& customName.listType == Constants.PermissionType.BLACK_LIST)
			{
				showSpamReportDialog();
				break;
			}
			BlacklistEntry2 filter = customName;
			if (filter == null) {
				filter = new BlacklistEntry2();
				filter.setNumber(callLog.number);
			}
			filter.channels = EnumSet.allOf(Constants.ContentType.class);
			filter.listType = (v.getId() == R.id.allow_number_btn)
				? Constants.PermissionType.WHITE_LIST
				: Constants.PermissionType.BLACK_LIST;
			filter.number = callLog.number;
			filter.name = displayName;
			filter.save();
			Toast.makeText(activity, R.string.done, Toast.LENGTH_LONG).show();
			if (v.getId() == R.id.block_n_report_btn) {
				showSpamReportDialog();
			}
			refreshView();
			break;
		case R.id.lookup_btn:
			// Opens the lookup screen for this number in the hosting activity.
			Bundle args = new Bundle();
			args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, callLog.number.toString());
			((CCAFragmentActivity) activity).showFragment(activity, LookupFragment.class, args);
			break;
		default:
			break;
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cch_device_logs, container, false);
        // A missing argument reads as -1; finishing is posted to the main looper so goBack runs
        // after onCreateView returns, not during view creation.
        Long callLogId = getArguments().getLong(CCHCallLogActivity.callLogExtra, -1);
        if (callLogId == -1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CCHCallLogFragment.finishFragment(CCHCallLogFragment.this);
                }
            });
        } else {
                CallLogEntry result = new CallLogEntry ();
                result.loadById(String.valueOf(callLogId));
                this.callLog = result;
        }
        return v;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if (callLog == null) {
    		return;
    	}
    	refreshView ();

		// Posted so the scroll to the top runs after the view is laid out.
		getView().findViewById(R.id.nestedScrollView).post(new Runnable() {
			@Override
			public void run() {
				CCHCallLogFragment.this.getView().findViewById(R.id.nestedScrollView).scrollTo(0, 0);
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// Without a loaded entry, no listeners or list are set up.
		if (callLog == null) {
			return;
		}
		view.findViewById(R.id.allow_number_btn).setOnClickListener(this);
        view.findViewById(R.id.edit_name_btn).setOnClickListener(this);
        view.findViewById(R.id.block_n_report_btn).setOnClickListener(this);
        view.findViewById(R.id.add_contact_btn).setOnClickListener(this);
		view.findViewById(R.id.lookup_btn).setOnClickListener(this);

		RecyclerView rv = (RecyclerView) view.findViewById(R.id.cch_logs_view);
		// The adapter keeps the queryAll cursor until onDestroyView closes it.
		rv.setAdapter(new CallLogAdapter(activity, this.callLog.queryAll()));
		rv.setLayoutManager(new LinearLayoutManager(activity));
		rv.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
		// The list scrolls with the enclosing nestedScrollView instead of on its own.
		rv.setNestedScrollingEnabled(false);
	}

	@Override
	public void onDestroyView() {
		// Closes the adapter's cursor before the view is torn down.
		View v = getView();
		if (v != null) {
			RecyclerView rv = (RecyclerView) v.findViewById(R.id.cch_logs_view);
			if (rv != null && rv.getAdapter() instanceof CallLogAdapter) {
				CallLogAdapter adapter = (CallLogAdapter) rv.getAdapter();
				if (adapter.cursor != null) {
					adapter.cursor.close();
					adapter.cursor = null;
				}
			}
		}
		super.onDestroyView();
	}
}
