/*
 * Shows and edits the blocking rule for one phone number, reached from a rule, a call-log entry or
 * a contact. onCreateView reads the type, id and phone number from the arguments. bindViews loads
 * the matching record, finds or creates the rule in rule, and copies it into originalRule; it then
 * wires switches, a mask seek bar and a block-mode context menu that change rule in place.
 * saveChanges checks the edited rule, writes it only when its values differ from that copy, and
 * requests a server sync; back navigation, onPause and onStop call it. refreshOptions recomputes
 * section visibility after each change, and setupNavBar sets the title, call button and
 * contact-star toggle.
 */
package com.zentatix.android.everycallcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.CallActions;
import unnamed.ContactInfo;
import unnamed.CallLogEntry;
import unnamed.ContactLookup;
import unnamed.Contact;
import unnamed.BlacklistEntry2;
import unnamed.Logger;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BrowserUtils;
import unnamed.DialogUtils;

public class ContactTNFragment extends BaseFragment {
    /**
     * Which kind of record EXTRA_ID_KEY points at. The ordinal is stored in the bundle, so
     * reordering the constants changes how saved state is read back.
     */
    public static enum Type {RULE, CONTACT, CALL_LOG};

    public static final String EXTRA_TYPE_KEY = ContactTNFragment.class.getName() + ".EXTRA_TYPE";
    public static final String EXTRA_ID_KEY = ContactTNFragment.class.getName() + ".EXTRA_ID";
    /** Required if CONTACT passed as EXTRA_TYPE_KEY */
    public static final String EXTRA_PHONE_NUMBER_KEY = ContactTNFragment.class.getName() + ".EXTRA_PHONE_NUMBER";
    /**
     * The rule being edited; the switches, seek bar, edit dialog and context menu all write into
     * it, and saveChanges persists it.
     */
    private BlacklistEntry2 rule = null;
    /**
     * Copy of rule taken at the end of bindViews; saveChanges compares getValues() of both to skip
     * unchanged saves, and the limit handlers rebuild rule from it.
     */
    private BlacklistEntry2 originalRule;
    private CallLogEntry callLog = null;
    private ContactLookup contact = null;
    private Type type;
    private long itemId;
    private String phoneNumber;
    /**
     * Mask choices for the seek bar, indexed by progress / 10. bindViews assigns it only while it
     * is still null, except for invalid or short numbers, which always get the two-entry list.
     */
    private TelephoneNumber.Mask[] masks;
    private TelephoneNumber number = null;
    /**
     * Contact link prepared by setupNavBar for the star toggle; saveChanges inserts it when linkId
     * is null and updates it otherwise.
     */
    private Contact contactLink;
    /**
     * Set by saveChanges once it passes its null check, so onStop skips a second save after
     * onPause or back has already saved.
     */
    private boolean saved = false;
    private Constants.BlockMode blockMode = Constants.BlockMode.DEFAULT;

    /**
     * True when Preferences.canAddTo refuses the list and the rule is not already on it; a switch
     * that would add to that list is then reverted and the limit dialog shown.
     */
    private boolean whiteListAllowed = false;
    private boolean blackListAllowed = false;
    /**
     * Whether a non-FULL rule that matches this number blocks it; null until bindViews finds one,
     * then forced to false when none matched.
     */
    private Boolean blockedMask = null;

