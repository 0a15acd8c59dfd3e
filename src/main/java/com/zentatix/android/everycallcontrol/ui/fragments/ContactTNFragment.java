/*
 * Shows and edits the blocking rule for one phone number, opened for a stored rule, a contact or a
 * call-log entry, as chosen by the mode and record id passed in the arguments. reload loads that
 * record, finds or builds the matching BlacklistEntry2, snapshots it as originalRule, and wires
 * the switches, mask seek bar and blocking-action menu to handlers that change the working rule in
 * place. saveChanges compares the working rule's key with the snapshot, writes only when they
 * differ, and then starts a server sync; it runs from onPause, onStop and the back handler. reload
 * must run before the handlers, since they read rule and maskModes, which it sets.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import com.seltavio.cca.core.configuration.Constants;
import com.zentatix.android.everycallcontrol.MessagesFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.seltavio.cca.core.sync.ServerSync;
import unnamed.BaseFragment;

import java.util.Collection;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AdController;
import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BlacklistEntry2;
import unnamed.CallActions;
import unnamed.CallLogEntry;
import unnamed.ContactInfo;
import unnamed.ContactLookup;
import unnamed.DialogUtils;
import unnamed.LogHelper;
import unnamed.MessageAppInfo;
import com.seltavio.cca.core.input.TelephoneNumber;

public class ContactTNFragment extends BaseFragment {
    /**
     * Kind of record the fragment was opened for. Its ordinal is saved and read back through
     * extraType, so reordering the constants changes what a saved state restores to.
     */
    public enum Mode {
        RULE,
        CONTACT,
        CALL_LOG;
    }

    /**
     * Chosen in onCreateView from the arguments; it picks which loader reload runs and which id
     * onSaveInstanceState stores.
     */
    public Mode mode;
    /**
     * Id of the rule, contact or call-log record named by mode, passed to that record's loader as
     * a string.
     */
    public long recordId;
    /**
     * Number read from the arguments; reload parses it into phone only in CONTACT mode.
     */
    public String phoneNumber;
    /**
     * Number the screen is about, set by reload from the rule, the parsed phoneNumber or the
     * call-log entry; the filter query and the governing-rules summary read it.
     */
    public TelephoneNumber phone;
    public ContactLookup contactRecord;
    public CallLogEntry callLog;
    /**
     * Working copy that the switches, seek bar, menu and edit dialog change; it is null until
     * reload has run.
     */
    public BlacklistEntry2 rule;
    /**
     * Snapshot of rule taken at the end of reload. saveChanges compares keys with it to skip
     * unchanged saves, and the list-limit handlers copy it back into rule.
     */
    public BlacklistEntry2 originalRule;
    /**
     * Set by saveChanges so that onStop does not save again after onPause already did.
     */
    public boolean changesSaved;
    /**
     * Blocking action picked in the context menu; updateModeText copies it into rule.action.
     */
    public Constants.BlockMode callAction = Constants.BlockMode.DEFAULT;
    /**
     * True when Preferences reports the allowed list as not enabled and this rule is not already
     * on it; turning on Allow All is then refused.
     */
    public boolean allowedListFull;
    /**
     * True when Preferences reports the blocked list as not enabled and this rule is not already
     * on it; turning on either block switch is then refused.
     */
    public boolean blockedListFull;
    /**
     * Mask kinds offered on the seek bar, in bar order; the mode at index i sits at progress i*10.
     */
    public TelephoneNumber.Mask[] maskModes;
    /**
     * Last dialog opened from the action menu, kept so onDestroy can dismiss it.
     */
    public Dialog dialog;
    /**
     * Tri-state. It is null while reload scans filters, then holds whether the first non-FULL
     * filter row for phone is on the blocked list, and false when no such row was read.
     */
    public Boolean isBlackList;
    public AdController ruleEditor;

    /**
     * Argument and saved-state keys, prefixed with the class name so they don't clash with other
     * keys in the same bundle.
     */
    public static final String extraType = ContactTNFragment.class.getName() + ".EXTRA_TYPE";
    public static final String extraId = ContactTNFragment.class.getName() + ".EXTRA_ID";
    public static final String extraPhoneNumber = ContactTNFragment.class.getName() + ".EXTRA_PHONE_NUMBER";

    private void goBack(View view) {
        activity.onBackPressed();
    }

    /**
     * Opens a dialog to change the rule's name and number. The OK listener is set on the button
     * after show, because the button exists only then and a listener set this way keeps the dialog
     * open, so an empty number can show its error in place. Valid input is written into rule,
     * saved and reloaded; any exception is logged and the dialog still closes.
     */
    public final void showEditNumberDialog() {
        final AlertDialog editDialog;
        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflator.inflate(R.layout.rule_edit, null);
        final TextView errorView = (TextView) layout.findViewById(R.id.dialog_error_msg);
        errorView.setVisibility(View.GONE);
        final EditText nameField = (EditText) layout.findViewById(R.id.name_field);
        nameField.setHint(R.string.msg_name);
        // The name is prefilled only when it differs from the number text, so a name that just
        // repeats the number starts blank.
        nameField.setText(rule.name != null && !rule.name.equals(rule.number.toString())? rule.name : "");
        nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameField.setSelection(rule.name != null && !rule.name.equals(rule.number.toString()) ? rule.name.length() : 0);
        final EditText phoneField = (EditText) layout.findViewById(R.id.phone_field);
        phoneField.setHint(R.string.msg_phone_number);
        phoneField.setText(rule.number.toString());
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.setSelection(rule.number != null ? rule.number.toString().length() : 0);

        AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
        builder.setTitle(R.string.dlg_title_rule_edit);
        // Null listeners here: cancel just dismisses, and OK's real handler is attached below once
        // the dialog is shown.
        builder.setNegativeButton(R.string.cancel_btn, null);
        builder.setNeutralButton(R.string.ok_btn, null);
        editDialog = builder.create();
        editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        editDialog.setView(layout, 0, 0, 0, 0);
        editDialog.show();
        editDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneText = phoneField.getText().toString();
                TelephoneNumber phone = AppContext.numberParser.parse(phoneText);
                boolean isExisting = false;
                try {
                    // Rejects input that has no digits at all. For example "abc" or "*?" leave
                    // nothing once non-digits are removed, so the error shows and the dialog stays
                    // open.
                    if (TextUtils.isEmpty(phoneText.trim())
                            || phoneText.replaceAll("\\D", "").length() == 0) {
                        if (errorView != null) {
                            errorView.setText(getResources().getString(R.string.error_empty_number));
                            errorView.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    // An empty name field sets the name to null rather than storing an empty
                    // string.
                    rule.name = nameField.getText().toString().equals("") ? null : nameField.getText().toString();
                    // Once the number text differs from the stored one, any mask other than FULL
                    // is reset to FULL.
                    if (!rule.number.toString().equals(phoneText) && !rule.maskType.equals(TelephoneNumber.Mask.FULL)) {
                        rule.maskType = TelephoneNumber.Mask.FULL;
                    }
                    // Only a pattern (with * or ?) is read as an arbitrary mask.
                    TelephoneNumber existingPhone = phoneText.matches(".*[*?].*") ? AppContext.numberParser.parse(phoneText) : null;
                    if (existingPhone != null) {
                        isExisting = true;
                        phone = existingPhone;
                    }

                    rule.number = phone;
                    // AREA_CODE can only survive to this point when the number text was unchanged,
                    // since any change reset the mask to FULL above; the area code is then parsed
                    // again from the text.
                    if (!isExisting && rule.maskType != null && rule.maskType == TelephoneNumber.Mask.AREA_CODE) {
                        TelephoneNumber properPhoneNumber = AppContext.numberParser.parseAreaCode(phoneText);
                        rule.setAreaCode(properPhoneNumber);
                    }

                    // A typed pattern is kept as an arbitrary mask of its '+', digits and wildcards,
                    // the form the pattern field and the number filter use.
                    if (isExisting) {
                        rule.maskType = TelephoneNumber.Mask.ARBITRARY;
                        // Example: typing "+1 (555) 12*" stores the mask "+155512*".
                        rule.number.setArbitrary(phoneText.replaceAll("[^0-9+*?]", ""));
                    }
                    // Save, then reload, so the header, summary and originalRule all reflect the
                    // stored rule.
                    rule.save();
                    reload();
                }
                catch (Throwable ex) {
                    LogHelper.logErrorWithTrace(this, "Operation may not be completed", ex);
                }
                editDialog.dismiss();
            }
        });
    }

    /**
     * Sets the title of the header row and the toolbar from the record named by mode. A rule shows
     * its name, or its label when it has no name. In RULE mode a tap on the contact info opens the
     * number editor.
     */
    public final void updateHeader() {
        String title = "";
        switch (mode) {
            case CONTACT:
                title = contactRecord.name;
                break;
            case RULE:
                if (!TextUtils.isEmpty(rule.name)) {
                    title = rule.name;
                } else if (rule.number != null) {
                    title = rule.label();
                }
                if (rule.number != null && !TextUtils.isEmpty(rule.number.toString())) {
                    break;
                }
                // a rule without a number falls back to the call log and contact names
            case CALL_LOG:
                title = callLog.name;
                if (rule.number == null || TextUtils.isEmpty(rule.number.toString())) {
                    title = contactRecord.name;
                }
                break;
        }

        ((TextView) getView().findViewById(R.id.contact_phone)).setText(title);
        if (mode == Mode.RULE) {
            getView().findViewById(R.id.contact_info).setOnClickListener(view -> onContactInfoClick(view));
        }
        getToolbar().setTitle(title);
    }

    public final void onContactInfoClick(View view) {
        showEditNumberDialog();
    }

    /**
     * Cancel handler of the cancel dialog opened from the action menu: it closes the dialog and
     * puts the action back to DEFAULT, which updateModeText then writes into rule and the label.
     */
    public final void cancelDialogToDefault(DialogInterface dialogInterface) {
        dialogInterface.cancel();
        callAction = Constants.BlockMode.DEFAULT;
        updateModeText();
    }

    /**
     * Cancel handler of the block-mode warning. Like cancelDialogToDefault, it reverts the choice
     * to DEFAULT, so a declined warning leaves the default action in the rule.
     */
    public final void onActionDialogCancel(DialogInterface dialogInterface) {
        dialogInterface.cancel();
        callAction = Constants.BlockMode.DEFAULT;
        updateModeText();
    }

    /**
     * Positive button of the custom call screen prompt: it turns the custom call screen on, then
     * commits the chosen action, which this path had not yet written into rule.
     */
    public final void onDefaultDialerConfirm(DialogInterface dialog, int which) {
        DialogUtils.setCustomCallScreenEnabled(true);
        updateModeText();
    }

    /**
     * Opens the context menu registered in onViewCreated on the blocking row; onCreateContextMenu
     * and onContextItemSelected handle it.
     */
    public final void openBlockingMenu(View view,View viewBlock) {
        activity.openContextMenu(view.findViewById(R.id.blocking_block));
    }

    /**
     * Allow All turns the rule into an allowed entry covering every channel, or back to
     * UNSPECIFIED when unchecked. It also clears both block switches, whose own listeners then run
     * if they were on. If the allowed list is not enabled, the switch is flipped back, rule is
     * restored from originalRule and the screen reloaded before the limit message.
     */
    public final void onAllowAllChanged(CompoundButton switchAllowAll,
                                   CompoundButton switchNoCall,
                                   CompoundButton switchNoMessages, CompoundButton compoundButton, boolean b) {
        if (switchAllowAll.isChecked()) {
            if (allowedListFull) {
                switchAllowAll.setChecked(false);
                rule = new BlacklistEntry2(originalRule);
                reload();
                DialogUtils.checkAllowedLimit((MainActivity)activity, "ALLOWED_LIST_FULL");
                return;
            }
        }
        rule.channels = EnumSet.allOf(Constants.ContentType.class);
        rule.listType = switchAllowAll.isChecked()? Constants.PermissionType.WHITE_LIST:Constants.PermissionType.UNSPECIFIED;
        switchNoCall.setChecked(false);
        switchNoMessages.setChecked(false);
        updateVisibility();
    }

    /**
     * No Call toggles CALL in the blocked channels. When the rule is not already blocked, the set
     * is emptied first; for example, turning this on from an allowed rule that covered every
     * channel leaves just {CALL} and makes the rule BLACK_LIST. A full blocked list refuses
     * turning it on, the same way Allow All is refused.
     */
    public final void onNoCallChanged(CompoundButton switchNoCall,
                                 CompoundButton switchAllowAll,
                                 CompoundButton compoundButton, boolean b) {
        if (switchNoCall.isChecked()) {
            if (blockedListFull) {
                switchNoCall.setChecked(false);
                rule = new BlacklistEntry2(originalRule);
                reload();
                DialogUtils.checkBlockedLimit((MainActivity)activity, "BLOCKED_LIST_FULL");
                return;
            }
        }
        if (rule.listType != Constants.PermissionType.BLACK_LIST) {
            rule.channels.removeAll(EnumSet.allOf(Constants.ContentType.class));
        }
        if (switchNoCall.isChecked()) {
            rule.channels.add(Constants.ContentType.CALL);
        } else {
            rule.channels.remove(Constants.ContentType.CALL);
        }
        // An empty set, for example after the last block switch is turned off, means the rule is
        // on no list at all.
        rule.listType = rule.channels.isEmpty() ? Constants.PermissionType.UNSPECIFIED : Constants.PermissionType.BLACK_LIST;
        // Blocking and allowing exclude each other, so Allow All is cleared.
        switchAllowAll.setChecked(false);
        updateVisibility();
    }

    /**
     * Works like onNoCallChanged, but for messages: SMS and MMS are added or removed together, and
     * reload shows the switch as on if either is in the set.
     */
    public final void onNoMessagesChanged(CompoundButton switchNoMessages,
                                     CompoundButton switchAllowAll,
                                     CompoundButton compoundButton, boolean b) {
        if (switchNoMessages.isChecked()) {
            if (blockedListFull) {
                switchNoMessages.setChecked(false);
                rule = new BlacklistEntry2(originalRule);
                reload();
                DialogUtils.checkBlockedLimit((MainActivity)activity, "BLOCKED_LIST_FULL");
                return;
            }
        }
        if (rule.listType != Constants.PermissionType.BLACK_LIST) {
            rule.channels.removeAll(EnumSet.allOf(Constants.ContentType.class));
        }
        if (switchNoMessages.isChecked()) {
            rule.channels.add(Constants.ContentType.SMS);
            rule.channels.add(Constants.ContentType.MMS);
        } else {
            rule.channels.remove(Constants.ContentType.SMS);
            rule.channels.remove(Constants.ContentType.MMS);
        }
        rule.listType = rule.channels.isEmpty() ? Constants.PermissionType.UNSPECIFIED : Constants.PermissionType.BLACK_LIST;
        switchAllowAll.setChecked(false);
        updateVisibility();
    }

    /**
     * Validates and stores rule. The return value tells handleBackPressed whether leaving is
     * allowed; false means an error toast was shown and the user stays. A null rule returns true.
     * An ARBITRARY mask must match the rule's own number, and a stored entry with the same label
     * under another id refuses the save. An unchanged key returns true without writing; otherwise
     * the rule is saved and, on success, synced with the server.
     */
    public boolean saveChanges() {
        if (ruleEditor != null) {
            if (ruleEditor.adView == null) {
                ruleEditor.loadAd();
            } else {
                ruleEditor.destroyAd();
            }
        }
        if (rule == null) {
            LogHelper.logWarning(this, "onSaveChanges rule is null");
            return true;
        }
        // Set before validation, so onStop does not repeat this call even when it returns false.
        changesSaved = true;
        if (rule.listType != Constants.PermissionType.UNSPECIFIED)
        {
            if (rule.maskType == TelephoneNumber.Mask.ARBITRARY) {
                View view = getView();
                // Without a view the typed mask can't be read, so saving is skipped and leaving is
                // allowed.
                if (view == null) {
                    return true;
                }
                String arbitraryMask = ((EditText)(view.findViewById(R.id.arbitrary_mask))).getText().toString();
                // A mask that is empty or holds only wildcards is not saved; for example "*?"
                // leaves nothing once * and ? are removed.
                if (TextUtils.isEmpty(arbitraryMask.replace("*", "").replace("?", ""))) {
                    return true;
                }
                // The mask becomes a regex: * matches any run, ? matches at most one character,
                // and + is literal. Without a + in the mask, an optional leading + is allowed. For
                // example, "555?" lets "+5551" and "555" match but not "55512"; "+1*" needs the
                // number to start with +1.
                String regex = "\\+?";
                regex = (arbitraryMask.contains("+") ? "" : "^" + regex);
                regex = regex + arbitraryMask.replace("*", ".*").replace("+", "\\+").replace("?", ".?");
                regex = "^" + regex + "$";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(rule.number.toString());
                // The rule's own number must fall under the mask; otherwise a toast shows the
                // number and false keeps the user on the screen.
                if (!matcher.find()) {
                    Toast.makeText(activity, getString(R.string.wrong_mask_error, rule.number.format(TelephoneNumber.Mask.ARBITRARY)), Toast.LENGTH_LONG).show();
                    rule.number.toString();
                    return false;
                }
                rule.number.toString();
                rule.number.setArbitrary(arbitraryMask);

                // A positive id on check is taken as another stored entry for the same mask. When
                // that entry is not this rule and the key changed, the rule is written only if
                // check reports a duplicate, and leaving is allowed either way.
                BlacklistEntry2 check = new BlacklistEntry2();
                check.parseNumber(arbitraryMask);

                if (check.id > 0 && !originalRule.key().equals(rule.key()) && rule.id != check.id) {
                    if (check.isDuplicate())
                        rule.save();
                    return true;
                }
            }
            // Looks up a stored entry with the same label. A different id means the same mask
            // already exists, and the toast names whether it is on the blocked or the allowed
            // list.
            BlacklistEntry2 check = new BlacklistEntry2();
            String label = rule.label();
            check.parseNumber(label);
            long sameId = check.id;
            if (sameId > 0 && rule.id != sameId) {
                Toast.makeText(activity, getString(R.string.mask_already_exist_error, rule.label(), check.listType == Constants.PermissionType.BLACK_LIST ? getString(R.string.filter_blocked) : getString(R.string.filter_allowed)), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // Comparing keys with the snapshot from reload avoids writing and syncing a rule whose key
        // is unchanged.
        if (originalRule.key().equals(rule.key())) {
            return true;
        }
        boolean changesSaved = rule.save();
        // The sync runs only after a successful write.
        if (changesSaved) {
            ServerSync.sync();
        }
        return changesSaved;
    }

    /**
     * Rebuilds the screen from storage. It loads the record named by mode and recordId, and leaves
     * through the back stack when that record has no stored id. It then picks the mask modes,
     * snapshots originalRule, derives the list-limit flags, fills the header, contact photo and
     * phone type, sets the switches and seek bar from rule, and attaches their listeners last.
     */
    public void reload() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Cleared first, so the null check after the switch tells a loaded rule (RULE mode) from a
        // contact or call-log record that still needs one.
        rule = null;
        isBlackList = null;
        FragmentManager fm = getFragmentManager();

        String name = null;
        switch (mode) {
            case RULE:
                if ((rule = new BlacklistEntry2().loadById(String.valueOf(recordId))).id < 1) {
                    // no stored record to show: leave this screen (with no rule to save)
                    rule = null;
                    if (fm != null) {
                        fm.popBackStack();
                    }
                    return;
                }
                // A rule without a name falls back to its number text for the display name.
                name = (TextUtils.isEmpty(rule.name)) ? rule.number.toString() : rule.name;
                phone = rule.number;
                break;
            case CONTACT:
                if ((contactRecord = new ContactLookup().load(String.valueOf(recordId))).id < 1) {
                    if (fm != null) {
                        fm.popBackStack();
                    }
                    return;
                }
                name = contactRecord.name;
                // In CONTACT mode the phone comes from the argument number, not from the contact
                // record.
                phone = AppContext.numberParser.parse(phoneNumber);
                break;
            case CALL_LOG:
                if ((callLog = new CallLogEntry().loadById(String.valueOf(recordId))).id < 1) {
                    if (fm != null) {
                        fm.popBackStack();
                    }
                    return;
                }
                name = callLog.name;
                phone = callLog.number;
                break;
        }
        if (rule == null) {
            // Each row from query(phone) is read into a temporary entry. A FULL-mask row is also
            // read into rule, so with several FULL rows the last one wins, while isBlackList keeps
            // only the first non-FULL row.
            Cursor filterCursor = (rule = new BlacklistEntry2()).query(phone);
            if (filterCursor != null && filterCursor.moveToFirst()) {
                do {
                    BlacklistEntry2 filter = new BlacklistEntry2().fromCursor(filterCursor);
                    if (filter.maskType == TelephoneNumber.Mask.FULL) {
                        rule.fromCursor(filterCursor);
                    } else if (isBlackList == null) {
                        isBlackList = filter.listType == Constants.PermissionType.BLACK_LIST;
                    }
                } while (filterCursor.moveToNext());
            }
            if (filterCursor != null)
                filterCursor.close();
            // No FULL row was read, so the fresh rule takes this number and the record's name,
            // giving an unsaved rule for the screen.
            if (rule.number == null) {
                rule.number = phone;
                if (TextUtils.isEmpty(rule.name) && name != null) {
                    rule.name = name;
                }
            }
        }
        if (isBlackList == null)
            isBlackList = false;
        // An incomplete or international number is offered only ARBITRARY and FULL. Otherwise the
        // five-mode list is used, and it is set only while maskModes is still null, so an array
        // from an earlier reload stays.
        if ((phone != null)
                && (!phone.isComplete() || phone.isInternational())) {
            maskModes = new TelephoneNumber.Mask[]{
                    TelephoneNumber.Mask.ARBITRARY,
                    TelephoneNumber.Mask.FULL
            };
        }
        if (maskModes == null) {
            maskModes = new TelephoneNumber.Mask[]{
                    TelephoneNumber.Mask.ARBITRARY,
                    TelephoneNumber.Mask.WHOLE_COUNTRY,
                    TelephoneNumber.Mask.AREA_CODE,
                    TelephoneNumber.Mask.PARTIAL,
                    TelephoneNumber.Mask.FULL
            };
        }
        if (rule == null) {
            rule = new BlacklistEntry2();
        }
        // The snapshot is taken after the rule is settled, so saveChanges treats this state as
        // unchanged.
        originalRule = new BlacklistEntry2(rule);
        // A list that is not enabled counts as full, except for the list this rule is already on.
        blockedListFull = !Preferences.isListEnabled(Constants.PermissionType.BLACK_LIST);
        allowedListFull = !Preferences.isListEnabled(Constants.PermissionType.WHITE_LIST);
        if (rule.listType == Constants.PermissionType.BLACK_LIST) {
            blockedListFull = false;
        }
        if (rule.listType == Constants.PermissionType.WHITE_LIST) {
            allowedListFull = false;
        }

        TextView governingRulesView = (TextView) view.findViewById(R.id.governing_rules);
        governingRulesView.setLinksClickable(true);
        governingRulesView.setMovementMethod(LinkMovementMethod.getInstance());
        // A rule still without a number cannot fill the header or mask views, so the rest of the
        // set-up, listeners included, is skipped.
        if (rule.number == null) {
            LogHelper.logWarning(this, "rule is null");
            return;
        }
        updateHeader();
        updateVisibility();
        ((ImageView)view.findViewById(R.id.contact_mask)).setColorFilter(AppContext.getContext().getResources().getColor(R.color.global_background_color));

        ContactInfo[] details;
        if (contactRecord != null) {
            details = new ContactInfo[]{contactRecord.getDetails()};
        } else {
            details = ContactInfo.findByNumber(rule.number);
        }

        int type = -1;
        Uri photo = null;
        // Number compared against each contact phone. Only the inner loop stops on an exact text
        // match, so a later contact with a matching phone overrides the type and photo found
        // earlier.
        String number = (mode != Mode.RULE)?phone.toString():rule.number.toString();
        if (details != null) {
            for (ContactInfo contact : details) {
                for (ContactInfo.ContactDetail entry : contact.phones) {
                    if (number.equals(entry.getPhoneNumber().toString())) {
                        type = entry.type;
                        photo = contact.contactUri;
                        break;
                    }
                }
            }
        }
        TextView phoneType = (TextView)view.findViewById(R.id.phone_type);
        // A type of -1 means no contact phone matched, so no type label is added.
        String typeText = type != -1 ? " (" + getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type)) + ")" : "";
        // The number line shows only when the rule has a name that differs from its number:
        // outside RULE mode it shows the record's phone, in RULE mode the number formatted with
        // the rule's mask.
        if (mode != Mode.RULE && rule.name != null && !rule.number.toString().equals(rule.name)) {
            phoneType.setText(phone.toString() + typeText);
            phoneType.setVisibility(View.VISIBLE);
        } else if (rule.name != null && !rule.number.toString().equals(rule.name)) {
            phoneType.setText(rule.number.format(rule.maskType) + typeText);
            phoneType.setVisibility(View.VISIBLE);
        } else {
            phoneType.setVisibility(View.GONE);
        }


        if (photo != null) {
            ((ImageView)view.findViewById(R.id.contact_image)).setImageURI(photo);
        } else {
            ((ImageView)view.findViewById(R.id.contact_image)).setImageResource(R.drawable.ic_contact_placeholder);
        }
        final CompoundButton switchAllowAll = (CompoundButton)view.findViewById(R.id.switchAllowAll);
        final CompoundButton switchNoCall = (CompoundButton)view.findViewById(R.id.switchNoCall);
        final CompoundButton switchNoMessages = (CompoundButton)view.findViewById(R.id.switchNoMessages);

        // The switches follow the list type; No Messages shows as on when either SMS or MMS is
        // blocked.
        if (rule.listType == Constants.PermissionType.BLACK_LIST) {
            switchAllowAll.setChecked(false);
            switchNoCall.setChecked(rule.channels.contains(Constants.ContentType.CALL));
            switchNoMessages.setChecked(rule.channels.contains(Constants.ContentType.SMS) || rule.channels.contains(Constants.ContentType.MMS));
        } else if (rule.listType == Constants.PermissionType.WHITE_LIST){
            switchAllowAll.setChecked(true);
            switchNoCall.setChecked(false);
            switchNoMessages.setChecked(false);
        } else{
            switchAllowAll.setChecked(false);
            switchNoCall.setChecked(false);
            switchNoMessages.setChecked(false);
        }
        SeekBar seekBar = (SeekBar)view.findViewById(R.id.mask_bar);

        // Each mask mode is 10 steps apart. For example, five modes give a max of 40, with FULL at
        // 40. The listener of an earlier reload is let go first: a new max clamps the bar, and that
        // step must not become the rule's mask (applyMask below sets it).
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax((maskModes.length - 1) * 10);
        if (rule.maskType ==  maskModes[0]) {
            seekBar.setProgress(0);
        } else if (maskModes.length > 1 && rule.maskType == maskModes[1]) {
            seekBar.setProgress(10);
        } else if (maskModes.length > 2 && rule.maskType == maskModes[2]) {
            seekBar.setProgress(20);
        } else if (maskModes.length > 3 && rule.maskType == maskModes[3]) {
            seekBar.setProgress(30);
        } else {
            // A mask not at indexes 0 to 3 asks for length*10, past the max. For example, FULL
            // with five modes asks for 50; the bar clamps to 40, and applyMask reads 40 as index
            // 4, FULL. With the two-mode list, a mask not offered, such as AREA_CODE, lands on the
            // last step and becomes FULL.
            seekBar.setProgress(maskModes.length * 10);
        }
        // Applied directly, because the listener was cleared above and would not report this
        // progress.
        applyMask(seekBar.getProgress());
        ((TextView)view.findViewById(R.id.arbitrary_mask)).setText(rule.number.format(TelephoneNumber.Mask.ARBITRARY));

        switchAllowAll.setOnCheckedChangeListener((compoundButton, b) -> onAllowAllChanged(switchAllowAll, switchNoCall, switchNoMessages,compoundButton, b));
        switchNoCall.setOnCheckedChangeListener((compoundButton, b) -> onNoCallChanged(switchNoCall, switchAllowAll, compoundButton, b));
        switchNoMessages.setOnCheckedChangeListener((compoundButton, b) -> onNoMessagesChanged(switchNoMessages, switchAllowAll, compoundButton, b));
        view.findViewById(R.id.blocking_block).setOnClickListener(callView -> openBlockingMenu(view,callView));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last step applied, so moves within one step do not reapply the same mask.
            int lastProgress = -1;

            // snaps the bar to the nearest step of 10
            private int roundProgress(int progress) {
                return Math.round(progress / 10.0f) * 10;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // For example, a drag to 24 rounds to 20 and applies index 2, while 25 rounds to
                // 30.
                int progress = roundProgress(progressValue);
                if (lastProgress != progress) {
                    lastProgress = progress;
                    applyMask(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null) {
                    return;
                }
                int progress = roundProgress(seekBar.getProgress());
                // On release the thumb snaps onto the step; the rounded value it reports equals
                // lastProgress, so the mask is not applied twice.
                seekBar.setProgress(progress);
            }
        });
        // With disconnect unavailable, the stored action is replaced by DEFAULT when the app is
        // not the default dialer, or when it is but the custom call screen is off and the current
        // choice is PICKUP_HANGUP. Otherwise the screen adopts the rule's stored action. Either
        // way, the label shows callAction.
        if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() &&
                (!AppContext.isDefaultDialer() || !Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean()) &&
                (!AppContext.isDefaultDialer() && (!AppContext.isSpamAppEnabled() || !AppContext.isDefaultDialer()) ||
                callAction == Constants.BlockMode.PICKUP_HANGUP)) {
            rule.action = Constants.BlockMode.DEFAULT;
        } else {
            callAction = rule.action;
        }
        ((TextView)getView().findViewById(R.id.how_to_block_text)).setText(callAction.getDescriptionRes());
    }

    /**
     * Maps a bar step to a mask. Progress 0 or below is index 0, otherwise progress/10, wrapped by
     * the number of modes; for example, 30 with five modes is index 3, PARTIAL. ARBITRARY shows
     * the help text and the mask field; other masks show rule.label(), read after the new mask is
     * set, and hide the field and the keyboard.
     */
    public final void applyMask(int progress) {
        int maskIndex = progress <= 0 ? 0 : progress / 10;
        rule.maskType = maskModes[maskIndex % maskModes.length];
        ((TextView)getView().findViewById(R.id.mask_name)).setText(rule.maskType.label());
        TextView numberLabel = (TextView)getView().findViewById(R.id.blocking_number_under_mask);
        EditText arbitraryMask = (EditText)getView().findViewById(R.id.arbitrary_mask);
        if (rule.maskType == TelephoneNumber.Mask.ARBITRARY) {
            numberLabel.setText(R.string.block_arbitrary_help);
            numberLabel.setGravity(Gravity.CENTER);
            getView().findViewById(R.id.arbitrary_mask).setVisibility(View.VISIBLE);
        } else {
            numberLabel.setText(rule.label());
            numberLabel.setGravity(Gravity.LEFT);
            DialogUtils.hideKeyboard(activity, getView());
            arbitraryMask.setVisibility(View.GONE);
        }
    }

    /**
     * Copies callAction into rule and shows the description of the rule's action; each menu path
     * that commits a choice ends here.
     */
    public final void updateModeText() {
        if (rule != null) {
            rule.action = callAction;
        }
        View rootView = getView();
        if (rootView != null) {
            ((TextView)rootView.findViewById(R.id.how_to_block_text)).setText(rule.action.getDescriptionRes());
        }
        LogHelper.logDebug(this, "MODE to " + callAction);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // The title is left empty here; updateHeader sets it once a record is loaded.
        getNavBar().showTitleWithBack("", view -> goBack(view));
    }

    /**
     * Shows the parts of the screen that fit the rule's list type. An allowed rule hides the
     * blocking options and the action row. A blocked rule shows them and disables Allow All until
     * both block switches are off. An unlisted rule hides the mask controls. A rule that is
     * unsaved and has no number hides the switches. This method also decides the message-blocking
     * row and the governing-rules summary.
     */
    public final void updateVisibility() {
        View view = getView();
        if (view == null || rule == null) {
            return;
        }
        if (rule.listType == Constants.PermissionType.BLACK_LIST || rule.listType == Constants.PermissionType.WHITE_LIST) {
            view.findViewById(R.id.blocked_mask).setVisibility(rule.listType == Constants.PermissionType.BLACK_LIST ? View.VISIBLE:View.GONE);
            view.findViewById(R.id.mask_block).setVisibility(View.VISIBLE);
            if (rule.listType == Constants.PermissionType.WHITE_LIST) {
                ((TextView)view.findViewById(R.id.text_similar_numbers)).setText(R.string.allow_similar_numbers);
                view.findViewById(R.id.blocking_options).setVisibility(View.GONE);
                view.findViewById(R.id.blocking_block).setVisibility(View.GONE);
                view.findViewById(R.id.switchAllowAll).setEnabled(true);
            } else {
                ((TextView)view.findViewById(R.id.text_similar_numbers)).setText(R.string.block_similar_numbers);
                view.findViewById(R.id.blocking_options).setVisibility(View.VISIBLE);
                view.findViewById(R.id.blocking_block).setVisibility(View.VISIBLE);
                view.findViewById(R.id.switchAllowAll).setEnabled(false);
            }
        }  else {
            // An unlisted number still shows the blocked-mask marker when reload found a non-FULL
            // blocked filter for it.
            view.findViewById(R.id.blocked_mask).setVisibility(isBlackList != null && isBlackList ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.mask_block).setVisibility(View.GONE);
            view.findViewById(R.id.blocking_block).setVisibility(View.GONE);
            view.findViewById(R.id.blocking_options).setVisibility(View.VISIBLE);
            view.findViewById(R.id.switchAllowAll).setEnabled(true);
        }
        if (rule.id < 1 && (rule.number == null || TextUtils.isEmpty(rule.number.toString()))) {
            view.findViewById(R.id.switchAllowAll).setVisibility(View.GONE);
            view.findViewById(R.id.blocking_options).setVisibility(View.GONE);
        }
        DialogUtils.hideKeyboard(activity, view);
        View messageBlockLayout = view.findViewById(R.id.message_blocking);
        if (messageBlockLayout != null) {
            String messageAppPackage = Preferences.Option.INTERNAL_DEFAULT_MESSAGE_APP.getString();
            // The message-blocking row shows when no default message app is recorded, or when the
            // recorded one can't be found, isn't installed or is disabled.
            if (!messageAppPackage.isEmpty()) {
                MessageAppInfo info = MessageAppInfo.find(messageAppPackage);
                messageBlockLayout.setVisibility(info == null || !info.isInstalled() || info.isDisabled() ? View.VISIBLE : View.GONE);
            } else {
                messageBlockLayout.setVisibility(View.VISIBLE);
            }
        }
        // The governing-rules summary appears only for a FULL mask, and only when the summary for
        // phone is not empty.
        String ruleText = (rule.maskType == TelephoneNumber.Mask.FULL) ? DialogUtils.summaryOf(phone, true) : null;
        TextView governingRulesView = (TextView)view.findViewById(R.id.governing_rules);
        governingRulesView.setVisibility(!TextUtils.isEmpty(ruleText) ? View.VISIBLE : View.GONE);
        governingRulesView.setText(TextUtils.isEmpty(ruleText) ? "" : Html.fromHtml(ruleText));
    }

    /**
     * Maps the menu item to callAction, with unknown ids treated as voicemail. The choice is
     * committed at once when disconnect is available, when the app is the default dialer with the
     * custom call screen on, or when the spam app is on and the app is the default dialer, for any
     * action but PICKUP_HANGUP. Otherwise a warning or prompt opens and is kept in dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bydefault:
                callAction = Constants.BlockMode.DEFAULT;
                break;
            case R.id.sendToVoicemail:
            default:
                callAction = Constants.BlockMode.VOICE_MAIL;
                break;
            case R.id.ignore:
                callAction = Constants.BlockMode.IGNORE;
                break;
            case R.id.drop:
                callAction = Constants.BlockMode.PICKUP_HANGUP;
                break;
        }
        if (Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() ||
            AppContext.isDefaultDialer() && Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean() ||
            AppContext.isSpamAppEnabled() && AppContext.isDefaultDialer() && callAction != Constants.BlockMode.PICKUP_HANGUP) {
            updateModeText();
            return true;
        }
        // Voicemail while the spam app is on but the app is not the default dialer: the choice is
        // committed, and cancelling the dialog puts it back to DEFAULT.
        if (AppContext.isSpamAppEnabled() && !AppContext.isDefaultDialer() && !AppContext.isDefaultDialer() && callAction == Constants.BlockMode.VOICE_MAIL) {
            dialog = DialogUtils.showCancelDialog(activity, dialogInterface ->  cancelDialogToDefault(dialogInterface));
            updateModeText();
        } else if (!AppContext.isDefaultDialer() && callAction != Constants.BlockMode.IGNORE && callAction != Constants.BlockMode.DEFAULT) {
            dialog = DialogUtils.showBlockModeWarning(activity, callAction, dialogInterface ->  onActionDialogCancel(dialogInterface));
            updateModeText();
        } else if (AppContext.isDefaultDialer() && callAction == Constants.BlockMode.PICKUP_HANGUP && !Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean()) {
            dialog = DialogUtils.createBuilder(activity)
                    .setMessage(R.string.custom_call_screen_text)
                    .setPositiveButton(R.string.make_default_dialer_warn_positive_button, (dialog, which) ->  onDefaultDialerConfirm(dialog, which))
                    .setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.cancel())
                    .setCancelable(true)
                    .create();
            dialog.show();
        } else {
            updateModeText();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        activity.getMenuInflater().inflate(R.menu.contact_filter_context_menu, menu);
        Collection<Constants.BlockMode> list = CallActions.getSupported();
        if (!list.contains(Constants.BlockMode.PICKUP_HANGUP)) {
            menu.findItem(R.id.drop).setVisible(false);
        }
        if (!list.contains(Constants.BlockMode.IGNORE)) {
            menu.findItem(R.id.ignore).setVisible(false);
        }
        if (!list.contains(Constants.BlockMode.VOICE_MAIL)) {
            menu.findItem(R.id.sendToVoicemail).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.contact_tn, container, false);
        BaseBundle args = restoreState(savedInstanceState);
        if (args != null) {
            contactRecord = null;
            rule = null;
            callLog = null;
            mode = ContactTNFragment.Mode.values()[args.getInt(extraType)];
            recordId = args.getLong(extraId);
            phoneNumber = args.getString(extraPhoneNumber);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        saveChanges();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
        updateVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null && mode != null &&
                (rule != null || callLog != null || contactRecord != null)) {
            outState.putInt(extraType, mode.ordinal());
            long id = -1;
            switch (mode) {
                case RULE:
                    id = rule.id;
                    break;
                case CALL_LOG:
                    id = callLog.id;
                    break;
                case CONTACT:
                    id = contactRecord.id;
                    outState.putString(extraPhoneNumber, rule.number.toString());
                    break;
            }
            outState.putLong(extraId, id);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        if (!changesSaved) {
            saveChanges();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((EditText) getView().findViewById(R.id.arbitrary_mask)).setFilters(
                new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                    // The filter rebuilds the text as it would be after the edit. It drops the
                    // inserted text (returning "") unless the whole result is an optional +
                    // followed by digits, * and ?; null keeps the edit. For example, typing "a"
                    // into "+12", or "+" after "12", is dropped.
                    StringBuilder builder = new StringBuilder();
                    builder.append(dest.subSequence(0, dstart));
                    builder.append(source.subSequence(start, end));
                    builder.append(dest.subSequence(dend, dest.length()));
                    String result = builder.toString();
                    String regex = "^\\+?[\\d\\*\\?]+$";
                    if (!result.matches(regex)) {
                        return "";
                    }
                    return null;
                }});
        registerForContextMenu(getView().findViewById(R.id.blocking_block));
        View messageBlocking = view.findViewById(R.id.message_blocking);
        if (messageBlocking != null) {
            messageBlocking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)activity).showFragment(this, MessagesFragment.class, null, true, true);
                }
            });
        }

        reload();
    }

    @Override
    public boolean handleBackPressed() {
        // Back is allowed only when saveChanges succeeds or has nothing to save; false keeps the
        // user here to correct the mask.
        return saveChanges();
    }
}
