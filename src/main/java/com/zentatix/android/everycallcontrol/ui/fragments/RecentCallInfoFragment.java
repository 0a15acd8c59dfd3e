/*
 * Shows the details of one phone number, reached from a call log entry, a blocking rule or a
 * contact, and lets the user block or allow it, look it up, call it, message it, report it or
 * delete its call history. onCreateView reads the view mode and id from the saved state or
 * arguments, and every onResume calls refreshContent, which reloads the entry and its matching
 * rules and then fills the views. Clicks and the block context menu lead to blockNumber, which
 * saves a new rule and refreshes the screen. Toggling the unknown or private number preference
 * schedules a restart of the blocking service two seconds later on a single-thread scheduler. When
 * ads are enabled, a native ad is loaded into a container.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import com.seltavio.cca.core.configuration.Constants;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Outline;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.seltavio.cca.core.CCAService;
import unnamed.BaseFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.seltavio.cca.core.processor.PhoneNumberFilter;
import unnamed.AdController;
import unnamed.ContactLookup;
import unnamed.CallLogEntry;
import unnamed.BlacklistEntry2;
import unnamed.LogHelper;
import unnamed.BrowserUtils;
import unnamed.ContactInfo;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.AppContext;
import unnamed.BlockReason;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.DialogUtils;
import com.seltavio.cca.core.observer.NotificationManager;

public class RecentCallInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The ordinal of this enum is stored in bundles under extraType, and onCreateView indexes
     * values() with it, so reordering the constants changes the meaning of saved screens.
     */
    public enum ViewMode {
        CALL_LOG, // shows call details of existing call log entry
        RULE,     // shows blocking rule details
        CONTACT;  // shows contact details
    }

    // options of the block caller context menu
    public enum BlockOption {
        /**
         * labelRes is also used as the menu item id in onCreateContextMenu, and
         * onContextItemSelected switches on these same string resource ids to choose the channels
         * to block.
         */
        BLOCK_CALLS_ONLY(R.string.menu_item_recent_call_info_block_calls),
        BLOCK_MESSAGES_ONLY(R.string.menu_item_recent_call_info_block_messages),
        BLOCK_ALL(R.string.menu_item_recent_call_info_block_all);

        public final int labelRes;

        BlockOption(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    /**
     * releaseAdController pauses this controller or releases it, depending on whether it holds an
     * ad.
     */
    public AdController adController;
    /**
     * Kept so the ad can be destroyed when it is replaced in showNativeAd and when the view is
     * destroyed in onDestroyView.
     */
    public NativeAd nativeAd;
    /**
     * Rule shown for the current number. refreshContent fills it from the matching rows whose mask
     * is FULL, or falls back to a new rule that has only the number and name set. blockNumber
     * replaces it, and the block and allow buttons test its listType to offer removal instead.
     */
    public BlacklistEntry2 blockRule;
    public LinearLayout adContainer;
    /**
     * Pending delayed restart of the blocking service, cancelled and replaced by each new call to
     * scheduleDelayedRestart.
     */
    public ScheduledFuture<?> refreshTask;

    /**
     * Both keys serve as fragment argument keys and as saved-state keys, so onSaveInstanceState
     * writes what onCreateView later reads back.
     */
    public static final String extraType = RecentCallInfoFragment.class.getName() + ".EXTRA_TYPE";
    public static final String extraId = RecentCallInfoFragment.class.getName() + ".EXTRA_ID";

    public TextView nameView;
    public ViewMode mode;
    /**
     * Id read from extraId. In CALL_LOG mode it is passed to CallLogEntry.loadById, and a value of
     * zero makes refreshContent skip all reloading.
     */
    public long contactId = 0;
    public CallLogEntry callLog = null;
    public ContactLookup contact = null;
    public TelephoneNumber phoneNumber = null;
    public String label = null;
    /**
     * refreshContent resets this to null before each reload, so only the first matching row
     * decides it, and it becomes false when no row matched.
     */
    public Boolean blocked = null;   // true if the first matching rule is on the block list

    /**
     * Runs only the delayed service restart. onDestroy shuts it down.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Shows the toolbar's add-to-contact item only when no saved contact (id > 0) is known.
     * setupToolbar hides the item at first, and nothing here hides it again.
     */
    private void updateAddToContactItem() {
        if (contact != null && contact.id > 0) return;
        getToolbar().getMenu().findItem(R.id.add_to_contact_btn).setVisible(true);
    }

    private void onBackClicked(View v) {
        activity.onBackPressed();
    }

    /**
     * Rebuilds the whole screen from the fields. With a nonzero id it first reloads the entry and
     * rules, then sets the header, number, blocked reason, unknown or private setting, contact
     * buttons, photo and rules summary, in that order.
     */
    private void refreshContent() {
        View v = getView();
        // No view exists before onCreateView or after the view is destroyed, so there is nothing
        // to fill.
        if (v == null) return;

        if (contactId > 0) {
            // Cleared so a rule or blocked state from an earlier refresh does not survive a
            // reload.
            blockRule = null;
            blocked = null;
            if (mode == ViewMode.CALL_LOG) {
                // Only CALL_LOG mode loads the entry here. The label, the number and the contact
                // all come from that entry.
                callLog = new CallLogEntry().loadById(String.valueOf(contactId));
                label = callLog.number.getFormatted();
                phoneNumber = callLog.number;
                if (callLog.hasContact()) contact = new ContactLookup().loadById(String.valueOf(callLog.contactId));
            }
            // blockRule was just cleared above, so the matching rules are always looked up again
            // here.
            if (blockRule == null) {
                blockRule = new BlacklistEntry2();
                Cursor c = blockRule.query(phoneNumber);
                if (c != null && c.moveToFirst()) {
                    do {
                        BlacklistEntry2 rule = new BlacklistEntry2().fromCursor(c);
                        // The rule object is filled from rows with a FULL mask only, while blocked
                        // is taken from the first row of any mask.
                        if (rule.maskType == TelephoneNumber.Mask.FULL) blockRule.fromCursor(c);
                        if (blocked == null) blocked = rule.listType == Constants.PermissionType.BLACK_LIST;
                    } while (c.moveToNext());
                }
                // The cursor is closed whether or not it had rows.
                if (c != null) c.close();

                // When no FULL-mask rule matched, the fallback rule still carries the number and
                // label, so removal and context-menu actions have a number to work with.
                if (blockRule.number == null) {
                    blockRule.number = phoneNumber;
                    if (TextUtils.isEmpty(blockRule.name) && label != null)
                        blockRule.name = label;
                }
            }
            if (blocked == null) blocked = false;

            updateAddToContactItem();
        }

        // The rules summary set at the end holds HTML links. LinkMovementMethod is what makes them
        // tappable.
        TextView rulesText = (TextView) v.findViewById(R.id.governing_rules);
        rulesText.setLinksClickable(true);
        rulesText.setMovementMethod(LinkMovementMethod.getInstance());

        if (mode == ViewMode.CALL_LOG) { // call log details
            long now = System.currentTimeMillis();
            // An entry less than a minute old reads "just now". For example, one 30 seconds old
            // gives just_now, and one 5 minutes old gives an abbreviated relative span with minute
            // resolution.
            String label = now - callLog.date < DateUtils.MINUTE_IN_MILLIS ?
                    getString(R.string.just_now) :
                    DateUtils.getRelativeTimeSpanString(callLog.date, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

            // Message entries use the last-message wording, and every other entry uses the
            // last-call wording.
            if (callLog.contentTypes.contains(Constants.ContentType.SMS) ||
                    callLog.contentTypes.contains(Constants.ContentType.MMS)) {
                TextView t = (TextView) v.findViewById(R.id.last_call_info);
                t.setText(getString(R.string.recent_call_info_last_message, label));
            } else {
                TextView t = (TextView) v.findViewById(R.id.last_call_info);
                t.setText(getString(R.string.recent_call_info_last_call, label));
            }
            v.findViewById(R.id.last_call_info).setVisibility(View.VISIBLE);

            // The number type is shown only when the stored number text differs from the formatted
            // phone, and then only for a contact's number or one with a known phone type.
            if (callLog.number != null &&
                    !callLog.number.toString().equals(callLog.number.getFormatted())) {
                TextView number = (TextView) v.findViewById(R.id.number);
                number.setText(callLog.number.getFormatted());
                TextView numberType = (TextView) v.findViewById(R.id.number_type);
                numberType.setText(callLog.isPhoneTypeShown() ? getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(callLog.phoneType)) : "");
            } else {
                TextView number = (TextView) v.findViewById(R.id.number);
                number.setText(callLog.number.getFormatted());
            }

            // The header shows the formatted number. Shrinking it is posted so that it runs after
            // layout, once the view has a width.
            if (callLog.number != null) {
                nameView.setText(callLog.number.getFormatted());
                nameView.post(this::fitNameTextAfterLayout);
            }
            // Hidden for unblocked entries, so the reason text below is set only when the entry
            // was blocked.
            v.findViewById(R.id.blocked_reason).setVisibility(callLog.blocked ? View.VISIBLE : View.GONE);
            if (callLog.blocked) {
                SparseArray<BlockReason> reasons = Preferences.getBlockReasons();
                // A stored reasonId selects a user-defined reason label. Without one, or when the
                // id is not in the array, the title of the filter reason is used.
                BlockReason reason = callLog.reasonId != null ? reasons.get(callLog.reasonId) : null;
                String reasonText = reason != null ? reason.label : getString(callLog.reason.getTitleRes());
                TextView reasonLabel = (TextView) v.findViewById(R.id.reason_type);
                reasonLabel.setText(Html.fromHtml(getString(R.string.call_blocked_with_reason, reasonText)));
            }
        } else {    // rule or contact details
            // In rule mode the number card shows the rule's display name, and in contact mode it
            // shows the formatted number.
            nameView.setText(label);
            v.findViewById(R.id.last_call_info).setVisibility(View.GONE);
            TextView card = (TextView) v.findViewById(R.id.number);
            card.setText(mode == ViewMode.RULE ? blockRule.displayName() : phoneNumber.getFormatted());
            nameView.post(this::fitNameTextOnPost);
        }

        // Copying is offered only for a real number, since unknown and private numbers have no
        // digits to copy.
        if (phoneNumber != null && !phoneNumber.isUnknown() && !phoneNumber.isPrivate()) {
            v.findViewById(R.id.phone_number_item).setOnClickListener(this::copyNumber);
        }
        // Unknown and private numbers cannot be listed one by one, so this branch shows the global
        // toggle for that kind of call and returns early. That skips the contact, photo and rules
        // steps below.
        if (phoneNumber != null && (phoneNumber.isUnknown() || phoneNumber.isPrivate())) {
            v.findViewById(R.id.unknown_or_private_number_setting).setVisibility(View.VISIBLE);
            TextView text = (TextView) v.findViewById(R.id.unknown_or_private_number_setting_msg);
            text.setText(getString(R.string.unknown_private_number_msg, phoneNumber.isUnknown() ?
                    getString(R.string.unknown_number) : getString(R.string.private_number)));
            CompoundButton toggle = (CompoundButton) v.findViewById(R.id.settings_UnknownPrivateCalls);
            toggle.setText(phoneNumber.isUnknown() ? getString(R.string.settings_UnknownCalls) : getString(R.string.settings_PrivateCalls));
            // The toggle reflects the current global preference. onBlockSettingToggled writes it
            // back.
            boolean enabled = (phoneNumber.isUnknown() ? Preferences.Option.BLOCKING_UNKNOWN_CALLS : Preferences.Option.BLOCKING_PRIVATE_CALLS).getBoolean();
            toggle.setChecked(enabled);
            v.findViewById(R.id.settings_UnknownPrivateCalls).setOnClickListener(this::onBlockSettingToggled);
            v.findViewById(R.id.allow_number).setVisibility(View.GONE);
            v.findViewById(R.id.edit_contact_btn).setVisibility(View.GONE);
            v.findViewById(R.id.more_call_blocking_options).setVisibility(View.GONE);
            v.findViewById(R.id.create_new_contact).setVisibility(View.VISIBLE);
            v.findViewById(R.id.report_caller).setVisibility(View.VISIBLE);
            return;
        } else {
            v.findViewById(R.id.unknown_or_private_number_setting).setVisibility(View.GONE);
            v.findViewById(R.id.allow_number).setVisibility(View.VISIBLE);
        }

        // Contacts come from the saved contact, or, when a saved rule (id > 0) exists, from every
        // contact that holds the rule's number. Otherwise no photo or phone type is looked up.
        ContactInfo[] contacts = null;
        if (contact != null && contact.id > 0) {
            contacts = new ContactInfo[]{contact.getDetails()};
        } else if (blockRule != null && blockRule.id > 0) {
            contacts = ContactInfo.findByNumber(blockRule.number);
        }

        Uri photoUri = null;
        if (contacts != null) {
            for (ContactInfo details : contacts) {
                if (details == null || details.phones == null) continue;
                for (ContactInfo.ContactDetail phoneEntry : details.phones) {
                    // Matching compares the plain string forms of the two numbers. The break
                    // leaves only the inner loop, so a match in a later contact replaces photoUri.
                    if (phoneNumber != null &&
                            phoneNumber.toString().equals(phoneEntry.getPhoneNumber().toString())) {
                        // In call log mode the number and type were already set above, so only
                        // rule and contact modes take them from the contact's phone entry.
                        if (mode == ViewMode.RULE || mode == ViewMode.CONTACT) {
                            v.findViewById(R.id.number).setVisibility(View.VISIBLE);
                            TextView number = (TextView) v.findViewById(R.id.number);
                            number.setText(phoneEntry.getPhoneNumber().getFormatted());
                            TextView numberType = (TextView) v.findViewById(R.id.number_type);
                            numberType.setText(getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneEntry.type)));
                        }
                        photoUri = details.photoUri;
                        break;
                    }
                }
            }
        }

        ImageView image = (ImageView) v.findViewById(R.id.contact_image);
        ImageView addContactImage = (ImageView) v.findViewById(R.id.contact_img);
        if (photoUri != null) {
            image.setImageURI(photoUri);
            addContactImage.setImageURI(photoUri);
        } else {
            image.setImageResource(R.drawable.ic_user_calllog_pic);
            addContactImage.setImageResource(R.drawable.ic_user_calllog_pic);
        }
        // Both images are clipped to circles, whether they hold a photo or the default drawable.
        clipToCircle(image);
        clipToCircle(addContactImage);

        // && binds tighter than ||, so this reads (contact blocked) or (a rule row said black
        // list). The blocked picture then replaces the photo in the header image, and a long press
        // on the block button opens the block options menu.
        if (contact != null && contact.isBlocked() || blocked) {
            image.setImageResource(R.drawable.ic_user_calllog_blcoked_pic);
            registerForContextMenu(v.findViewById(R.id.block_caller));
        }

        // A saved contact gets edit and more-options buttons. Any other number gets create-contact
        // and report buttons instead.
        if (contact != null && contact.id > 0) {
            v.findViewById(R.id.edit_contact_btn).setVisibility(View.VISIBLE);
            v.findViewById(R.id.more_call_blocking_options).setVisibility(View.VISIBLE);
            v.findViewById(R.id.create_new_contact).setVisibility(View.GONE);
            v.findViewById(R.id.report_caller).setVisibility(View.GONE);
            v.findViewById(R.id.edit_contact_btn).setOnClickListener(this::onEditContactClicked);
            v.findViewById(R.id.more_call_blocking_options).setOnClickListener(new View.OnClickListener() {   // more call blocking options button (contact's page)
                @Override
                public void onClick(View v) {
                    Bundle params = new Bundle();
                    params.putLong(ContactFragment.extraIdKey, contact.id);
                    ((MainActivity) activity).showFragment(this, ContactFragment.class, params);
                }
            });
        } else {
            v.findViewById(R.id.edit_contact_btn).setVisibility(View.GONE);
            v.findViewById(R.id.more_call_blocking_options).setVisibility(View.GONE);
            v.findViewById(R.id.create_new_contact).setVisibility(View.VISIBLE);
            v.findViewById(R.id.report_caller).setVisibility(View.VISIBLE);
            v.findViewById(R.id.create_new_contact).setOnClickListener(this::onCreateContactClicked);
            v.findViewById(R.id.report_caller).setOnClickListener(this::onReportCallerClicked);
        }

        // The summary is built without the quiet flag, and the view is hidden when the summary is
        // empty.
        String rules = DialogUtils.summaryOf(phoneNumber, false);
        rulesText.setVisibility(TextUtils.isEmpty(rules) ? View.GONE : View.VISIBLE);
        rulesText.setText(TextUtils.isEmpty(rules) ? "" : Html.fromHtml(rules));
    }

    /**
     * Adds one row per entry that callLog.queryEntries returns, with a divider between rows but
     * not after the last one, and closes the cursor at the end.
     */
    public final void addCallHistory(LinearLayout historyContainer) {
        if (callLog == null) return;
        Cursor c = callLog.queryEntries();
        // An empty cursor is still closed before returning, and in that case nothing is added.
        if (c == null || !c.moveToFirst()) {
            if (c != null) c.close();
            return;
        }

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        Calendar today = Calendar.getInstance();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String blockedLabel = getString(R.string.blocked);
        int count = c.getCount();
        for (int i = 0; i < count; i++) {
            CallLogEntry entry = new CallLogEntry().fromCursor(c);

            View v = inflater.inflate(R.layout.recent_call_info_item, historyContainer, false);
            if (v != null) {
                today.setTimeInMillis(entry.date);
                // Only the hour and minute are kept, with the date fields and seconds set to zero.
                // Since the time format prints only the time, an entry at 14:05:37 shows as 14:05,
                // or as 2:05 PM in 12-hour locales.
                today.set(0, 0, 0, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), 0);
                TextView t = (TextView) v.findViewById(R.id.time);
                t.setText(timeFormat.format(today.getTime()));

                TextView type = (TextView) v.findViewById(R.id.call_type);
                // The blocked label takes priority over the call or message type. Queued messages
                // get the -1 label and keep the text the row inflated with.
                if (entry.blocked)
                    type.setText(blockedLabel);
                else if (entry.contentTypes.contains(Constants.ContentType.SMS)) {
                    // A queued message has no label (-1).
                    if (getSmsTypeLabel(entry.type) != -1) type.setText(getSmsTypeLabel(entry.type));
                } else if (entry.contentTypes.contains(Constants.ContentType.MMS)) {
                    if (getMmsTypeLabel(entry.type) != -1) type.setText(getMmsTypeLabel(entry.type));
                } else
                    type.setText(getCallTypeLabel(entry.type));

                // A note takes priority over the filter reason as the second line. Either one
                // makes the type view two lines tall.
                if (entry.note != null) {
                    type.setText(type.getText().toString() + "\n" + entry.note);
                    type.setLines(2);
                } else if (entry.reason != PhoneNumberFilter.Reason.NONE) {
                    type.setText(type.getText().toString() + "\n" + getString(entry.reason.getTitleRes()));
                    type.setLines(2);
                }

                t = (TextView) v.findViewById(R.id.duration);
                // Missed calls always show a duration of zero, whatever the entry stores.
                long duration = entry.type == CallLog.Calls.MISSED_TYPE ? 0 : entry.duration;
                t.setText(DialogUtils.formatDuration(duration));

                historyContainer.addView(v);

                if (i < count - 1) inflater.inflate(R.layout.divider, historyContainer);
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * Creates a fresh rule for phoneNumber on the given list, saves it, reloads the contact and
     * refreshes the screen. It returns false when there is no view or the save fails, but the
     * screen is refreshed in both cases after a failed save.
     */
    public final boolean blockNumber(Constants.PermissionType listType, EnumSet<Constants.ContentType> channels) {
        View v = getView();
        if (v == null) return false;

        blockRule = new BlacklistEntry2();
        blockRule.setNumber(phoneNumber);
        // The default is all three channels. A non-empty channels argument replaces that set,
        // while null or empty keeps it. For example, EnumSet.of(CALL) leaves only CALL.
        blockRule.channels = EnumSet.of(Constants.ContentType.CALL, Constants.ContentType.SMS, Constants.ContentType.MMS);
        blockRule.listType = listType;
        blockRule.number = phoneNumber;
        if (channels != null && !channels.isEmpty()) {
            blockRule.channels.clear();
            blockRule.channels.addAll(channels);
        }
        if (label != null) blockRule.name = label;

        boolean success = true;
        if (!blockRule.save()) {
            LogHelper.logWarning(this, "cant add " + phoneNumber.toString() + " to " + listType);
            success = false;
        }

        // UNSPECIFIED stands for taking the number off the lists, so the rule is dropped here and
        // the block and allow buttons no longer offer removal until refreshContent loads a
        // matching rule again.
        if (listType.equals(Constants.PermissionType.UNSPECIFIED)) blockRule = null;

        // reload contact to account for added rules
        if (contact != null && contact.id > 0) {
            contact = new ContactLookup().loadById(String.valueOf(contact.id));
        }

        refreshContent();

        return success;
    }

    /**
     * Shrinks the text 1sp at a time from 38sp until it fits one line, stopping at 14sp. For
     * example, text measuring 600px at 38sp in a 400px wide view fits at about 25sp, since the
     * measured width scales with the size. 14sp is applied without being measured, and any
     * overflow is ellipsized.
     */
    public final void fitTextSize(TextView t) {
        float minSize = 14;
        float maxSize = 38;
        float textSize = maxSize;

        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // find the "width" available for the text
        int targetWidth = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
        while (textSize > minSize) {
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // stop as soon as the text fits on one line
            if (t.getPaint().measureText(t.getText().toString()) <= targetWidth)
                break;

            // shrink by 1sp and retry
            textSize--;
        }
        // ensure size is not smaller than the minimum, even if the text doesn't fit anymore.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(textSize, minSize));

        // if text still doesn't fit, hide whatever is over the edge with "..."
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Single-line mode matches the measurement above, which tests the text as one line.
        t.setSingleLine(true);
    }

    /**
     * The outline is a circle whose side is the smaller of the view's dimensions, anchored at the
     * top left. A 120×80 view is clipped to an 80×80 circle on its left side.
     */
    public final void clipToCircle(ImageView v) {
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View vw, Outline ol) {
                int size = Math.min(vw.getWidth(), vw.getHeight());
                ol.setOval(0, 0, size, size);
            }
        });
    }

    /**
     * Posted from the rule and contact branch of refreshContent, so the name view has been
     * measured before its text is fitted.
     */
    public final void fitNameTextOnPost() {
        fitTextSize(nameView);
    }

    /**
     * Unknown and private numbers count as invalid, like a missing number. Passing quietly as true
     * suppresses the toast.
     */
    public final boolean hasValidNumber(boolean quietly) {
        if (phoneNumber == null || phoneNumber.isUnknown() || phoneNumber.isPrivate()) {
            if (!quietly) Toast.makeText(activity, R.string.msg_sorry_no_number, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The type is handed to onOptionChosen when the positive button is pressed. A resource id of
     * zero or less leaves out the title or that button. The negative button only dismisses the
     * dialog, and the neutral button opens the contact editor.
     */
    public void showOptionsDialog(
            final int type,
            int positive, int negative, int title, String message,
            Preferences.Option checkbox, int neutral) {

        DialogInterface.OnClickListener handler = (d, id) -> onOptionChosen(type, d, id);

        View dialogView = DialogUtils.inflate(activity, R.layout.recentcalls_log_dialog);
        TextView t = (TextView) dialogView.findViewById(R.id.dialog_msg);
        t.setText(message);

        // type 2 shows the call history list
        if (type == 2) {
            dialogView.findViewById(R.id.scroll_container).setVisibility(View.VISIBLE);
            LinearLayout historyContainer = (LinearLayout) dialogView.findViewById(R.id.content_container);
            if (historyContainer != null) addCallHistory(historyContainer);
        } else {
            dialogView.findViewById(R.id.scroll_container).setVisibility(View.GONE);
        }

        // The dialog's checkbox is always hidden, whatever option is passed.
        dialogView.findViewWithTag("dialog_cb").setVisibility(View.GONE);

        AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
        if (title > 0) builder.setTitle(title);
        if (positive > 0) builder.setPositiveButton(positive, handler);
        if (negative > 0) builder.setNegativeButton(negative, null);
        if (neutral > 0) {
            DialogInterface.OnClickListener addHandler = this::onAddContactChosen;
            builder.setNeutralButton(neutral, addHandler);
        }

        AlertDialog dialog = builder.create();

        // Zero spacing lets the custom layout fill the dialog's content area.
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
    }

    /**
     * Deletes every entry that callLog.queryEntries returns, but only for call entries, and only
     * when those ids contain calls or the entry was blocked. It then goes back in every case
     * except the early return.
     */
    public void deleteCallLogEntries() {
        if (callLog == null || callLog.getContentType() != Constants.ContentType.CALL)
            return;

        Cursor c = callLog.queryEntries();
        if (c != null && c.moveToFirst()) {
            int count = c.getCount();
            Long[] rowIds = new Long[count];
            Long[] ids = new Long[c.getCount()];
            // moveToFirst already succeeded, so at least one row is read. The loop ends when
            // moveToNext finds no further row, after count rows.
            for (int i = 0; ; i++) {
                CallLogEntry entry = new CallLogEntry().fromCursor(c);
                rowIds[i] = entry.id;
                ids[i] = entry.id;
                if (!c.moveToNext()) break;
            }
            if (count > 0) {
                if (callLog.containsCalls(Constants.ContentType.CALL, rowIds) ||
                        callLog.blocked)
                    callLog.deleteByIds(ids);
            }
        }
        if (c != null) c.close();
        activity.onBackPressed();
    }

    /**
     * The plain string form of the number is copied, not the formatted text shown on screen.
     */
    public final void copyNumber(View v) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("number", phoneNumber.toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(requireContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    /**
     * The toggle changes a global preference that covers every unknown or private caller, not only
     * this number. The service restart is delayed so that quick toggles collapse into one restart.
     */
    public final void onBlockSettingToggled(View v) {
        if (phoneNumber.isUnknown()) {
            Preferences.Option.BLOCKING_UNKNOWN_CALLS.set(((CompoundButton) v).isChecked());
        } else {
            Preferences.Option.BLOCKING_PRIVATE_CALLS.set(((CompoundButton) v).isChecked());
        }
        scheduleDelayedRestart();
    }

    /**
     * The contact URI from the loaded details is used first, then one built from the contact id.
     * When neither exists, the tap does nothing.
     */
    public final void onEditContactClicked(View v) {
        Uri contactUri = null;
        if (contact != null && contact.getDetails() != null) {
            contactUri = contact.getDetails().contactUri;
        }
        if (contactUri == null && contact != null) {
            contactUri = ContactInfo.getContactUri(contact.id);
        }
        if (contactUri != null) {
            BrowserUtils.viewContact(activity, contactUri);
        }
    }

    /**
     * An empty name is passed when the label is just the number itself, so the contact editor does
     * not get the number as a name.
     */
    public final void onCreateContactClicked(View v) {
        BrowserUtils.addContact(activity, phoneNumber.toString(), phoneNumber.toString().equals(label) ? "" : label);
    }

    public final void onReportCallerClicked(View v) {
        Bundle params = new Bundle();
        params.putString(ComplaintFragment.EXTRA_NUMBER, phoneNumber.toString());
        ((MainActivity) activity).showFragment(this, ComplaintFragment.class, params);
    }

    /**
     * A controller that has no ad is released. One holding an ad is only paused, which keeps the
     * ad.
     */
    public void releaseAdController() {
        if (adController != null) {
            if (adController.ad == null) adController.release();
            else adController.pause();
        }
    }

    /**
     * Maps this screen's mode onto the matching ContactTNFragment mode, with CALL_LOG as the
     * default, and passes contactId along.
     */
    public final void openContactDetails(TelephoneNumber phoneNumber) {
        ContactTNFragment.Mode mode = ContactTNFragment.Mode.CALL_LOG;
        if (this.mode == ViewMode.RULE) {
            mode = ContactTNFragment.Mode.RULE;
        } else if (this.mode == ViewMode.CONTACT) {
            mode = ContactTNFragment.Mode.CONTACT;
        }
        ((MainActivity) activity).openContact(phoneNumber.toString(), mode, contactId);
    }

    /**
     * The toolbar is set up with its menu and listener, then hidden. The add-to-contact item stays
     * hidden until updateAddToContactItem shows it.
     */
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getString(R.string.recent_call_info_tittle), this::onBackClicked);

        Toolbar toolbar = getToolbar();
        toolbar.inflateMenu(R.menu.recent_call_info_menu);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        toolbar.getMenu().findItem(R.id.add_to_contact_btn).setVisible(false);
        toolbar.setVisibility(View.GONE);
    }

    public final String getCallTypeLabel(int type) {
        // Any call type other than outgoing, incoming or missed gives an empty label.
        switch (type) {
            case CallLog.Calls.OUTGOING_TYPE:
                return getString(R.string.call_outgoing);
            case CallLog.Calls.INCOMING_TYPE:
                return getString(R.string.call_incoming);
            case CallLog.Calls.MISSED_TYPE:
                return getString(R.string.call_missed);
        }
        return "";
    }

    /**
     * Returns a string resource id, or -1 for a queued message, which callers treat as having no
     * label. Any other box value gets the failed label.
     */
    public final int getMmsTypeLabel(int type) {
        // 1: inbox, 2: sent, 4: outbox, 6: queued
        switch (type) {
            case 1:
                return R.string.recent_call_info_message_incoming;
            case 2:
            case 4:
                return R.string.recent_call_info_message_outgoing;
            case 6:
                return -1;
        }

        return R.string.text_message_failed;
    }

    /**
     * Uses the same mapping as getMmsTypeLabel: -1 marks a queued message, and unlisted values get
     * the failed label.
     */
    public final int getSmsTypeLabel(int type) {
        // 1: inbox, 2: sent, 4: outbox, 6: queued
        switch (type) {
            case 1:
                return R.string.recent_call_info_message_incoming;
            case 2:
            case 4:
                return R.string.recent_call_info_message_outgoing;
            case 6:
                return -1;
        }
        return R.string.text_message_failed;
    }

    /**
     * The bundle depends on the mode. Call log mode passes the entry's id, rule and contact modes
     * pass the contact's id, and contact mode also passes the number as text.
     */
    public final void openContactEditor() {
        final Bundle params = new Bundle();
        if (mode == ViewMode.CALL_LOG) {
            params.putLong(ContactTNFragment.extraId, callLog.id);
            params.putInt(ContactTNFragment.extraType, ContactTNFragment.Mode.CALL_LOG.ordinal());
        } else if (mode == ViewMode.RULE) {
            params.putLong(ContactTNFragment.extraId, contact.id);
            params.putInt(ContactTNFragment.extraType, ContactTNFragment.Mode.RULE.ordinal());
        } else if (mode == ViewMode.CONTACT) {
            params.putString(ContactTNFragment.extraPhoneNumber, phoneNumber.toString());
            params.putLong(ContactTNFragment.extraId, contact.id);
            params.putInt(ContactTNFragment.extraType, ContactTNFragment.Mode.CONTACT.ordinal());
        }

        ((MainActivity) activity).showFragment(this, ContactTNFragment.class, params);
    }

    // dialog types: 0 block, 1 allow, 3 remove from list
    public final void onOptionChosen(int type, DialogInterface dialog, int buttonId) {
        // Type 2, the history dialog, has no action here. Blocking also opens the contact details
        // screen, while allowing and removing stay on this screen.
        if (type == 0) {
            blockNumber(Constants.PermissionType.BLACK_LIST, null);
            openContactDetails(phoneNumber);
        } else if (type == 1) {
            blockNumber(Constants.PermissionType.WHITE_LIST, null);
        } else if (type == 3) {
            blockNumber(Constants.PermissionType.UNSPECIFIED, null);
        }
    }

    /**
     * Runs for the neutral button of showOptionsDialog.
     */
    public final void onAddContactChosen(DialogInterface dialog, int id) {
        openContactEditor();
    }

    /**
     * The entries are deleted first. deleteCallLogEntries then navigates back, and the dialog is
     * cancelled afterwards.
     */
    public final void onRemoveConfirmed(DialogInterface dialog, int id) {
        deleteCallLogEntries();
        dialog.cancel();
    }

    public final void onBackButtonClicked(View ignored) {
        activity.onBackPressed();
    }

    /**
     * Each call cancels the pending restart and schedules a new one, so only the last toggle
     * counts. Toggles at 0 s and 1.5 s lead to a single restart at 3.5 s.
     */
    public final void scheduleDelayedRestart() {
        if (refreshTask != null) refreshTask.cancel(true);
        refreshTask = scheduler.schedule(() -> postRestartCallBlocking(), 2000, TimeUnit.MILLISECONDS);
    }

    public final void restartCallBlocking() {
        startCallBlockingService();
    }

    /**
     * Called on the scheduler's thread. The restart is handed to handler so that it does not run
     * on that thread.
     */
    public final void postRestartCallBlocking() {
        handler.post(() -> restartCallBlocking());
    }

    /**
     * Uses the same empty-name rule as onCreateContactClicked. Any other item is reported as not
     * handled.
     */
    public final boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_to_contact_btn) {
            BrowserUtils.addContact(activity, phoneNumber.toString(), phoneNumber.toString().equals(label) ? "" : label);
            return true;
        }
        return false;
    }

    /**
     * The earlier ad is destroyed before the new one replaces it, and the container is shown only
     * once an ad arrives.
     */
    public final void showNativeAd(NativeAd ad) {
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = ad;

        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

        TemplateView template = (TemplateView) adContainer.findViewById(R.id.recent_ad_template);
        template.setStyles(styles);
        template.setNativeAd(ad);
        adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the blocking service with an explicit intent and its category, then posts a
     * notification update.
     */
    public final void startCallBlockingService() {
        Intent intent = new Intent(activity.getApplicationContext(), CCAService.class);
        intent.addCategory(CCAService.INTENT_CATEGORY);
        AppContext.startService(activity, intent);
        NotificationManager.post(this, null);
    }

    //*********************** OnClickListeners
    @Override
    public void onClick(View src) {
        // info is the formatted number, with the label added in brackets when the label differs.
        // For example, formatted X and label Y give "X (Y)". Without a number, the unknown-number
        // text is used.
        if (src == null) return;
        String info = getString(R.string.number_unknown);
        if (phoneNumber != null) {
            info = phoneNumber.getFormatted();
            if (!TextUtils.isEmpty(label) && !info.equals(label)) info += " (" + label + ")";
        }

        switch (src.getId()) {
            case R.id.block_caller: {
                // A number already on the black list gets a removal dialog of type 3. Otherwise,
                // after the number and block-list limit checks, it is blocked at once with no
                // dialog, and the contact details screen opens.
                if (blockRule != null && blockRule.listType == Constants.PermissionType.BLACK_LIST) {
                    showOptionsDialog(3,
                            R.string.remove_from_blacklist_btn, R.string.no_btn, R.string.remove_from_blacklist_title,
                            activity.getString(R.string.remove_from_blocklist_dialog_msg, info), null,
                            R.string.remove_from_blacklist_advanced_btn);
                } else if (hasValidNumber(false) && DialogUtils.checkBlockedLimit((MainActivity) activity, "BLOCKED_LIST_FULL")) {
                    blockNumber(Constants.PermissionType.BLACK_LIST, null);
                    openContactDetails(phoneNumber);
                }
            }
            break;

            case R.id.allow_number: {
                // This follows the same pattern for the white list, except that adding goes
                // through a type 1 confirmation dialog.
                if (blockRule != null && blockRule.listType == Constants.PermissionType.WHITE_LIST) {
                    showOptionsDialog(3,
                            R.string.remove_from_allowlist_btn, R.string.no_btn, R.string.remove_from_allowlist_title,
                            activity.getString(R.string.remove_from_allowedlist_dialog_msg, info), null,
                            R.string.remove_from_allowlist_advanced_btn);
                } else if (hasValidNumber(false) && DialogUtils.checkAllowedLimit((MainActivity) activity, "ALLOWED_LIST_FULL")) {
                    showOptionsDialog(1,
                            R.string.to_whitelist_btn, R.string.no_btn, R.string.to_whitelist_title,
                            activity.getString(R.string.towhitelist_dialog_msg, info), null,
                            R.string.to_allowlist_advanced_btn);
                }
            } break;


            case R.id.lookup:
                if (hasValidNumber(false)) {
                    Bundle params = new Bundle();
                    params.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, phoneNumber.toString());
                    ((MainActivity) activity).showFragment(this, LookupFragment.class, params);
                }
                break;

            // Deleting the history needs a confirmation that cannot be dismissed by tapping
            // outside. The positive button calls onRemoveConfirmed.
            case R.id.remove: {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.dialer_dialog, null);
                TextView t = (TextView) dialogView.findViewById(R.id.dialog_msg);
                t.setText(getString(R.string.alert_remove_item_from_list_msg));

                AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
                builder.setTitle(R.string.alert_remove_item_from_list_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_remove, this::onRemoveConfirmed)
                        .setNegativeButton(R.string.dialog_btn_cancel, null);
                AlertDialog dialog = builder.create();

                dialog.setView(dialogView, 0, 0, 0, 0);
                dialog.show();
            } break;

            case R.id.make_call:
                if (hasValidNumber(false))
                    BrowserUtils.dial(activity, phoneNumber.toString());
                break;

            // Call log mode sends to the entry's own number. The other modes use phoneNumber.
            case R.id.send_message:
                if (hasValidNumber(false)) {
                    String number = "";
                    if (mode == ViewMode.CALL_LOG) {
                        if (callLog.number != null) number = callLog.number.toString();
                    } else {
                        number = phoneNumber.toString();
                    }

                    DialogUtils.composeMessage(number);
                }
                break;

            case R.id.call_history: {
                String dateString;
                // The date reads "just now" within a minute. Otherwise it is the medium date of
                // the entry, and it becomes the message of a history dialog that has only an OK
                // button.
                if (System.currentTimeMillis() - callLog.date < DateUtils.MINUTE_IN_MILLIS) {
                    dateString = activity.getResources().getString(R.string.just_now);
                } else {
                    Calendar today = Calendar.getInstance();
                    today.setTimeInMillis(callLog.date);
                    dateString = android.text.format.DateFormat.getMediumDateFormat(activity).format(today.getTime());
                }
                showOptionsDialog(2,
                        R.string.ok_btn, 0, 0, dateString, null, 0);
            } break;
        }
    }

    /**
     * The first four items change only the in-memory rule's action and the label shown. The
     * string-resource items come from onCreateContextMenu and call blockNumber with the matching
     * list and channels. Every item, handled or not, returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.drop:
                blockRule.action = Constants.BlockMode.PICKUP_HANGUP;
                TextView actionLabel = (TextView) getView().findViewById(R.id.how_to_block_text);
                actionLabel.setText(menuItem.getTitle().toString());
                return true;

            case R.id.ignore:
                blockRule.action = Constants.BlockMode.IGNORE;
                actionLabel = (TextView) getView().findViewById(R.id.how_to_block_text);
                actionLabel.setText(menuItem.getTitle().toString());
                return true;

            case R.id.sendToVoicemail:
                blockRule.action = Constants.BlockMode.VOICE_MAIL;
                actionLabel = (TextView) getView().findViewById(R.id.how_to_block_text);
                actionLabel.setText(menuItem.getTitle().toString());
                return true;

            case R.id.bydefault:
                blockRule.action = Constants.BlockMode.DEFAULT;
                actionLabel = (TextView) getView().findViewById(R.id.how_to_block_text);
                actionLabel.setText(menuItem.getTitle().toString());
                return true;

            case R.string.remove_from_blacklist_title:
                blockNumber(Constants.PermissionType.UNSPECIFIED, null);
                return true;

            case R.string.menu_item_recent_call_info_block_calls:
                blockNumber(Constants.PermissionType.BLACK_LIST, EnumSet.of(Constants.ContentType.CALL));
                return true;

            case R.string.menu_item_recent_call_info_block_messages:
                blockNumber(Constants.PermissionType.BLACK_LIST, EnumSet.of(Constants.ContentType.SMS, Constants.ContentType.MMS));
                return true;

            case R.string.menu_item_recent_call_info_block_all:
                blockNumber(Constants.PermissionType.BLACK_LIST, EnumSet.of(
                        Constants.ContentType.CALL, Constants.ContentType.SMS, Constants.ContentType.MMS));
                return true;
        }

        return true;
    }

    /**
     * The three block options are always added. The remove option is added only for a linked
     * contact or when the current rule is on the black list. All items share group 1.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.menu_header_recent_call_info);

        for (BlockOption option : BlockOption.values()) {
            menu.add(1, option.labelRes, 0, getString(option.labelRes));
        }
        if ((contact != null && contact.isLinked()) || (blockRule != null && blockRule.listType == Constants.PermissionType.BLACK_LIST)) {
            menu.add(1, R.string.remove_from_blacklist_title, 0, getString(R.string.remove_from_blacklist_title));
        }
    }

    //*********************** Android lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        // restoreState supplies the arguments or saved state. The mode comes from the stored
        // ordinal, and the id from extraId.
        super.onCreateView(inflater, parent, savedState);
        View view = inflater.inflate(R.layout.recentcall_info_screen_main, parent, false);

        nameView = (TextView) view.findViewById(R.id.name);

        BaseBundle args = restoreState(savedState);
        mode = ViewMode.values()[args.getInt(extraType)];
        this.adContainer = (LinearLayout) view.findViewById(R.id.recent_callinfo_add_place);
        this.contactId = args.getLong(extraId);

        if (AppContext.isAdsEnabled()) loadNativeAd();

        view.findViewById(R.id.back).setOnClickListener(this::onBackButtonClicked);

        return view;
    }

    /**
     * The native ad is destroyed together with the view that displays it.
     */
    @Override
    public void onDestroyView() {
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A pending delayed restart still runs; the worker thread ends afterwards.
        scheduler.shutdown();
        super.onDestroy();
    }

    /**
     * refreshContent runs on every resume, so changes made on other screens, such as a contact
     * edit, show up when the user returns.
     */
    @Override
    public void onResume() {
        if (getView() == null) return;
        refreshContent();
        super.onResume();
    }

    /**
     * The ad controller is released before saving. Only the call log entry's id is written, so in
     * other modes extraId keeps whatever value super stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        releaseAdController();
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(extraType, (this.mode == null ? ViewMode.CALL_LOG : mode).ordinal());
            if (callLog != null) outState.putLong(extraId, callLog.id);
        }
    }

    /**
     * Each of these buttons shares onClick, which switches on the view id.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.block_caller).setOnClickListener(this);
        view.findViewById(R.id.allow_number).setOnClickListener(this);
        view.findViewById(R.id.lookup).setOnClickListener(this);
        view.findViewById(R.id.remove).setOnClickListener(this);
        view.findViewById(R.id.make_call).setOnClickListener(this);
        view.findViewById(R.id.send_message).setOnClickListener(this);
        view.findViewById(R.id.call_history).setOnClickListener(this);
    }

    /**
     * Posted from the call log branch of refreshContent, so that the name is fitted after layout.
     */
    public final void fitNameTextAfterLayout() {
        fitTextSize(nameView);
    }

    /**
     * A loaded ad goes to showNativeAd. A failed load hides the ad container.
     */
    public final void loadNativeAd() {
        new AdLoader.Builder(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(this::showNativeAd)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        adContainer.setVisibility(View.GONE);
                    }
                }).build().loadAd(new AdRequest.Builder().build());
    }
}