    /**
     * Maps a seek-bar progress to a mask index by dividing by 10, e.g. progress 20 with the
     * five-entry list gives index 2, AREA_CODE. The modulo keeps the index inside masks, and
     * negative progress counts as 0.
     */
    private void updateMask(int progress) {
        if (progress > 0)
            progress = progress / 10;
        else
            progress = 0;
        progress = progress % masks.length;
        rule.mask = masks[progress];
        ((TextView) getView().findViewById(R.id.mask_name)).setText(rule.mask.getLabel());
        TextView blocked_number = ((TextView) getView().findViewById(R.id.blocking_number_under_mask));
        EditText mask = ((EditText) getView().findViewById(R.id.arbitrary_mask));
        // The arbitrary mask shows help text and the free-form mask field; every other mask shows
        // the masked number and hides the field and keyboard.
        if (rule.mask == TelephoneNumber.Mask.ARBITRARY) {
            blocked_number.setText(R.string.block_arbitrary_help);
            blocked_number.setGravity(Gravity.CENTER);
            getView().findViewById(R.id.arbitrary_mask).setVisibility(View.VISIBLE);
        } else {
            blocked_number.setText(rule.getMaskedNumber());
            blocked_number.setGravity(Gravity.LEFT);
            DialogUtils.hideKeyboard(activity, getView());
            mask.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a dialog for editing the rule's name and number. On OK it validates the number,
     * reparses it, saves the rule and rebinds the screen.
     */
    private void showEditDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.rule_edit, null);

        final TextView errorMessage = (TextView) dialogView.findViewById(R.id.dialog_error_msg);
        errorMessage.setVisibility(TextView.GONE);

        final EditText nameField = (EditText) dialogView.findViewById(R.id.name_field);
        nameField.setHint(R.string.msg_name);
        // A name equal to the raw number is shown as empty, so the user types a real name rather
        // than editing the number text.
        final String mName = ((rule.name == null || rule.name.equals(rule.number.getOriginal())) ? "" : rule.name);
        nameField.setText(mName);
        nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameField.setSelection((rule.name == null || rule.name.equals(rule.number.getOriginal())) ? 0 : rule.name.length());

        final EditText phoneField = (EditText) dialogView.findViewById(R.id.phone_field);
        phoneField.setHint(R.string.msg_phone_number);
        final String mPhone = rule.number.getOriginal();
        phoneField.setText(mPhone);
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneField.setSelection(rule.number == null ? 0 : rule.number.getOriginal().length());

        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(activity);
        builder.setTitle(R.string.dlg_title_rule_edit);
        builder.setNeutralButton(R.string.ok_btn, null);

        // The OK listener is attached through getButton after show(), which lets an empty number
        // keep the dialog open with an error instead of the default dismiss on click.
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String userInputTN = phoneField.getText().toString();
                boolean hasArbitraryMask = false;
                TelephoneNumber userInputNumber = AppContext.phoneNumbers.parse(userInputTN);
                try {
                    // Rejects input that is blank or has no digits at all, e.g. "+" or "--"; the
                    // dialog stays open and the error text is shown.
                    if (TextUtils.isEmpty(userInputTN.trim()) || userInputTN.replaceAll( "\\D", "" ).length() == 0) {
                        if (errorMessage != null) {
                            errorMessage.setText(getResources().getString(R.string.error_empty_number));
                            errorMessage.setVisibility(TextView.VISIBLE);
                        }
                        return;
                    }

                    // An empty name field clears the name rather than storing an empty string.
                    rule.name = (nameField.getText().toString().equals(""))? null : nameField.getText().toString();

                    // A changed number resets the mask to FULL, because a partial mask chosen for
                    // the old number would not fit the new one.
                    if (!rule.number.getOriginal().equals(userInputTN)) {
                        if (!rule.mask.equals(TelephoneNumber.Mask.FULL))
                            rule.mask = TelephoneNumber.Mask.FULL;
                    }

                    // When parseArbitrary yields a number, the input is taken as an arbitrary
                    // pattern: the rule switches to ARBITRARY and the typed text becomes its mask.
                    TelephoneNumber telNumber = AppContext.phoneNumbers.parseArbitrary(userInputTN);
                    if (telNumber != null) {
                        hasArbitraryMask = true;
                        userInputNumber = telNumber;
                    }
                    rule.number = userInputNumber;
                    // For an AREA_CODE rule with a plain number, the area code is reparsed from
                    // the input and applied so the rule keeps matching by area code.
                    if (!hasArbitraryMask && rule.mask != null && rule.mask == TelephoneNumber.Mask.AREA_CODE) {
                        TelephoneNumber tn = AppContext.phoneNumbers.parseAreaCode(userInputTN);
                        rule.applyAreaCode(tn);
                    }
                    if (hasArbitraryMask) {
                        rule.mask = TelephoneNumber.Mask.ARBITRARY;
                        rule.number.setMask(userInputTN);
                    }
                    rule.save();
                    bindViews();
                    onNavBarCreated(getNavBar());
                } catch (Throwable t) {
                    Logger.info(this, "Operation may not be completed", t);
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Recomputes which sections are visible from rule.permission: unspecified shows the blocking
     * options only, BLACK_LIST shows mask and block-mode sections, WHITE_LIST shows the mask
     * section with the allow wording. Returns early when the view is gone.
     */
    private void refreshOptions() {
        final View view = getView();
        if (view == null) return;

        if (rule.permission != Constants.PermissionType.BLACK_LIST && rule.permission != Constants.PermissionType.WHITE_LIST) {
            // For an unspecified rule, the blocked-mask hint appears only when bindViews found a
            // non-FULL rule that blocks this number.
            view.findViewById(R.id.blocked_mask).setVisibility(blockedMask != null && blockedMask ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.mask_block).setVisibility(View.GONE);
            view.findViewById(R.id.blocking_block).setVisibility(View.GONE);
            view.findViewById(R.id.blocking_options).setVisibility(View.VISIBLE);
            view.findViewById(R.id.switchAllowAll).setEnabled(true);
        } else {
            view.findViewById(R.id.blocked_mask).setVisibility(rule.permission == Constants.PermissionType.BLACK_LIST ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.mask_block).setVisibility(View.VISIBLE);
            if (rule.permission != Constants.PermissionType.WHITE_LIST) {
                ((TextView) view.findViewById(R.id.text_similar_numbers)).setText(R.string.block_similar_numbers);
                view.findViewById(R.id.blocking_options).setVisibility(View.VISIBLE);
                view.findViewById(R.id.blocking_block).setVisibility(View.VISIBLE);
                // The allow-all switch is disabled while the rule blocks, so the user must clear
                // the block switches first.
                view.findViewById(R.id.switchAllowAll).setEnabled(false);
            } else {
                ((TextView) view.findViewById(R.id.text_similar_numbers)).setText(R.string.allow_similar_numbers);
                view.findViewById(R.id.blocking_options).setVisibility(View.GONE);
                view.findViewById(R.id.blocking_block).setVisibility(View.GONE);
                view.findViewById(R.id.switchAllowAll).setEnabled(true);
            }
        }

        // An unsaved rule with no number hides both permission switches, since there is nothing to
        // apply them to.
        if (rule.id < 1 && (rule.number == null || TextUtils.isEmpty(rule.number.toString()))) {
            view.findViewById(R.id.switchAllowAll).setVisibility(View.GONE);
            view.findViewById(R.id.blocking_options).setVisibility(View.GONE);
        }

        DialogUtils.hideKeyboard(activity, view);

        View messageBlockingSection = view.findViewById(R.id.message_blocking);
        if (messageBlockingSection != null) {
            if (AppContext.isMessageBlockingAvailable() && !AppContext.isMessageBlockingRestricted()) {
                if (rule != null) {
                    // The message section appears only for a blocking rule that covers SMS or MMS;
                    // retainAll leaves the intersection, e.g. contentTypes {CALL, SMS} gives
                    // {SMS}, size 1, visible.
                    EnumSet<Constants.ContentType> filters = EnumSet.of(Constants.ContentType.SMS, Constants.ContentType.MMS);
                    filters.retainAll(rule.contentTypes);
                    messageBlockingSection.setVisibility(rule.permission == Constants.PermissionType.BLACK_LIST && filters.size() > 0 ? View.VISIBLE : View.GONE);
                }
            } else {
                messageBlockingSection.setVisibility(View.GONE);
            }
        }

        String governingRules = null;
        // Governing rules are looked up only for a FULL mask; other masks leave the string null,
        // which hides the text view.
        if (rule.mask == TelephoneNumber.Mask.FULL)
            governingRules = DialogUtils.getGoverningRules(number, true, rule);
        TextView governingRulesText = (TextView) view.findViewById(R.id.governing_rules);
        governingRulesText.setVisibility(TextUtils.isEmpty(governingRules) ? View.GONE : View.VISIBLE);
        governingRulesText.setText(TextUtils.isEmpty(governingRules) ? "" : Html.fromHtml(governingRules));
    }

    /**
     * Picks the title per type: rule name, else masked number for RULE; call-log name for
     * CALL_LOG; contact name for CONTACT. RULE and CALL_LOG also get a call button when the rule
     * has a non-empty number.
     */
    private void setupNavBar() {
        final CCANavBar navBarManager = getNavBar();
        String name = "";
        switch (type) {
            case RULE:
                if (!TextUtils.isEmpty(rule.name))
                    name = rule.name;
                else if (rule.number != null)
                    name = rule.getMaskedNumber();
                if (rule.number != null && !TextUtils.isEmpty(rule.number.toString()))
                    navBarManager.setCustomButton(getText(R.string.call_btn).toString());
                break;
            case CALL_LOG:
                name = callLog.name;
                if (rule.number != null && !TextUtils.isEmpty(rule.number.toString()))
                    navBarManager.setCustomButton(getText(R.string.call_btn).toString());
                break;
            case CONTACT:
                name = contact.name;
                break;
        }
        ((TextView) getView().findViewById(R.id.contact_phone)).setText(name);
        if (type == Type.RULE)
            getView().findViewById(R.id.contact_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog();
                }
            });

        navBarManager.setTitle(name).update();
        // For a contact, finds the contact detail whose number string equals the rule's number,
        // then looks for an existing link: a link for that detail means the star is on, otherwise
        // an unlinked row for the contact is reused with the star off.
        if (contact != null) {
            Cursor c;
            boolean contactStar = false;

            Contact contactStarred = new Contact();
            String searchNumber = rule.number.toString();
            ContactInfo.ContactDetail associatedContactDetail = null;
            for (ContactInfo.ContactDetail contactDetail : contact.getContactInfo().details) {
                if (contactDetail.getNumber().toString().equals(searchNumber)) {
                    associatedContactDetail = contactDetail;
                    break;
                }
            }
            if (rule.number != null && associatedContactDetail != null)
                c = new Contact().queryByDetail(contact.id, associatedContactDetail.id);
            else
                c = null;
            if (c != null && c.moveToFirst()) {
                contactStar = true;
                contactStarred.load(c);
            }
            if (c != null)
                c.close();

            // An id of 0 or less means no link was loaded for the detail, so a fallback row for
            // the whole contact is tried.
            if (contactStarred.id <= 0) {
                if (rule.number != null && associatedContactDetail != null)
                    c = new Contact().queryByContact(contact.id);
                else
                    c = null;
                if (c != null && c.moveToFirst()) {
                    Contact contactCandidate = new Contact().load(c);
                    // The candidate is taken only when its linkId is 0 or less; otherwise
                    // contactLink stays the fresh empty Contact.
                    if (contactCandidate.linkId <= 0)
                        contactStarred = contactCandidate;
                    contactStar = false;
                }
                if (c != null)
                    c.close();
            }
            contactLink = contactStarred;

            final ContactInfo.ContactDetail finalAssociatedContactDetail = associatedContactDetail;
            navBarManager.setTogglers(EnumSet.of(CCANavBar.NavBarToggler.TGL_PHONE_STAR))
                    .setToggle(CCANavBar.NavBarToggler.TGL_PHONE_STAR, contactStar)
                    .setListener(new CCANavBar.Listener() {
                        @Override
                        public void onCustomToggle(Object tag, boolean checked) {
                        }

                        @Override
                        public void onButtonClick(CCANavBar.NavBarBtn tag) {
                            if (tag == CCANavBar.NavBarBtn.BTN_BACK)
                                return;
                        }

                        @Override
                        public void onBackButton(CCANavBar.NavBarBtn tag) {
                            // Stays on the screen when saveChanges rejects the rule, e.g. for a
                            // mask that does not match the number.
                            if (!saveChanges())
                                return;
                            getFragmentManager().popBackStack();
                        }

                        @Override
                        public void onToggle(CCANavBar.NavBarToggler tag, boolean checked) {
                            // Without the contacts permission or a matching contact detail the
                            // toggle is flipped back, so the star always reflects what can be
                            // stored.
                            if (Permission.GROUP_CONTACTS.isMissing(activity) || finalAssociatedContactDetail == null) {
                                navBarManager.setToggle(CCANavBar.NavBarToggler.TGL_PHONE_STAR, !checked);
                                return;
                            }
                            // Checking fills contactLink in memory for saveChanges to insert or
                            // update; unchecking deletes the link at once.
                            if (checked) {
                                contactLink.setDetail(finalAssociatedContactDetail);
                                contactLink.setContact(contact);
                            } else
                                contactLink.delete();
                        }
                    });
        }
    }

