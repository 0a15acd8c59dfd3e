/*
 * Screen for filing a complaint about a phone number. The user types a number or picks one from
 * recent calls and messages, chooses a caller type from the stored block reasons, and may add a
 * caller name and a comment. The custom nav button checks these inputs, turns on the progress
 * indicator and starts a background job named "report" that sends a ComplaintRequest.
 * on_report_success and on_report_failure turn the indicator off and show a dialog. On success,
 * BlacklistPrompt may first offer to blacklist the number, and either dialog path ends by
 * navigating back.
 */
package com.zentatix.android.everycallcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.RecentCallsAndMessagesPicker;

import java.util.EnumSet;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BlacklistEntry2;
import unnamed.BlockReason;
import unnamed.BrowserUtils;
import unnamed.ComplaintRequest;
import unnamed.DialogUtils;
import unnamed.Hasher;
import unnamed.Logger;

public class ComplaintFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
	/**
	 * Argument keys are prefixed with the class name. The first prefills the phone field; the
	 * second makes back pop the back stack instead of using the base navigation.
	 */
	public static final String EXTRA_COMPLAIN_NUMBER = ComplaintFragment.class.getName() + ".COMPLAIN_NUMBER";
	public static final String EXTRA_IS_FROM_LOOKUP = ComplaintFragment.class.getName() + ".IS_FROM_LOOKUP";

	/**
	 * Starts empty, so the phone field is set to "" when no number argument is given.
	 */
	String enteredNumber = "";

	/**
	 * Calls super directly, so it skips this class's onNavBack and never pops the back stack, even
	 * when the fragment was opened from a lookup.
	 */
	private void goBack() {
		super.onNavBack(CCANavBar.NavBarBtn.BTN_BACK);
	}

	@Override
	public void onNavButton(CCANavBar.NavBarBtn btn) {
		super.onNavButton(btn);
		View view = getView();

		if (view == null) {
			return;
		}

		// The keyboard is hidden for every nav button, before the check that only lets the custom
		// (send) button go on.
		DialogUtils.hideKeyboard(this.activity, view);
		if (btn != CCANavBar.NavBarBtn.BTN_CUSTOM) {
			return;
		}
		// An unparseable number navigates back without a message. Private or service numbers make
		// the button do nothing at all.
		final TelephoneNumber parsedNumber = AppContext.numberParser
				.parse(((EditText) view.findViewById(R.id.phonenumber)).getText().toString().trim());
		if (parsedNumber == null) {
			this.onNavBack(CCANavBar.NavBarBtn.BTN_BACK);
			return;
		}
		if (parsedNumber.isPrivate() || parsedNumber.isService()) {
			return;
		}

		String comment = ((EditText) view.findViewById(R.id.comment)).getText().toString();

		// An empty or whitespace-only comment is allowed, but a non-empty one must be at least 3
		// characters after trimming. For example, " ab " trims to "ab" (length 2) and shows the
		// toast, while "abc" passes.
		if (comment != null && !comment.trim().isEmpty() && comment.trim().length() < 3) {
			Toast.makeText(this.getActivity(),
					R.string.complaint_not_enough_comment_length,
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Only the two report callbacks turn loading off again, so every outcome of the job must
		// reach one of them.
		this.getProgress().setLoading(true);
		// The extra arguments follow the run parameters in order: the parsed number, the untrimmed
		// comment, the caller type and the trimmed caller name. The caller type is the spinner's
		// display text, so index 0 sends the hint string.
		BackgroundWorker.start("report", this, new BackgroundJob() {
			public void run(BackgroundWorker worker, Intent inttn, TelephoneNumber number, String comment,
					String callerType, String callerName) {
				// An APIException is handed on as a failure, which on_report_failure shows.
				try {
					Protocol.send(
							new ComplaintRequest(
									number, comment, callerType, callerName));
					// The parsed number is passed back as the job's result.
					worker.sendResult(inttn, number);
				} catch (Protocol.APIException e) {
					worker.fail(inttn, e);
				}
			}

		}, parsedNumber, ((EditText) view.findViewById(R.id.comment)).getText().toString(),
				((Spinner) view.findViewById(R.id.caller_type)).getSelectedItem().toString(),
				((TextView) view.findViewById(R.id.callername)).getText().toString().trim());
	}

	@Override
	public void setupNavBar(CCANavBar bar) {
		// The custom button labelled send is the BTN_CUSTOM path in onNavButton.
		bar.setTitle(R.string.complaint_title).showBackButton().setCustomButton((String) getText(R.string.send));
	}

	@Override
	public void onNavBack(CCANavBar.NavBarBtn btn) {
		// Only the back button is handled here; any other button is ignored.
		if (btn != CCANavBar.NavBarBtn.BTN_BACK) {
			return;
		}
		if (getArguments() != null && getArguments().getBoolean(EXTRA_IS_FROM_LOOKUP)) {
			getFragmentManager().popBackStack();
		} else {
			super.onNavBack(btn);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.complain_main, container, false);
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) { }

	@Override
	public void onNothingSelected(AdapterView<?> arg0) { }

	@Override
	public void onResume() {
		super.onResume();

		// After a 5 ms delay, the widget action preference is reset to -1, but only while it holds
		// 4.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// clear the pending widget action once this screen is shown
				if (Preferences.Option.INTERNAL_WIDGET_ACTION.getIntValue() == 4) {
					Preferences.Option.INTERNAL_WIDGET_ACTION.setValue(-1);
				}
			}
		}, 5);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// If the catch runs, enteredNumber keeps its earlier value and the log line shows that
		// value.
		try {
			if (this.getArguments() != null) {
				if (this.getArguments().containsKey(EXTRA_COMPLAIN_NUMBER)) {
					this.enteredNumber = this.getArguments().getString(EXTRA_COMPLAIN_NUMBER);
				}
			}
		} catch (ClassCastException e) {
			Logger.warn(this, "mBadNumber:" + this.enteredNumber + " doesn't exist");
		}
		final EditText phonenumber = (EditText) view.findViewById(R.id.phonenumber);
		phonenumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		phonenumber.setText(this.enteredNumber);
		final Spinner callerTypeSpinner = (Spinner) view.findViewById(R.id.caller_type);
		SparseArray<BlockReason> reasons = Preferences.getBlockReasons();

		// Slot 0 holds the hint and the reasons fill the rest in the order the converted array
		// gives. For example, 3 reasons make 4 items.
		int i = 0;
		String[] items = new String[reasons.size() + 1];
		items[i++] = this.getString(R.string.caller_type_hint);

		for (BlockReason reason : Hasher.toTypedArray(reasons, BlockReason.class)) {
			items[i++] = reason.name;
		}

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this.activity, android.R.layout.simple_list_item_1, items);

		callerTypeSpinner.setAdapter(spinnerArrayAdapter);
		// Both listener methods are empty, so the selection is only read when send is pressed.
		callerTypeSpinner.setOnItemSelectedListener(this);
		TextView adView = (TextView) view.findViewById(R.id.complaint_cc_ad);
		adView.setText(android.text.Html.fromHtml(this.getString(R.string.complaint_bottom_line)));

		// Tapping the bottom line opens a fixed web address in the browser.
		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowserUtils.openUrl(
						ComplaintFragment.this.activity,
						"https://www.product.example/");
			}
		});

		view.findViewById(R.id.source_recent_calls).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view is fetched again at click time, and the click does nothing if the view
				// or the picker is gone.
				final View view = getView();
				if (view == null) {
					return;
				}
				final RecentCallsAndMessagesPicker picker =
						(RecentCallsAndMessagesPicker) view.findViewById(R.id.recent_calls_and_messages_picker);
				if (picker == null) {
					return;
				}

				// The picker lists recent calls and messages. The picked number and title
				// overwrite the phone and caller name fields, and a null or empty value becomes
				// "".
				picker.show(
						getString(R.string.complaint_menu_title),
						EnumSet.of(RecentCallsAndMessagesPicker.Options.RECENT_CALLS,
								RecentCallsAndMessagesPicker.Options.RECENT_MESSAGES),
						new RecentCallsAndMessagesPicker.OnPickedListener() {
					@Override
					public void onPicked(String number, String title, boolean isPhoneHistory) {
						final View view = getView();
						if (view == null) {
							return;
						}
						((EditText) view.findViewById(R.id.phonenumber)).setText(
								TextUtils.isEmpty(number) ? "" : number);
						((EditText) view.findViewById(R.id.callername)).setText(
								TextUtils.isEmpty(title) ? "" : title);
					}
				});

			}
		});
	}

	public void on_report_failure(Integer error_code, String error_message,
			Protocol.APIException ex) {
		// The server's error message is shown, and OK goes through onNavBack, so a lookup-launched
		// screen pops the back stack.
		this.getProgress().setLoading(false);
		AlertDialog.Builder dialog = DialogUtils.newBuilder(this.activity);
		dialog.setTitle(R.string.oops_title);
		dialog.setMessage(error_message);
		dialog.setNegativeButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ComplaintFragment.this.onNavBack(CCANavBar.NavBarBtn.BTN_BACK);
			}
		});
		dialog.show();
	}

	/**
	 * Both dialog paths end in goBackAction, which uses goBack and not onNavBack.
	 */
	public void on_report_success(final TelephoneNumber number) {
		this.getProgress().setLoading(false);

		// offer to add to blacklist
		final Runnable goBackAction = new Runnable() {
			@Override
			public void run() {
				ComplaintFragment.this.goBack();
			}
		};

		// The trimmed caller name becomes the blacklist label and the name shown in the prompt.
		String label = ((TextView)this.getView().findViewById(R.id.callername)).getText().toString().trim();
		// When the prompt is shown, it takes over navigation, and the thanks dialog is skipped.
		if (BlacklistPrompt.offer(this.activity, number, label, goBackAction)) {
			return;
		}

		AlertDialog.Builder dialog = DialogUtils.newBuilder(this.activity);
		dialog.setTitle(R.string.quickreport_sent_success_title);
		dialog.setMessage(R.string.complaint_sent_thanks);
		dialog.setNegativeButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goBackAction.run();
			}
		});
		dialog.show();
	}

	public static class BlacklistPrompt {
		public static boolean offer(final Context context, final TelephoneNumber number,
				final String callerName, final Runnable onDone) {
			// returns true if async prompt is being shown
			final BlacklistEntry2 entry = new BlacklistEntry2();
			entry.setNumber(number);
			// After setNumber, an entry with a positive id and BLACK_LIST permission counts as
			// already blacklisted, so no prompt is shown.
			if (entry.id > 0 && entry.permission == Constants.PermissionType.BLACK_LIST) {
				return false;
			}
			AlertDialog.Builder dialog = DialogUtils.newBuilder(context);
			View view = DialogUtils.inflate(context, R.layout.dialer_dialog);
			dialog.setTitle(R.string.to_blacklist_title);
			((TextView)view.findViewById(R.id.dialog_msg)).setText(
					context.getString(R.string.quickreport_sent_success_message)
					+ "\n"
					+ context.getString(
							R.string.msg_report_suggest_black_list,
							TextUtils.isEmpty(callerName)? number.toDisplayString() : callerName));

			dialog.setPositiveButton(R.string.to_blacklist_after_report_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The context is cast to MainActivity, so callers must pass one. When the
					// check fails, onDone runs without saving anything.
					if (!DialogUtils.isEnabled((MainActivity)context, "BLOCKED_LIST_FULL")) {
						if (onDone != null) {
							onDone.run();
						}
						return;
					}
					// The entry is filled in for every content type with BLACK_LIST permission,
					// the number and the label before save.
					entry.contentTypes = EnumSet.allOf(Constants.ContentType.class);
					entry.permission = Constants.PermissionType.BLACK_LIST;
					entry.telephoneNumber = number;
					entry.label = callerName;
					entry.save();
					if (onDone != null) {
						onDone.run();
					}
				}
			}).setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onDone != null) {
						onDone.run();
					}
				}
			});

			// The view is set on the created dialog with zero spacing on all four sides, not
			// through the builder.
			AlertDialog ad = dialog.create();
			ad.setView(view, 0, 0, 0, 0);
			ad.show();

			return true;
		}
	}
}
