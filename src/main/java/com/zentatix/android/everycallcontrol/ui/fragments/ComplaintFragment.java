/*
 * Screen for reporting a phone number. It prefills the number and name from fragment arguments,
 * offers a caller type spinner built from the stored block reasons, and can fill the fields from
 * recent calls. submitReport checks the number and comment, shows a progress dialog, disables the
 * send button and sends a ReportRequest in a BackgroundWorker job. on_report_success and
 * on_report_failure each hide the progress dialog and re-enable the button. After a success the
 * user may be offered blacklisting through BlacklistPrompt before going back; after a failure the
 * user sees the message and goes back on dismiss.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import unnamed.ReportRequest;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.ui.CCAFragmentActivity;
import unnamed.BaseFragment;
import com.seltavio.cca.ui.RecentCallsAndMessagesPicker;

import java.util.EnumSet;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BlockReason;
import unnamed.BlacklistEntry2;
import unnamed.DialogUtils;
import unnamed.BrowserUtils;
import unnamed.ProgressDialogHelper;
import unnamed.Hasher;
import com.seltavio.cca.core.input.TelephoneNumber;

public class ComplaintFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * The argument keys are prefixed with the class name so they don't clash with other extras in
     * the same Bundle.
     */
    public static final String EXTRA_NUMBER = ComplaintFragment.class.getName() + ".COMPLAIN_NUMBER";
    public static final String EXTRA_NAME = ComplaintFragment.class.getName() + ".COMPLAIN_NAME";
    public static final String EXTRA_IS_UNWANTED = ComplaintFragment.class.getName() + ".COMPLAIN_IS_UNWANTED";
    /**
     * The value stays as set here when the arguments lack the key.
     */
    public String phoneNumber = "";
    public String callerName = null;
    public boolean unwanted = true;

    
    // Initializers

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.complain_main, container, false);
	}

    @Override public void setupToolbar() {
        super.setupToolbar();
        // The back arrow calls onCloseClicked, which goes back through the activity.
        getNavBar().showTitleWithBack(getString(R.string.complaint_title), this::onCloseClicked);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Any ClassCastException while reading the arguments is ignored, and fields not yet read
        // keep their defaults.
        try {
            Bundle arg = getArguments();
            if (arg != null) {
                if (arg.containsKey(EXTRA_NUMBER))
                    phoneNumber = arg.getString(EXTRA_NUMBER);
                if (arg.containsKey(EXTRA_NAME))
                    callerName = arg.getString(EXTRA_NAME);
                if (arg.containsKey(EXTRA_IS_UNWANTED))
                    unwanted = arg.getBoolean(EXTRA_IS_UNWANTED);
            }
        } catch (ClassCastException ignored) {
        }


        // These locals shadow the fields of the same name, so this.phoneNumber and this.callerName
        // are the argument values.
        final EditText phoneNumber = view.findViewById(R.id.phonenumber);
        // The watcher is added before setText so the prefilled number is formatted too.
        phoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneNumber.setText(this.phoneNumber);

        final EditText callerName = view.findViewById(R.id.callername);
        callerName.setText(this.callerName);
        // Moves the cursor to the end of the prefilled name; with a null name the field is empty
        // and the cursor goes to 0.
        callerName.setSelection(callerName.getText().length());

        // CallerType spinner
        final Spinner callerTypeSpinner = view.findViewById(R.id.caller_type);
        final SparseArray<BlockReason> sparseArray = Preferences.getBlockReasons();
        // Index 0 holds the hint, so the k-th reason lands at index k; with three reasons the list
        // is hint, r1, r2, r3, in the order Hasher.toArray returns them.
        final String[] callerTypes = new String[sparseArray.size() + 1];
        int i = 0;
        callerTypes[0] = getString(R.string.caller_type_hint);
        for (BlockReason blockReason : Hasher.toArray(sparseArray, BlockReason.class)) {
            callerTypes[++i] = blockReason.label;
        }
        final ArrayAdapter ad = new ArrayAdapter<>(
                activity, android.R.layout.simple_list_item_1, callerTypes);
        callerTypeSpinner.setAdapter(ad);
        callerTypeSpinner.setOnItemSelectedListener(this);


        // Bottom line link
        TextView bottomLine = view.findViewById(R.id.complaint_cc_ad);
        // Html.fromHtml renders the markup held in the string resource as styled text.
        bottomLine.setText(Html.fromHtml(getString(R.string.complaint_bottom_line)));
        bottomLine.setOnClickListener(this::openWebsite);

        // Sources
        view.findViewById(R.id.source_recent_calls).setOnClickListener(this::openRecentPicker);

        // Send button
        view.findViewById(R.id.complain_btn_send).setOnClickListener(this::onSendClicked);
	}
	
	private void openWebsite(View view) {
        BrowserUtils.openUrl(activity, "https://www.companysite.example/");
    }

    /**
     * Looks up the picker in this fragment's own view and shows it only if present, offering
     * recent calls only; the chosen entry comes back through fillFromPicker.
     */
    private void openRecentPicker(View view) {
        final View root = getView();
        if (root == null) return;

        RecentCallsAndMessagesPicker itemPicker = root.findViewById(R.id.recent_calls_and_messages_picker);
        if (itemPicker != null) {
            itemPicker.showPicker(getString(R.string.menu_item_source_recent_calls),
                    EnumSet.of(RecentCallsAndMessagesPicker.Options.RECENT_CALLS),
                    this::fillFromPicker);
        }
    }


    // Events
    
    private void onSendClicked(View view){ submitReport((Button) view); }
    
    /**
     * Registered on the spinner only to satisfy the listener; the chosen type is read straight
     * from the spinner when the report is sent.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Dont care
	}

    @Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Dont care
	}

	/**
	 * TextUtils.isEmpty covers both null and empty, so either value clears the field; nothing
	 * happens once the view is gone.
	 */
	public final void fillFromPicker(String number, String name, boolean isUnwanted) {
        final View root = getView();
        if (root == null) return;
        ((EditText) root.findViewById(R.id.phonenumber))
                .setText(TextUtils.isEmpty(number) ? "" : number);
        ((EditText) root.findViewById(R.id.callername))
                .setText(TextUtils.isEmpty(name) ? "" : name);
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public final void dismissDialog(DialogInterface dialog, int which) {
        finishActivity();
    }

    public final void finishActivity() {
        if (activity != null) activity.onBackPressed();
    }

    public final void onCloseClicked(View view) {
        activity.onBackPressed();
    }
    
    
    
    // Reporting
    

    
    /*
     * Submit report code flow:
     *  submitReport() - on user interaction
     * 	on_report_success() - on success
     */
    public final void submitReport(Button sendButton)
    {
        final View root = getView();
        // The button is disabled while a report is in flight, so a second tap is ignored until a
        // result handler re-enables it.
        if (root == null || !sendButton.isEnabled()) return;

        DialogUtils.hideKeyboard(activity, root);

        // Validate phone number
        TelephoneNumber phoneNumber = AppContext.numberParser.parse(
                ((EditText) root.findViewById(R.id.phonenumber)).getText().toString().trim());
        
        // An empty or invalid number ends the submit silently, with no message shown.
        if (phoneNumber.isEmpty() || !phoneNumber.isValid())
            return;

        // Validate comment length
        //noinspection ConstantConditions
        String comment = ((EditText) root.findViewById(R.id.comment)).getText().toString();
        // The comment is optional: a blank one passes, but one or two non-blank characters after
        // trimming are rejected, so "ok" fails and "bad" passes.
        if (!comment.trim().isEmpty() && comment.trim().length() < 3) {
            Toast.makeText(getActivity(), R.string.complaint_not_enough_comment_length,  Toast.LENGTH_LONG).show();
            return;
        }

        ProgressDialogHelper.show();
        sendButton.setEnabled(false);

        // Running on background thread
        BackgroundWorker.start("report",
                this, new BackgroundJob()
        {
            // The extra arguments to start arrive here in order: the parsed number, the untrimmed
            // comment, the spinner's selected text and the trimmed caller name. A successful send
            // calls finish with the number, and an APIException calls fail.
            public void run(BackgroundWorker bw_worker, Intent msg_intent, TelephoneNumber phone, String message, String type, String callerName) {
                // NOTE: This runs on background thread

                try {
                    Protocol.send(new ReportRequest(phone, message, type, callerName));
                    bw_worker.finish(msg_intent, phone);
                } catch (Protocol.APIException se) {
                    bw_worker.fail(msg_intent, se);
                }

            }

        }, phoneNumber, // Additional parameters to be passed to the "run" method of the BackgroundJob
                ((EditText)root.findViewById(R.id.comment)).getText().toString(),
                (((Spinner) root.findViewById(R.id.caller_type)).getSelectedItem()).toString(),
                ((EditText) root.findViewById(R.id.callername)).getText().toString().trim());
    }

    /**
     * The progress dialog is hidden before the view check, so it closes even when the view is
     * already gone.
     */
    public void on_report_success(TelephoneNumber phone_number) {
        ProgressDialogHelper.hide();
        View rootView = getView();
        if (rootView == null) return;

        rootView.findViewById(R.id.complain_btn_send).setEnabled(true);

        Runnable runAfterPossiblePrompt = this::finishActivity;

        // BlacklistPrompt returns false when the number already has a saved black list rule; then
        // a plain thanks dialog is shown instead, and both paths end in finishActivity.
        if (!BlacklistPrompt.showBlacklistPrompt(activity, phone_number,
                ((TextView) rootView.findViewById(R.id.callername)).getText().toString().trim(),
                runAfterPossiblePrompt)) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
            builder.setTitle(R.string.quickreport_sent_success_title);
            builder.setMessage(R.string.complaint_sent_thanks);
            builder.setNegativeButton(R.string.ok_btn, (dialogInterface, which) -> runAfterPossiblePrompt.run());
            builder.show();
        }
    }
    
    /**
     * Only userMessage is shown; dismissing the dialog leaves the screen through dismissDialog.
     */
    public void on_report_failure(Integer nSolutionId, String userMessage, Protocol.APIException wwsException) {
        ProgressDialogHelper.hide();
        View rootView = getView();
        if (rootView == null) return;

        rootView.findViewById(R.id.complain_btn_send).setEnabled(true);

        AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
        builder.setTitle(R.string.oops_title);
        builder.setMessage(userMessage);
        builder.setNegativeButton(R.string.ok_btn, this::dismissDialog);
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After 5 ms on the current thread's looper, an INTERNAL_WIDGET_ACTION value of 4 is reset
        // to -1.
        new android.os.Handler().postDelayed(
                () -> {
                    Preferences.Option internalWidgetAction = Preferences.Option.INTERNAL_WIDGET_ACTION;
                    if (internalWidgetAction.getInt() == 4)
                        internalWidgetAction.set(-1);
                }, 5);
    }

    public static class BlacklistPrompt {
        /**
         * Returns false without showing anything when the loaded rule has an id above 0 and is a
         * black list entry. Otherwise it shows the dialog and returns true, and runOnDone runs
         * after either button.
         */
        public static boolean showBlacklistPrompt(final Context context, TelephoneNumber phoneNumber, String callerName, Runnable runOnDone) {
            final BlacklistEntry2 blockRule = new BlacklistEntry2();
            blockRule.loadByNumber(phoneNumber);

            // Don't offer BlackListing if already in black list
            if (blockRule.id > 0 && blockRule.listType == Constants.PermissionType.BLACK_LIST)
                return false;

            AlertDialog.Builder builder = DialogUtils.createBuilder(context);
            final View rootDialogView = DialogUtils.inflate(
                    context, R.layout.dialer_dialog);

            builder.setTitle(R.string.to_blacklist_title);
            TextView tv = rootDialogView.findViewById(R.id.dialog_msg);
            tv.setText(context.getString(R.string.quickreport_sent_success_message)
                    + "\n" + context.getString(R.string.msg_report_suggest_black_list,
                    !TextUtils.isEmpty(callerName) ? callerName : phoneNumber.getFormatted()));

            final String crod = "BLOCKED_LIST_FULL";
            builder.setPositiveButton(R.string.to_blacklist_after_report_btn, (dialogInterface, which) -> {
                // Make sure block for both calls and messages
                if (!DialogUtils.checkBlockedLimit(((CCAFragmentActivity)context), crod)) {
                    if (runOnDone != null)
                        runOnDone.run();
                }
                else {
                    // The rule object loaded above is changed in place to cover every content type
                    // as a black list entry with this number and name, then saved.
                    blockRule.channels = EnumSet.allOf(
                            Constants.ContentType.class);
                    blockRule.listType = Constants.PermissionType.BLACK_LIST;
                    blockRule.number = phoneNumber;
                    blockRule.name = callerName;
                    blockRule.save();
                    if (runOnDone != null)
                        runOnDone.run();
                }
            }).setNegativeButton(R.string.no_btn, (dialogInterface, which) -> {
                if (runOnDone != null)
                    runOnDone.run();
            });
            // No dismiss listener is set, so closing the dialog without pressing a button does not
            // run runOnDone.
            final AlertDialog dialog = builder.create();
            // Zero spacing lets the custom layout sit without the dialog's default padding around
            // it.
            dialog.setView(rootDialogView, 0, 0, 0, 0);
            dialog.show();
            return true;
        }
    }

}
