/*
 * Shows the details of one call log entry: the entry is loaded by id from the fragment arguments,
 * a display name is chosen from the saved rule, a user name override and the device contact, and
 * the number's past calls are listed below. The buttons save a BlacklistEntry2 rule or a
 * NameOverride locally, and reports go out as a ComplaintRequest through BackgroundWorker. The
 * lifecycle sets the order. onCreateView loads the call. onViewCreated builds the history list
 * from that call. onResume runs refreshDisplay, which refills shared state (name, rule, contact)
 * and the buttons. onDestroyView closes the history cursor.
 */
package com.zentatix.android.everycallcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.NameOverride;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.CCANavBar;

import java.util.Calendar;
import java.util.EnumSet;

import unnamed.BaseFragment;
import unnamed.BlacklistEntry2;
import unnamed.BlockReason;
import unnamed.BrowserUtils;
import unnamed.CallLogEntry;
import unnamed.ComplaintRequest;
import unnamed.ContactLookup;
import unnamed.AppContext;
import unnamed.DialogUtils;
import unnamed.Hasher;
import unnamed.Logger;

public class CCHCallLogFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Entry being shown; set only in onCreateView when the argument id is present, otherwise null,
     * in which case onResume skips the refresh and the history list stays empty.
     */
    private CallLogEntry call;
    private ContactLookup contact;
    /**
     * Saved rule for this number, or null when loadByNumber finds none; refreshDisplay reloads it
     * each time, and the click handlers read it to choose between saving and only reporting.
     */
    private BlacklistEntry2 rule = null;
    /**
     * Name chosen by refreshDisplay; it is also written into the rule on allow or block and passed
     * on when adding a contact.
     */
    private String displayName = "";
    /**
     * Name from the NameOverride lookup; refreshDisplay treats null as no override.
     */
    private String overrideName = "";

    /**
     * Binds one row per history cursor row; the adapter holds the cursor, and onDestroyView closes
     * it.
     */
    class CallLogAdapter extends RecyclerView.Adapter<CallLogViewHolder> {

        public Cursor cursor;
        private Context context;
        /**
         * Captured when the adapter is created, so "today" in formatTime means the day the list
         * was built, not the moment a row is bound.
         */
        private Calendar calendar = Calendar.getInstance();

        /**
         * A call on the same year and day of year as calendar shows only the time, e.g. "3:05 PM";
         * any other day gets the "MM/dd/yyyy, h:mm aa" pattern with the date in front.
         */
        String formatTime(long timestamp) {
            Calendar rightNow = Calendar.getInstance();
            rightNow.setTimeInMillis(timestamp);
            return DateFormat.format(calendar.get(Calendar.YEAR) == rightNow.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == rightNow.get(Calendar.DAY_OF_YEAR)
                    ? "h:mm aa" : "MM/dd/yyyy, h:mm aa", rightNow).toString();
        }

        private CallLogAdapter(Context context, @Nullable Cursor cursor) {
            this.cursor = cursor;
            this.context = context;
        }

        @Override
        public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public CallLogViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row's root layout params don't come from the
            // RecyclerView.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cch_log_item, null);
            CallLogViewHolder callLogViewHolder = new CallLogViewHolder(view);
            return callLogViewHolder;
        }

        @Override
        public void onBindViewHolder(CallLogViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(CallLogViewHolder holder, int position) {
            // With no cursor getItemCount reports zero, so rows bind only once a history cursor
            // exists.
            if (cursor == null) {
                return;
            }

            // One cursor serves all rows; it is moved to the row's position and a fresh entry is
            // read on every bind.
            cursor.moveToPosition(position);
            CallLogEntry logEntry = new CallLogEntry();
            logEntry.readFromCursor(cursor);

            holder.time.setText(formatTime(logEntry.timestamp));
            holder.phoneNumber.setText(logEntry.number.getFormatted());

            //apply logic for color
            holder.phoneNumber.setTextColor(context.getResources()
                    .getColor((logEntry.blocked)?(R.color.newdesign_light_red):(R.color.newdesign_green)));

            // Unblocked calls (reason NONE) hide the type label; otherwise a user caller type
            // found by callerTypeId in Preferences.getCallerTypes() names it, falling back to the
            // reason's own title string.
            if (logEntry.reason == PhoneNumberFilter.Reason.NONE) {
                holder.callLogType.setVisibility(View.GONE);
            } else {

                holder.callLogType.setVisibility(View.VISIBLE);
                BlockReason blockReason;
                SparseArray<BlockReason> reasons = Preferences.getCallerTypes();
                blockReason = (logEntry.callerTypeId != null) ?
                        reasons.get(logEntry.callerTypeId) : null;

                holder.callLogType.setText(blockReason != null ?
                        blockReason.name
                        : getString(logEntry.reason.getTitleRes()));
            }

            // Blocked calls get the red shield; the number colour above follows the same blocked
            // flag.
            holder.icon.setImageResource(logEntry.blocked
                    ? R.drawable.ic_red_shield
                    : R.drawable.ic_answered_call_icon);
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /**
     * Stores the custom name locally and reports it in the background.
     */
    private void saveCustomName(String customName) {
        if(rule==null) {
            NameOverride nameOverride = new NameOverride();
            nameOverride.lookup(call.number, null);
            nameOverride.put(call.number, customName, NameOverride.OverrideType.OVERRIDE_USER);
            nameOverride.save();
        } else {
            updateOverride(customName);
        }

        // Report flag is 1 only for a blocked call whose reason is not DND; a call blocked by DND,
        // or not blocked, sends 0.
        int report = call.blocked && call.reason != PhoneNumberFilter.Reason.DND ? 1 : 0;
        // The values after the job (number, name, report) are passed to run as its last three
        // arguments; the complaint goes out with empty comment and type, finish marks success and
        // fail hands over the API error.
        BackgroundWorker.start("custom_name_report", (FragmentActivity) activity, new BackgroundJob() {
            public void run(BackgroundWorker service, Intent intent, TelephoneNumber number, String customName,
                            Integer report) {
                try {
                    ComplaintRequest complaint = new ComplaintRequest(number, "", "", customName);
                    complaint.blocked = report;
                    Protocol.send(complaint);
                    service.finish(intent);
                } catch (Protocol.APIException e) {
                    service.fail(intent, e);
                }
            }
        }, call.number, customName, Integer.valueOf(report));
        // Reloads the rule and override so the new name shows at once; with a rule, updateOverride
        // has already refreshed once.
        refreshDisplay();
    }

    /**
     * Writes the name into the rule, creating one for the call's number if none is loaded, and
     * saves it.
     */
    private void updateOverride(String customName) {
        if(rule==null) {
            rule = new BlacklistEntry2();
            rule.init(call.number);
        }
        rule.name = customName;
        rule.save();
        refreshDisplay();
    }

    private void goBack() {
        activity.onBackPressed();
    }

    /**
     * Name precedence, each later source overriding: call name, then a rule name, then the
     * override (only when there is no rule), then a non-empty contact name. E.g. a rule named "A"
     * with contact "B" shows "B".
     */
    private void refreshDisplay() {
        displayName = call.name;
        overrideName = new NameOverride().lookup(call.number, null).name;
        // get rule
        rule = new BlacklistEntry2();
        rule.loadByNumber(call.number);
        // An id below 1 means nothing was stored for the number, so the rule is treated as absent.
        if (rule.id < 1) {
            rule = null;
        }
        if (rule != null && rule.name != null && !displayName.equals(rule.name)) {
            displayName = rule.name;
        }

        //override name : applied only when name is not set by the user
        if (overrideName != null && rule == null) {
            // An override is shown only when there is no rule, so a name saved in a rule takes
            // precedence over it.
            displayName = overrideName;
        }

        // get contact
        contact = new ContactLookup();
        // Only the first matching contact is read; the cursor is closed whether or not it had
        // rows.
        Cursor contacts = contact.query(call.number);
        if (contacts != null && contacts.moveToFirst()) {
            contact.readFromCursor(contacts);
        } else {
            contact = null;
        }
        if (contacts != null) contacts.close();
        if (contact != null && !contact.name.isEmpty()) {
            displayName = contact.name;
        }

        // update view elements
        View view = getView();
        // Without a view (before creation or after destruction) the name, rule and contact fields
        // are still refreshed, but no widget is touched.
        if (view == null) return;

        final View elements = view.findViewById(R.id.actions_layout);
        // Hidden numbers can't be acted on, so the whole action row is hidden for them.
        final boolean isGone = call.number.isHidden()
                ;
        elements.setVisibility(
                isGone ? View.GONE : View.VISIBLE
        );

        // fix elements visibility
        TextView subhead = (TextView) view.findViewById(R.id.call_number);
        subhead.setText(call.number.getFormatted());
        // The name line is hidden when the chosen name is just the formatted number.
        view.findViewById(R.id.call_name).setVisibility(
                displayName.equals(call.number.getFormatted()) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.call_name)).setText(displayName);
        // Add-contact and edit-name, with their dividers, appear only when no device contact
        // matched.
        view.findViewById(R.id.add_contact_btn).setVisibility(contact == null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.divider_add_contact_btn).setVisibility(contact == null ? View.VISIBLE : View.GONE);
        TextView editNameBtn = (TextView) view.findViewById(R.id.edit_name_btn);

        editNameBtn.setVisibility(contact == null ? View.VISIBLE : View.GONE);
        // "Add caller name" when neither a rule nor an override exists; "edit name" otherwise.
        editNameBtn.setText(rule==null && overrideName==null ? R.string.cch_device_calllog_menu_add_caller_name :
                R.string.cch_device_calllog_menu_edit_name);

        view.findViewById(R.id.divider_edit_name_btn).setVisibility(contact == null ? View.VISIBLE : View.GONE);

        // Allow is offered when there is no rule or the rule blacklists; a whitelisted number
        // hides it.
        boolean showAllowButton = rule == null || rule.permission == Constants.PermissionType.BLACK_LIST;
        view.findViewById(R.id.allow_number_btn).setVisibility(showAllowButton ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.divider_allow_number_btn).setVisibility(showAllowButton ? View.VISIBLE : View.GONE);
        // An already blacklisted number only needs reporting, so the label drops "block".
        String blockButtonLabel = getString(rule != null
                    && rule.permission == Constants.PermissionType.BLACK_LIST
                ? R.string.suggestion_name_report
                : R.string.suggestion_name_block_n_report);
        ((TextView) view.findViewById(R.id.block_n_report_btn)).setText(blockButtonLabel);
    }

    /**
     * The number field is prefilled and the type spinner lists a hint first, then every caller
     * type name, so the array is one longer than the caller type count.
     */
    public void showReportSpamDialog() {
        String phoneNumber = call.number.toString();
        LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.report_spam_dialog, null);
        if (dialogView == null) {
            Logger.error(CCHCallLogFragment.this, "Dialog not inflated");
            return;
        }

        final EditText text = (EditText) dialogView.findViewById(R.id.phone_num);
        if (!phoneNumber.isEmpty()) text.setText(phoneNumber);

        Spinner spinner = (Spinner) dialogView.findViewById(R.id.type);
            SparseArray<BlockReason> reasons = Preferences.getCallerTypes();
            int itemid = 0;
            String[] spammerTypes = new String[reasons.size() + 1];
            spammerTypes[itemid++] = getString(R.string.caller_type_hint);
            // Spinner order follows the order Hasher.toArray returns the caller types in.
            for (BlockReason reason : Hasher.toArray(reasons, BlockReason.class)) {
                spammerTypes[itemid++] = reason.name;
            }

            spinner.setAdapter(new ArrayAdapter<>(activity,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? android.R.layout.simple_list_item_1 : R.layout.simple_list, spammerTypes));

        final AlertDialog dialog = DialogUtils.builder(activity).create();
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
        // Soft input mode is set after show, once the dialog window exists, so the keyboard opens
        // with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Return if no data available
                if (text == null || text.getText() == null) {
                    return;
                }

                DialogUtils.hideKeyboard(activity, dialogView);

                // text already is the phone_num field, and findViewById on it finds the field
                // itself; the trimmed text is parsed into a number.
                TelephoneNumber pn = AppContext.phoneParser.parse(
                        ((EditText) text.findViewById(R.id.phone_num)).getText().toString().trim());

                // Return if the phone number is invalid
                if (pn == null || pn.isHidden() || pn.isEmpty()) {
                    // A number that fails to parse, is hidden or is empty closes the dialog
                    // without sending anything.
                    dialog.cancel();
                    return;
                }

                // Sends the parsed number, the comment, the spinner's selected text (the hint text
                // if no type was picked) and the trimmed name as one complaint in the background.
                BackgroundWorker.start("report", (FragmentActivity) activity, new BackgroundJob() {
                    public void run(BackgroundWorker service, Intent intent, TelephoneNumber pn, String comment, String type,
                                    String name) {
                        try {
                            Protocol.send(new ComplaintRequest(pn, comment, type, name));
                            service.finish(intent);
                        } catch (Protocol.APIException e) {
                            service.fail(intent, e);
                        }
                    }
                }, pn, ((EditText) dialogView.findViewById(R.id.spam_comment)).getText().toString(),
                    ((Spinner) dialogView.findViewById(R.id.type)).getSelectedItem().toString(),
                    ((TextView) dialogView.findViewById(R.id.call_mame)).getText().toString().trim()
                );
                dialog.cancel();
            }
        });
        ((EditText) dialogView.findViewById(R.id.call_mame)).requestFocus();
    }

    /**
     * The nav bar is only reset here.
     */
    @Override public void setupNavBar(CCANavBar navbar) {
        navbar.reset();
    }


    /**
     * The hint shows the current name when a rule, a contact or a non-empty override supplies one,
     * else it stays blank; the field itself starts empty.
     */
    public void showEditNameDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_user_feedback, null);
        if (dialogView == null) {
            Logger.error(activity, "Dialog not inflated");
            return;
        }

        final EditText editText = (EditText) dialogView.findViewById(R.id.user_feedback);
        editText.setMaxLines(1);
        editText.setText("");
        editText.setHint((rule == null && contact==null && TextUtils.isEmpty(overrideName)) ? "" : displayName);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // A missing or whitespace-only name saves nothing, but the dialog still closes.
                if (editText.getText() == null) return;

                String customName = editText.getText().toString().trim();

                // do not process empty name
                if (!TextUtils.isEmpty(customName)) {
                    saveCustomName(customName);
                }

                dialog.cancel();
            }
        };

        // Saving uses the neutral button; cancel has no listener and only dismisses.
        final AlertDialog dialog = DialogUtils.builder(activity)
                .setTitle(R.string.cch_logs_edit_name)
                .setNegativeButton(R.string.cancel_btn, null)
                .setNeutralButton(R.string.save_btn_text, ok)
                .create();

        dialog.setView(dialogView, DialogUtils.dpToPx(16), 0, DialogUtils.dpToPx(16), 0);
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Buttons set up in onViewCreated route here by view id.
        if (v == null)return;

        switch (v.getId()) {
            case R.id.edit_name_btn:
                showEditNameDialog();
                break;

            case R.id.allow_number_btn:
            case R.id.block_n_report_btn:
                // When block-and-report is tapped on a number that is already blacklisted, only
                // the report dialog opens; no rule is saved.
                if (v.getId() == R.id.block_n_report_btn
                        && rule != null && rule.permission == Constants.PermissionType.BLACK_LIST) {
                    showReportSpamDialog();
                    break;
                }

                // Otherwise the loaded rule is reused or a new one is made; it covers all content
                // types and takes the tapped permission and the shown name, e.g. allow on a
                // blacklisted number turns it to WHITE_LIST.
                BlacklistEntry2 r = rule;
                if (rule == null) {
                    r = new BlacklistEntry2();
                    r.init(call.number);
                }
                r.contentTypes = EnumSet.allOf(Constants.ContentType.class);
                r.permission = v.getId() == R.id.allow_number_btn ?
                        Constants.PermissionType.WHITE_LIST : Constants.PermissionType.BLACK_LIST;
                r.number = call.number;
                r.name = displayName;
                r.save();
                Toast.makeText(activity, R.string.done, Toast.LENGTH_LONG).show();
                // After blocking, the report dialog follows the save and toast.
                if (v.getId() == R.id.block_n_report_btn) {
                    showReportSpamDialog();
                }
                // Refresh swaps the allow button and block label to match the saved permission.
                refreshDisplay();
                break;

            case R.id.lookup_btn:
                Bundle bundle = new Bundle();
                bundle.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, call.number.toString());
                ((CCAFragmentActivity)activity).openFragment(activity, LookupFragment.class, bundle);
                break;

            case R.id.add_contact_btn:
                if (contact == null) {
                    // Only offered when no device contact matched; the contact form gets the
                    // number and the shown name.
                    BrowserUtils.addContact(activity, call.number.toString(), displayName);
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.cch_device_logs, container, false);
        // A missing argument yields -1; the back press is posted to the main looper so it runs
        // after onCreateView returns, and call stays null.
        Long callId = getArguments().getLong(CCHCallLogActivity.EXTRA_CALL_LOG, -1);
        if (callId == -1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            });
        } else {
            call = new CallLogEntry().findById(String.valueOf(callId));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no call loaded there is nothing to show; the posted goBack closes the screen.
        if (call == null) return;
        refreshDisplay();
        // The scroll to the top is posted so it runs after the refreshed views are laid out.
        getView().findViewById(R.id.nestedScrollView).post(
            new Runnable() {
                @Override
                public void run() {
                    getView().findViewById(R.id.nestedScrollView).scrollTo(0, 0);
                }
            }
        );

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views buttons
        view.findViewById(R.id.allow_number_btn).setOnClickListener(this);
        view.findViewById(R.id.edit_name_btn).setOnClickListener(this);
        view.findViewById(R.id.block_n_report_btn).setOnClickListener(this);
        view.findViewById(R.id.add_contact_btn).setOnClickListener(this);
        view.findViewById(R.id.lookup_btn).setOnClickListener(this);

        // Views list
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.cch_logs_view);
        // The history cursor is queried here only when onCreateView loaded a call; a null cursor
        // gives an empty list.
        listView.setAdapter(new CallLogAdapter(activity, call == null ? null : call.queryHistory()));
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        // Nested scrolling is off so the list scrolls as part of the enclosing scroll view rather
        // than on its own.
        listView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onDestroyView() {
        // Closes the adapter's history cursor before the view is torn down, while the RecyclerView
        // can still be found.
        View view = getView();
        if (view != null) {
            RecyclerView listView = (RecyclerView) view.findViewById(R.id.cch_logs_view);
            CallLogAdapter adapter = (CallLogAdapter) listView.getAdapter();
            if (adapter != null && adapter.cursor != null) {
                adapter.cursor.close();
            }
        }
        super.onDestroyView();
    }

    /**
     * Caches the four row widgets found once per inflated row, so bindHolder can fill them without
     * looking them up again.
     */
    public class CallLogViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView phoneNumber;
        public TextView time;
        public TextView callLogType;

        public CallLogViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            phoneNumber = (TextView) view.findViewById(R.id.phone_number);
            time = (TextView) view.findViewById(R.id.time);
            callLogType = (TextView) view.findViewById(R.id.cch_call_log_type);
        }
    }
}