    @Override
    public void onButtonClick(final CCANavBar.NavBarBtn tag) {
        super.onButtonClick(tag);
        if (tag != CCANavBar.NavBarBtn.BTN_CUSTOM)
            return;
        Activity activity;
        TelephoneNumber number;
        switch (type) {
            case RULE:
                activity = this.activity;
                number = rule.number;
                break;
            case CALL_LOG:
                activity = this.activity;
                number = callLog.number;
                break;
            default:
                return;
        }
        BrowserUtils.call(activity, number.toString());
    }

    @Override
    public void onNavBarCreated(CCANavBar navBarManager) {
    }

    /**
     * Persists the contact link first, then validates and saves the rule. Returns false, keeping
     * the user on the screen, when an arbitrary mask does not match the number or the masked
     * number already belongs to another rule; returns true when nothing needs saving.
     */
    protected boolean saveChanges() {
        if (contactLink != null) {
            if (contactLink.linkId == null)
                contactLink.insert();
            else
                contactLink.update();
        }
        // No rule or no copy means bindViews did not finish, so there is nothing to compare and
        // the caller may leave.
        if (rule == null || originalRule == null) {
            Logger.error(this, "onSaveChanges rule is null");
            return true;
        }
        saved = true;
        // Uniqueness and mask checks apply only to rules that block or allow; an unspecified rule
        // goes straight to the change comparison.
        if (rule.permission != Constants.PermissionType.UNSPECIFIED) {

            if (rule.mask == TelephoneNumber.Mask.ARBITRARY) {
                View rootView = getView();
                if (rootView == null)
                    return true;
                EditText maskView = ((EditText) rootView.findViewById(R.id.arbitrary_mask));
                String mask = maskView.getText().toString();
                // A mask made only of wildcards, or empty, is accepted without saving anything,
                // since it would match every number.
                if (TextUtils.isEmpty(mask.replace("*", "").replace("?", "")))
                    return true;
                String regexPrefix;
                // Without an explicit plus, a leading plus in the number is optional: mask "12*3?"
                // becomes "^\+?12.*3.?$", while "+44*" becomes "^\+44.*$".
                if (!mask.contains("+"))
                    regexPrefix = "^\\+?";
                else
                    regexPrefix = "^";
                int regexMode = 10;

                final String pattern = regexPrefix + mask.replace("*", ".*").replace("+", "\\+").replace("?", ".?") + "$";

                final Pattern regex = Pattern.compile(pattern, regexMode);
                final Matcher matcher = regex.matcher(rule.number.toString());
                // The number must fit its own mask, so a rule never stores a mask that would skip
                // the number it was created from.
                if (!matcher.find()) {
                    Toast.makeText(activity, getString(R.string.wrong_mask_error, rule.number.format(TelephoneNumber.Mask.ARBITRARY)), Toast.LENGTH_LONG).show();
                    Logger.debug(this, "not found " + mask + "   " + rule.number.toString());
                    return false;
                } else {
                    Logger.verbose(this, "found " + mask + "   " + rule.number.toString());
                    rule.number.setMask(mask);
                }

                BlacklistEntry2 maskMatch = new BlacklistEntry2();
                maskMatch.loadByAddress(mask);
                // A rule already stored under this mask address is deleted and this rule saved in
                // its place, which keeps the address column unique; when the ids match, checking
                // continues.
                if (maskMatch.id > 0 && !originalRule.getValues().equals(rule.getValues())) {
                    Logger.debug(this, "rule already exist. preventing 'column address is not unique (code 19)'");
                    if (rule.id != maskMatch.id) {
                        if (maskMatch.delete())
                            rule.save();
                        return true;
                    }
                }
            }

            BlacklistEntry2 maskMatch = new BlacklistEntry2();
            maskMatch.loadByAddress(rule.getMaskedNumber());
            // A different rule that already holds the same masked address blocks the save, and the
            // toast says whether that rule blocks or allows.
            if (maskMatch.id > 0 && rule.id != maskMatch.id) {
                Toast.makeText(activity, getString(R.string.mask_already_exist_error, rule.getMaskedNumber(), getString(maskMatch.permission == Constants.PermissionType.BLACK_LIST ? R.string.filter_blocked : R.string.filter_allowed)), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // Unchanged values skip the write and the sync.
        if (originalRule.getValues().equals(rule.getValues())) return true;

        boolean rc = rule.save();
        if (rc) ServerSync.requestSync();
        return rc;
    }

    /**
     * Reloads everything for the current type and id and rebuilds the screen. A missing record
     * pops the back stack. Non-rule types look for a FULL rule on the number and otherwise start a
     * new unsaved rule. Listeners are attached last, after the initial switch and seek-bar states
     * are set.
     */
    protected void bindViews() {
        final View view = getView();
        if (view == null) return;
        Uri image = null;
        String title = null;
        // Clearing rule first lets CALL_LOG and CONTACT be told apart from RULE below, which sets
        // it directly.
        rule = null;
        blockedMask = null;
        final FragmentManager fragmentManager = getFragmentManager();
        switch (type) {
            case RULE:
                rule = new BlacklistEntry2().loadById(String.valueOf(itemId));
                if (rule.id < 1) {
                    if (fragmentManager != null)
                        fragmentManager.popBackStack();
                    return;
                }
                title = TextUtils.isEmpty(rule.name)? rule.number.getOriginal() : rule.name;
                number = rule.number;
                break;
            case CALL_LOG:
                callLog = new CallLogEntry().loadById(String.valueOf(itemId));
                if (callLog.id < 1) {
                    if (fragmentManager != null)
                        fragmentManager.popBackStack();
                    return;
                }
                title = callLog.name;
                number = callLog.number;
                break;
            case CONTACT:
                contact = new ContactLookup().loadById(String.valueOf(itemId));
                if (contact.id < 1) {
                    if (fragmentManager != null)
                        fragmentManager.popBackStack();
                    return;
                }
                title = contact.name;
                number = AppContext.phoneNumbers.parse(phoneNumber);
                break;
        }
        // Scans every rule that matches the number: a FULL one becomes the rule being edited, and
        // the first non-FULL one decides blockedMask.
        if (rule == null) {
            rule = new BlacklistEntry2();
            final Cursor filterCursor = rule.queryByNumber(number);
            BlacklistEntry2 filterEntry;
            if (filterCursor != null && filterCursor.moveToFirst()) {
                do {
                    filterEntry = new BlacklistEntry2().load(filterCursor);
                    if (filterEntry.mask == TelephoneNumber.Mask.FULL)
                        rule.load(filterCursor);
                    else if (blockedMask == null)
                        blockedMask = filterEntry.permission == Constants.PermissionType.BLACK_LIST;
                } while (filterCursor.moveToNext());
            }
            if (filterCursor != null)
                filterCursor.close();

            // No FULL rule was found, so the new rule takes this number, and the caller's title as
            // its name when it has none.
            if (rule.number == null) {
                rule.number = number;
                if (TextUtils.isEmpty(rule.name) && title != null)
                    rule.name = title;
            }
        }

        if (blockedMask == null)
            blockedMask = false;

        // Invalid or short numbers have no country or area parts, so only arbitrary and full masks
        // are offered.
        if (number != null && (!number.isValid() || number.isShortNumber()))
            masks = new TelephoneNumber.Mask[] {TelephoneNumber.Mask.ARBITRARY, TelephoneNumber.Mask.FULL};

        if (masks == null)
            masks = new TelephoneNumber.Mask[] {TelephoneNumber.Mask.ARBITRARY, TelephoneNumber.Mask.WHOLE_COUNTRY, TelephoneNumber.Mask.AREA_CODE, TelephoneNumber.Mask.PARTIAL, TelephoneNumber.Mask.FULL};

        if (rule == null)
            rule = new BlacklistEntry2();

        // Snapshot taken after the rule is settled and before any listener can change it;
        // saveChanges and the limit handlers depend on this order.
        originalRule = new BlacklistEntry2(rule);

        // Each flag is true when the list refuses a new entry; a rule already on that list clears
        // it, so editing an existing entry is never blocked.
        blackListAllowed = !Preferences.canAddTo(Constants.PermissionType.BLACK_LIST);
        whiteListAllowed = !Preferences.canAddTo(Constants.PermissionType.WHITE_LIST);

        if (rule.permission == Constants.PermissionType.BLACK_LIST)
            blackListAllowed = false;
        if (rule.permission == Constants.PermissionType.WHITE_LIST)
            whiteListAllowed = false;

        TextView governingRulesText = (TextView) view.findViewById(R.id.governing_rules);
        governingRulesText.setLinksClickable(true);
        governingRulesText.setMovementMethod(LinkMovementMethod.getInstance());

        // Without a number no view below can be bound, so the screen stays partly filled.
        if (rule.number == null) {
            Logger.error(this, "rule is null");
            return;
        }

        setupNavBar();
        refreshOptions();

        ((ImageView) view.findViewById(R.id.contact_mask)).setColorFilter(AppContext.getContext().getResources().getColor(R.color.global_background_color));

        ContactInfo contactInfo[];
        if (contact != null) {
            contactInfo = new ContactInfo[1];
            contactInfo[0] = contact.getContactInfo();
        } else
            contactInfo = ContactInfo.findByNumber(rule.number);
        int phoneType = -1;
        // RULE uses the stored rule's number; other types use the number they were opened with,
        // since the rule found for them may have been loaded from another row.
        final String initialPhoneNumber = (type != Type.RULE ? number : rule.number).toString();
        if (contactInfo != null) {

            // break leaves only the inner loop, so a matching detail in a later contact replaces
            // the type and photo of an earlier one.
            for (final ContactInfo contactInfoEntry : contactInfo) {
                for (final ContactInfo.ContactDetail detail : contactInfoEntry.details) {
                    if (initialPhoneNumber.equals(detail.getNumber().toString())) {
                        phoneType = detail.type;
                        image = contactInfoEntry.photoUri;
                        break;
                    }
                }
            }
        }
        TextView descriptionView = ((TextView) view.findViewById(R.id.phone_type));
        final String t = phoneType == -1 ? "" : " (" + getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneType)) + ")";
        // The secondary line shows the raw number for call-log and contact screens, and the
        // mask-formatted number for rules, but only when a real name differs from the number; the
        // phone type label is appended when known.
        if (type != Type.RULE && rule.name != null && !rule.number.getOriginal().equals(rule.name)) {
            descriptionView.setText(number.getOriginal() + t);
            descriptionView.setVisibility(View.VISIBLE);
        } else if (rule.name != null && !rule.number.getOriginal().equals(rule.name)) {
            descriptionView.setText(rule.number.format(rule.mask) + t);
            descriptionView.setVisibility(View.VISIBLE);
        } else
            descriptionView.setVisibility(View.GONE);

        if (image != null)
            ((ImageView) view.findViewById(R.id.contact_image)).setImageURI(image);
        else
            ((ImageView) view.findViewById(R.id.contact_image)).setImageResource(R.drawable.contact_image_placeholder);

        final CompoundButton allowAll = (CompoundButton) view.findViewById(R.id.switchAllowAll);
        final CompoundButton blockCalls = (CompoundButton) view.findViewById(R.id.switchNoCall);
        final CompoundButton blockSMS = (CompoundButton) view.findViewById(R.id.switchNoMessages);

        // Switch states mirror the permission: BLACK_LIST shows which content types are blocked,
        // WHITE_LIST turns on allow-all only, and unspecified leaves all three off.
        if (rule.permission == Constants.PermissionType.BLACK_LIST) {
            allowAll.setChecked(false);
            blockCalls.setChecked(rule.contentTypes.contains(Constants.ContentType.CALL));
            blockSMS.setChecked(rule.contentTypes.contains(Constants.ContentType.SMS) || rule.contentTypes.contains(Constants.ContentType.MMS));
        } else if (rule.permission == Constants.PermissionType.WHITE_LIST) {
            allowAll.setChecked(true);
            blockCalls.setChecked(false);
            blockSMS.setChecked(false);
        } else {
            allowAll.setChecked(false);
            blockCalls.setChecked(false);
            blockSMS.setChecked(false);
        }

        // Each mask sits 10 progress units apart, so five masks give a maximum of 40. A mask not
        // among the first four is sent past the end; setProgress clamps it to the maximum, which
        // selects the last entry, FULL.
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.mask_bar);
        seekBar.setMax((masks.length -1) * 10);
        if (rule.mask == masks[0])
            seekBar.setProgress(0);
        else if (masks.length > 1 && rule.mask == masks[1])
            seekBar.setProgress(10);
        else if (masks.length > 2 && rule.mask == masks[2])
            seekBar.setProgress(20);
        else if (masks.length > 3 && rule.mask == masks[3])
            seekBar.setProgress(30);
        else
            seekBar.setProgress(masks.length * 10);
        updateMask(seekBar.getProgress());

        final TextView maskText = (TextView) view.findViewById(R.id.arbitrary_mask);
        maskText.setText(rule.number.format(TelephoneNumber.Mask.ARBITRARY));

        // Turning allow-all on makes the rule a white-list entry covering every content type;
        // turning it off leaves it unspecified. Both cases clear the block switches.
        allowAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The white list refuses new entries, so the change is undone, the screen is
                // rebound from the copy and the limit dialog is shown.
                if (allowAll.isChecked() && whiteListAllowed) {
                    allowAll.setChecked(false);
                    rule = new BlacklistEntry2(originalRule);
                    bindViews();
                    DialogUtils.showAllowedLimit((MainActivity) activity, "ALLOWED_LIST_FULL");
                    return;
                }
                rule.contentTypes = EnumSet.allOf(Constants.ContentType.class);
                rule.permission = allowAll.isChecked() ? Constants.PermissionType.WHITE_LIST : Constants.PermissionType.UNSPECIFIED;
                blockCalls.setChecked(false);
                blockSMS.setChecked(false);
                refreshOptions();
            }
        });

        blockCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (blockCalls.isChecked() && blackListAllowed) {
                    blockCalls.setChecked(false);
                    rule = new BlacklistEntry2(originalRule);
                    bindViews();
                    DialogUtils.showBlockedLimit((MainActivity) activity, "BLOCKED_LIST_FULL");
                    return;
                }
                // Moving from allow or unspecified into blocking starts from an empty set, e.g. a
                // white-list rule with all types becomes BLACK_LIST with only CALL.
                if (rule.permission != Constants.PermissionType.BLACK_LIST)
                    rule.contentTypes.removeAll(EnumSet.allOf(Constants.ContentType.class));
                if (blockCalls.isChecked())
                    rule.contentTypes.add(Constants.ContentType.CALL);
                else
                    rule.contentTypes.remove(Constants.ContentType.CALL);
                // Clearing the last blocked type turns the rule back to unspecified.
                rule.permission = rule.contentTypes.isEmpty() ? Constants.PermissionType.UNSPECIFIED : Constants.PermissionType.BLACK_LIST;
                allowAll.setChecked(false);
                refreshOptions();
            }
        });

        // Same steps as the call switch, with SMS and MMS added or removed together as one message
        // type.
        blockSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (blockSMS.isChecked() && blackListAllowed) {
                    blockSMS.setChecked(false);
                    rule = new BlacklistEntry2(originalRule);
                    bindViews();
                    DialogUtils.showBlockedLimit((MainActivity) activity, "BLOCKED_LIST_FULL");
                    return;
                }
                if (rule.permission != Constants.PermissionType.BLACK_LIST)
                    rule.contentTypes.removeAll(EnumSet.allOf(Constants.ContentType.class));
                if (blockSMS.isChecked()) {
                    rule.contentTypes.add(Constants.ContentType.SMS);
                    rule.contentTypes.add(Constants.ContentType.MMS);
                } else {
                    rule.contentTypes.remove(Constants.ContentType.SMS);
                    rule.contentTypes.remove(Constants.ContentType.MMS);
                }
                rule.permission = rule.contentTypes.isEmpty() ? Constants.PermissionType.UNSPECIFIED : Constants.PermissionType.BLACK_LIST;
                allowAll.setChecked(false);
                refreshOptions();
            }
        });

        // Tapping the block-mode row opens the context menu registered for it in onViewCreated.
        view.findViewById(R.id.blocking_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openContextMenu(view.findViewById(R.id.blocking_block));
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last rounded position passed to updateMask, so moving within one 10-unit step does
            // not redo the view updates.
            int prevProgress = -1;

            // Rounds to the nearest multiple of 10, e.g. 14 gives 10 and 15 gives 20, as
            // Math.round rounds halves up.
            private int roundMe(int number) {
                return Math.round((float) number / 10.0f) * 10;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int newProgress = roundMe(progress);
                if (prevProgress != newProgress) {
                    prevProgress = newProgress;
                    updateMask(prevProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // When the drag ends, the thumb snaps to the rounded step, so it always rests on a
            // mask position.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar == null)
                    return;
                int sbProgress = seekBar.getProgress();
                seekBar.setProgress(roundMe(sbProgress));
            }
        });
        // The local blockMode starts from the loaded rule, so the context menu changes it from
        // that value.
        blockMode = rule.blockMode;
        ((TextView) getView().findViewById(R.id.how_to_block_text)).setText(blockMode.getLabel().intValue());
    }

    @Override
    public boolean onBackPressed() {
        return saveChanges();
    }

    /**
     * Maps the chosen menu item to a block mode, with voicemail as the fallback for any other id.
     * Modes other than IGNORE and DEFAULT fall back to DEFAULT with an explanatory dialog when
     * hang-up is restricted, not enabled in preferences and not supported.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bydefault:
                blockMode = Constants.BlockMode.DEFAULT;
                break;
            case R.id.drop:
                blockMode = Constants.BlockMode.PICKUP_HANGUP;
                break;
            case R.id.ignore:
                blockMode = Constants.BlockMode.IGNORE;
                break;
            case R.id.sendToVoicemail:
            default:
                blockMode = Constants.BlockMode.VOICE_MAIL;
                break;
        }
        if (AppContext.isHangupRestricted() && !Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() && !AppContext.isHangupSupported() && (blockMode != Constants.BlockMode.IGNORE && blockMode != Constants.BlockMode.DEFAULT)) {
            blockMode = Constants.BlockMode.DEFAULT;
            DialogUtils.showDisconnectUnavailable(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        // Only rule is changed here; the mode is stored on the next saveChanges.
        rule.blockMode = blockMode;
        ((TextView) getView().findViewById(R.id.how_to_block_text)).setText(rule.blockMode.getLabel().intValue());
        Logger.info(this, "MODE to " + blockMode);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.contact_filter_context_menu, menu);
        EnumSet<Constants.BlockMode> options = CallActions.getSupportedBlockModes();
        if (!options.contains(Constants.BlockMode.PICKUP_HANGUP))
            menu.findItem(R.id.drop).setVisible(false);
        if (!options.contains(Constants.BlockMode.IGNORE))
            menu.findItem(R.id.ignore).setVisible(false);
        if (!options.contains(Constants.BlockMode.VOICE_MAIL))
            menu.findItem(R.id.sendToVoicemail).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);
        final View view = inflater.inflate(R.layout.contact_tn, container, false);
        final Bundle bundle = resolveArguments(savedInstance);
        if (bundle != null) {
            callLog = null;
            contact = null;
            rule = null;
            // The type is stored as an ordinal, matching onSaveInstanceState, and must be a valid
            // index into Type.values().
            type = Type.values()[bundle.getInt(EXTRA_TYPE_KEY)];
            itemId = bundle.getLong(EXTRA_ID_KEY);
            phoneNumber = bundle.getString(EXTRA_PHONE_NUMBER_KEY);
        }
        return view;
    }

    @Override
    public void onPause() {
        this.saveChanges();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebinds from storage on each resume, so changes made elsewhere, such as on the message
        // settings screen, are shown.
        super.onResume();
        bindViews();
        refreshOptions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Without a type or a loaded record there is no id to store, so only the base state is
        // kept.
        if (outState == null || type == null || (rule == null && callLog == null && contact == null)) {
            super.onSaveInstanceState(outState);
            return;
        }
        outState.putInt(EXTRA_TYPE_KEY, type.ordinal());
        long id = -1;
        switch (type) {
            case RULE:
                id = rule.id;
                break;
            case CALL_LOG:
                id = callLog.id;
                break;
            case CONTACT:
                id = contact.id;
                // A contact screen also stores the rule's number, which onCreateView reads back as
                // phoneNumber when the state is restored.
                outState.putString(EXTRA_PHONE_NUMBER_KEY, rule.number.toString());
                break;
        }
        outState.putLong(EXTRA_ID_KEY, id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        if (!saved)
            saveChanges();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText edittext = (EditText) getView().findViewById(R.id.arbitrary_mask);
        edittext.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        // accept only an optional leading '+' followed by digits, '*' or '?'
                        String target =   dest.subSequence(0, dstart).toString()
                                + source.subSequence(start, end)
                                + dest.subSequence(dend, dest.length()).toString();
                        if(target.matches("^\\+?[\\d\\*\\?]+$"))
                            return null;
                        return "";
                    }
                }
        });

        // Registering the row lets activity.openContextMenu in bindViews show the block-mode menu
        // for it.
        registerForContextMenu(getView().findViewById(R.id.blocking_block));

        View messageBlockingSection = view.findViewById(R.id.message_blocking);
        if (messageBlockingSection != null) {
            messageBlockingSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).showFragment(this, MoreSettingsFragment.class, null);
                }
            });
        }

        // First bind after the view and its filters exist; onResume binds again afterwards.
        bindViews();
    }
}
