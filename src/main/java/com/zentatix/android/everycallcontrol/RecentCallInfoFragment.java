/*
 * Shows the details of one phone number reached from a call-log entry, a list rule or a contact,
 * and lets the user block, allow, look up, call or message it. The screen type and id arrive as
 * arguments read in onCreateView, and each onResume calls refreshView to reload the call entry,
 * its contact and the rules for its number before filling the layout. Block and allow actions go
 * through applyPermission, which saves a BlacklistEntry2 and redraws the screen. When a contact is
 * known, setupNavBar builds a Contact link for a star toggle, and flushPendingRule writes that
 * link when instance state is saved. Changing unknown or private call blocking restarts the
 * background call service after a short delay.
 */
package com.zentatix.android.everycallcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Constants.BlockMode;
import com.seltavio.cca.core.configuration.Constants.ContentType;
import com.seltavio.cca.core.configuration.Constants.PermissionType;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.input.TelephoneNumber.Mask;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.CCANavBar.NavBarBtn;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.BlockReason;
import unnamed.ContactInfo;
import unnamed.ContactInfo.ContactDetail;
import unnamed.CallLogEntry;
import unnamed.ContactLookup;
import unnamed.Contact;
import unnamed.BlacklistEntry2;
import unnamed.Logger;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BrowserUtils;
import unnamed.DialogUtils;

public class RecentCallInfoFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Bundle keys for the screen type ordinal and the record id, read in onCreateView and written
   * again in onSaveInstanceState so the screen survives recreation.
   */
  public static final String typeArgKey = RecentCallInfoFragment.class.getName() + ".EXTRA_TYPE";
  public static final String idArgKey = RecentCallInfoFragment.class.getName() + ".EXTRA_ID";

  /**
   * Choices shown in the block context menu; each label resource id also serves as the menu item
   * id, and onContextItemSelected matches on it.
   */
  public enum BlockingOptions {
    BLOCK_CALLS_ONLY(R.string.menu_item_recent_call_info_block_calls), BLOCK_MESSAGES_ONLY(R.string.menu_item_recent_call_info_block_messages), BLOCK_ALL(
        R.string.menu_item_recent_call_info_block_all);
    private int labelResId;

    private BlockingOptions(int labelResId) { this.labelResId = labelResId; }
  }

  /**
   * Where the shown number came from; it decides what refreshView loads, what the number row shows
   * and which arguments openContactEditor passes.
   */
  public enum Type {
    CALL_LOG, RULE, CONTACT
  }

  /**
   * Id from the arguments; for CALL_LOG it is the call-log row id, and refreshView reloads data
   * only when it is greater than zero.
   */
  private long contactId = 0;
  private CallLogEntry callLogEntry = null;
  private ContactLookup contactRecord = null;
  private TelephoneNumber telephoneNumber = null;
  private String contactName = null;
  /**
   * Three states: null while refreshView is still scanning rules, then true if the first matching
   * rule is a black-list rule, otherwise false.
   */
  private Boolean isBlocked = null;
  /**
   * Full-mask rule for the number, or an unsaved placeholder that carries the number and name when
   * no such rule exists; null after a rule is removed.
   */
  private BlacklistEntry2 numberRule;
  /**
   * Contact link behind the nav bar star; set in setupNavBar, changed by the toggle listener and
   * saved by flushPendingRule.
   */
  private Contact ruleRecord;
  private Type callType;
  /**
   * Single background thread used only to delay service restarts; refreshTask holds the last
   * scheduled restart so it can be cancelled.
   */
  private ScheduledExecutorService refreshExecutor = Executors.newSingleThreadScheduledExecutor();
  private ScheduledFuture<?> refreshTask;

  /**
   * Maps a call-log call type to its label; any other type, such as rejected or voicemail, gives
   * an empty string.
   */
  private String getCallTypeLabel(int calltype) {
    switch (calltype) {
    case CallLog.Calls.INCOMING_TYPE:
      return getString(R.string.call_incoming);
    case CallLog.Calls.OUTGOING_TYPE:
      return getString(R.string.call_outgoing);
    case CallLog.Calls.MISSED_TYPE:
      return getString(R.string.call_missed);
    default:
      return "";
    }
  }

  /**
   * Fills the dialog container with one row per call in the entry's cursor, with a divider between
   * rows; nothing is added if the entry or cursor is missing or empty.
   */
  private void populateCallLog(LinearLayout contentContainer) {
    if(callLogEntry == null) return;
    Cursor phoneCallsCursor = callLogEntry.getCursor();
    if(phoneCallsCursor == null || !phoneCallsCursor.moveToFirst()) return;
    DateFormat df = android.text.format.DateFormat.getTimeFormat(activity);
    Calendar cal = Calendar.getInstance();
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final String blockedMsg = getString(R.string.blocked);
    // The count is read once, and each pass reads the current row and then advances, so the cursor
    // must start on the first row.
    for(int i = 0, il = phoneCallsCursor.getCount(); i < il; i++) {
      CallLogEntry phoneCall = new CallLogEntry().loadFrom(phoneCallsCursor);
      View logItem = inflater.inflate(R.layout.recent_call_info_item, contentContainer, false);
      if(logItem == null) continue;
      cal.setTimeInMillis(phoneCall.timestamp);
      // Keeps only hour and minute, so the time format shows the time of day, e.g. 14:37, with no
      // date.
      cal.set(0, 0, 0, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
      ((TextView)logItem.findViewById(R.id.time)).setText(df.format(cal.getTime()));
      TextView callTypeView = (TextView)logItem.findViewById(R.id.call_type);
      if(phoneCall.blocked) {
        callTypeView.setText(blockedMsg);
      } else {
        // Message rows use the message-box labels, where a queued message gets -1 and so an empty
        // label; plain calls fall back to getCallTypeLabel.
        if(phoneCall.contentTypes.contains(Constants.ContentType.SMS))
          callTypeView.setText(getIncomingMessageLabel(phoneCall.callType) == -1 ? "" : getString(getIncomingMessageLabel(phoneCall.callType)));
        else if(phoneCall.contentTypes.contains(Constants.ContentType.MMS))
          callTypeView.setText(getMessageLabel(phoneCall.callType) == -1 ? "" : getString(getMessageLabel(phoneCall.callType)));
        else
          callTypeView.setText(getCallTypeLabel(phoneCall.callType));
      }
      // A custom reason takes precedence over the built-in filter reason; either one goes on a
      // second line, so the view is set to two lines.
      if(phoneCall.customReason != null) {
        callTypeView.setText(callTypeView.getText().toString() + "\n" + phoneCall.customReason);
        callTypeView.setLines(2);
      } else if(phoneCall.reason != PhoneNumberFilter.Reason.NONE) {
        callTypeView.setText(callTypeView.getText().toString() + "\n" + getString(phoneCall.reason.getLabelResId()));
        callTypeView.setLines(2);
      }
      ((TextView)logItem.findViewById(R.id.duration)).setText(DialogUtils.formatDuration(phoneCall.callType == CallLog.Calls.MISSED_TYPE ? 0
          : phoneCall.duration));
      // The duration written above is forced to zero for missed calls, so a stored duration on a
      // missed call never shows.
      contentContainer.addView(logItem);
      // A divider follows every row except the last, e.g. three calls give two dividers.
      if(i < il - 1) inflater.inflate(R.layout.divider, contentContainer);
      phoneCallsCursor.moveToNext();
    }
    phoneCallsCursor.close();
  }
  /**
   * Opens the contact screen for the number, mapping this screen's type to the matching
   * ContactTNFragment type and passing contactId.
   */
  private void openContact(TelephoneNumber num) {
    ContactTNFragment.Type contactType = ContactTNFragment.Type.CALL_LOG;
    if(callType == Type.RULE) contactType = ContactTNFragment.Type.RULE;
    else if(callType == Type.CONTACT) contactType = ContactTNFragment.Type.CONTACT;
    ((MainActivity)activity).showContact(num.toString(), contactType, contactId);
  }

  /**
   * Saves a new rule with the given permission for the current number and redraws the screen;
   * returns false if the view is gone or the save fails.
   */
  private boolean applyPermission(final PermissionType perm, final EnumSet<ContentType> contentType) {
    View root = getView();
    if(root == null) return false;
    // A new entry is built each time; by default it covers calls, SMS and MMS, and a non-empty
    // contentType replaces that set, e.g. EnumSet.of(CALL) saves a calls-only rule.
    numberRule = new BlacklistEntry2();
    numberRule.setNumber(telephoneNumber);
    numberRule.contentTypes = EnumSet.of(ContentType.CALL, ContentType.SMS, ContentType.MMS);
    numberRule.permission = perm;
    numberRule.number = telephoneNumber;
    if(contentType != null && !contentType.isEmpty()) {
      numberRule.contentTypes.clear();
      numberRule.contentTypes.addAll(contentType);
    }
    if(contactName != null) numberRule.name = contactName;
    boolean result = true;
    if(!numberRule.save()) {
      result = false;
      Logger.warn(this, "cant add " + telephoneNumber.toString() + " to " + perm);
    }
    // Saving UNSPECIFIED removes the number's list status, so no rule is kept in memory
    // afterwards.
    if(perm.equals(PermissionType.UNSPECIFIED)) numberRule = null;
    // The contact is reloaded so its blocked state matches the saved rule before refreshView draws
    // the blocked mask.
    if(contactRecord != null && contactRecord.id > 0) contactRecord = new ContactLookup().loadById(String.valueOf(contactRecord.id));
    refreshView();
    return result;
  }

  /**
   * True only for a number that is neither unknown nor private; otherwise shows a toast unless
   * silent.
   */
  private boolean checkNumberAvailable(boolean silent) {
    if(telephoneNumber != null && !telephoneNumber.isUnknown() && !telephoneNumber.isPrivate()) return true;
    if(!silent) Toast.makeText(activity, R.string.msg_sorry_no_number, Toast.LENGTH_LONG).show();
    return false;
  }

  /**
   * Label for a message row by SMS box type: queued gives -1 (no label), inbox is incoming, sent
   * and outbox are outgoing, and any other type is shown as failed.
   */
  private int getIncomingMessageLabel(int messageType) {
    switch (messageType) {
    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED:
      return -1;
    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
      return R.string.recent_call_info_message_incoming;
    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
      return R.string.recent_call_info_message_outgoing;
    default:
      return R.string.text_message_failed;
    }
  }

  private int getMessageLabel(int messageType) {
    switch (messageType) {
    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED:
      return -1;
    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX:
      return R.string.recent_call_info_message_incoming;
    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT:
    case Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX:
      return R.string.recent_call_info_message_outgoing;
    default:
      return R.string.text_message_failed;
    }
  }

  /**
   * Reloads data when contactId is set, then redraws every part of the screen; it does nothing
   * while the fragment has no view.
   */
  private void refreshView() {
    View root = getView();
    if(root == null) return;
    // reload the entry and the rules for its number
    if(contactId > 0) {
      // Cleared so the rule scan below starts fresh and isBlocked is taken from the first rule
      // found.
      numberRule = null;
      isBlocked = null;
      // try to get call from call log
      if(callType == Type.CALL_LOG) {
        // For a call-log screen the number and name come from the log row, and the linked contact
        // is loaded when the row refers to one.
        callLogEntry = new CallLogEntry().loadById(String.valueOf(contactId));
        contactName = callLogEntry.name;
        telephoneNumber = callLogEntry.number;
        // check if call's refer to contact
        if(callLogEntry.hasContact()) contactRecord = new ContactLookup().loadById(String.valueOf(callLogEntry.getContactId()));
      }

      // at this time we should be able to check whats rules govern the number
      if(numberRule == null) {
        // Every rule matching the number is scanned: only a FULL-mask rule is copied into
        // numberRule, while the blocked flag comes from the first row whatever its mask.
        numberRule = new BlacklistEntry2();
        Cursor cursor = numberRule.queryByNumber(telephoneNumber);
        if(cursor != null && cursor.moveToFirst()) {
          do {
            BlacklistEntry2 rule = new BlacklistEntry2().loadFrom(cursor);
            if(rule.mask == Mask.FULL) numberRule.loadFrom(cursor);
            if(isBlocked == null) isBlocked = rule.permission == PermissionType.BLACK_LIST;
          } while(cursor.moveToNext());
        }
        if(cursor != null) cursor.close();
        // No full rule was found, so the placeholder gets the current number and, if it has no
        // name, the contact name.
        if(numberRule.number == null) {
          numberRule.number = telephoneNumber;
          if(TextUtils.isEmpty(numberRule.name) && contactName != null) numberRule.name = contactName;
        }
      }
      // No rule matched, so the number counts as not blocked.
      if(isBlocked == null) isBlocked = false;
      setupNavBar();
    }
    // The rules summary is HTML with links; LinkMovementMethod makes those links respond to taps.
    final TextView governingRulesText = (TextView)root.findViewById(R.id.governing_rules);
    governingRulesText.setLinksClickable(true);
    governingRulesText.setMovementMethod(LinkMovementMethod.getInstance());
    ((ImageView)root.findViewById(R.id.contact_mask))
        .setColorFilter(AppContext.getContext().getResources().getColor(R.color.global_background_color));
    // Call-log header: shows how long ago the call or message was, the number with its phone type
    // and the block reason if it was blocked.
    if(callType == Type.CALL_LOG) {
      long curTime = System.currentTimeMillis();
      String timeAgo = "";
      // Under one minute shows the just-now text; otherwise the relative string is rounded to
      // minutes, e.g. a call five minutes old gives an abbreviated five-minutes-ago text.
      if((curTime - callLogEntry.timestamp) < DateUtils.MINUTE_IN_MILLIS) timeAgo = getString(R.string.just_now);
      else timeAgo = DateUtils.getRelativeTimeSpanString((long)callLogEntry.timestamp, curTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
          .toString();
      if(callLogEntry.contentTypes.contains(ContentType.SMS) || callLogEntry.contentTypes.contains(ContentType.MMS))
        ((TextView)root.findViewById(R.id.last_call_info)).setText(getString(R.string.recent_call_info_last_message, timeAgo));
      else ((TextView)root.findViewById(R.id.last_call_info)).setText(getString(R.string.recent_call_info_last_call, timeAgo));
      root.findViewById(R.id.last_call_info).setVisibility(View.VISIBLE);
      // When the log name equals the displayed number there is no separate contact name, so the
      // number row is hidden to avoid showing it twice.
      if(!callLogEntry.name.equals(callLogEntry.number.getDisplayNumber())) {
        ((TextView)root.findViewById(R.id.number)).setText(callLogEntry.number.getDisplayNumber());
        ((TextView)root.findViewById(R.id.number))
            .append("(" + getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(callLogEntry.labelType)) + ")");
      } else {
        root.findViewById(R.id.number).setVisibility(View.GONE);
      }
      ((TextView)root.findViewById(R.id.name)).setText(callLogEntry.name);
      root.findViewById(R.id.blocked_mask).setVisibility(View.INVISIBLE);
      // A blocked call gets a red second line; the reason label comes from the saved block reasons
      // by id, or else from the entry's built-in reason.
      if(callLogEntry.blocked) {
        SparseArray<BlockReason> reasons = Preferences.getBlockReasons();
        BlockReason reason = null;
        if(callLogEntry.blockReasonId != null) reason = reasons.get(callLogEntry.blockReasonId);
        String lastCallInfo = (String)((TextView)root.findViewById(R.id.last_call_info)).getText();
        ((TextView)root.findViewById(R.id.last_call_info)).setText(Html.fromHtml(lastCallInfo + "<br/>"
            + "<font color=\"#E8504C\">"
            + getString(R.string.call_blocked_with_reason, (reason != null ? reason.label : getString(callLogEntry.reason.getLabelResId())) + "</font>")));
      }
    } else {
      ((TextView)root.findViewById(R.id.name)).setText(contactName);
      root.findViewById(R.id.last_call_info).setVisibility(View.GONE);
      ((TextView)root.findViewById(R.id.number)).setText(callType == Type.RULE ? numberRule.getLabel() : telephoneNumber.getDisplayNumber());
    }
    // Unknown and private numbers cannot be listed, so the actions are hidden and the screen
    // offers the global unknown or private call blocking setting instead.
    boolean unknownOrPrivate = false;
    if(telephoneNumber.isUnknown() || telephoneNumber.isPrivate()) unknownOrPrivate = true;
    if(unknownOrPrivate) {
      root.findViewById(R.id.unknown_or_private_number_setting).setVisibility(View.VISIBLE);
      ((TextView)root.findViewById(R.id.unknown_or_private_number_setting_msg)).setText(getString(R.string.unknown_private_number_msg,
          getString(telephoneNumber.isUnknown() ? R.string.unknown_number : R.string.private_number)));
      ((CompoundButton)root.findViewById(R.id.settings_UnknownPrivateCalls))
          .setText(getString(telephoneNumber.isUnknown() ? R.string.settings_UnknownCalls : R.string.settings_PrivateCalls));
      ((CompoundButton)root.findViewById(R.id.settings_UnknownPrivateCalls))
          .setChecked((telephoneNumber.isUnknown() ? Preferences.Option.BLOCKING_UNKNOWN_CALLS : Preferences.Option.BLOCKING_PRIVATE_CALLS).isEnabled());
      // The switch writes the matching preference and schedules a delayed service restart so the
      // change takes effect.
      root.findViewById(R.id.settings_UnknownPrivateCalls).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          (telephoneNumber.isUnknown() ? Preferences.Option.BLOCKING_UNKNOWN_CALLS : Preferences.Option.BLOCKING_PRIVATE_CALLS).setValue(((CompoundButton)v)
              .isChecked());
          scheduleServiceRestart();
        }
      });
      root.findViewById(R.id.actions_layout).setVisibility(View.GONE);
      root.findViewById(R.id.edit_contact_btn).setVisibility(View.GONE);
    } else {
      root.findViewById(R.id.unknown_or_private_number_setting).setVisibility(View.GONE);
      root.findViewById(R.id.actions_layout).setVisibility(View.VISIBLE);
      // For a listable number, look for a photo and typed number: from the linked contact if
      // known, otherwise from contacts matching a saved rule.
      ContactInfo matchingContact[] = null;
      // try to acquire contact icon
      if(contactRecord != null && contactRecord.id > 0) matchingContact = new ContactInfo[] {contactRecord.getContactInfo()};
      else if(numberRule != null && numberRule.id > 0) matchingContact = ContactInfo.findByNumber(numberRule.number);
      Uri imageHandle = null;
      // Each contact stops at its first detail whose number text equals the current number; later
      // matching contacts overwrite the photo, so the last match wins.
      if(matchingContact != null) for(ContactInfo contact : matchingContact) {
        if(contact == null || contact.details == null) continue;
        for(ContactDetail c : contact.details) {
          if(telephoneNumber != null && telephoneNumber.toString().equals(c.getNumber().toString())) {
            // Rule and contact screens have no log row to label the number, so the matched
            // detail's number and phone type fill it.
            if(callType == Type.RULE || callType == Type.CONTACT) {
              root.findViewById(R.id.number).setVisibility(View.VISIBLE);
              ((TextView)root.findViewById(R.id.number)).setText(c.getNumber().getDisplayNumber());
              ((TextView)root.findViewById(R.id.number)).append("("
                  + getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(c.labelType)) + ")");
            }
            imageHandle = contact.photoUri;
            break;
          }
        }
      }
      // Without a matching photo the placeholder image is shown.
      if(imageHandle != null) ((ImageView)root.findViewById(R.id.contact_image)).setImageURI(imageHandle);
      else ((ImageView)root.findViewById(R.id.contact_image)).setImageResource(R.drawable.contact_image_placeholder);
      // The context menu is registered on the block button only when the number is blocked by its
      // contact or by the rule scan.
      if((contactRecord != null && contactRecord.isBlockedContact()) || isBlocked) {
        root.findViewById(R.id.blocked_mask).setVisibility(View.VISIBLE);
        registerForContextMenu(root.findViewById(R.id.block_caller));
      }
      // With a known contact the header opens the contact screen; otherwise an empty listener
      // replaces any one set by an earlier refresh.
      if(contactRecord != null && contactRecord.id > 0) {
        root.findViewById(R.id.contact_info).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Bundle args = new Bundle();
            args.putLong(ContactFragment.EXTRA_CONTACT_ID, contactRecord.id);
            ((MainActivity)activity).openFragment(this, ContactFragment.class, args);
          }
        });
        root.findViewById(R.id.edit_contact_btn).setVisibility(View.VISIBLE);
      } else {
        root.findViewById(R.id.edit_contact_btn).setVisibility(View.GONE);
        root.findViewById(R.id.contact_info).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {}
        });
      }
      // Summary of the rules that govern the number; an empty summary hides the view.
      String governingClause = DialogUtils.getBlockingSummary(telephoneNumber, false);
      governingRulesText.setVisibility(TextUtils.isEmpty(governingClause) ? View.GONE : View.VISIBLE);
      governingRulesText.setText(TextUtils.isEmpty(governingClause) ? "" : Html.fromHtml(governingClause));
    }
  }

  // nav

  private void setupNavBar() {
    // With a known contact, shows a star toggle that links this number's contact detail to a
    // Contact record; without one, shows a plus button that adds a new contact.
    final CCANavBar navBar = getNavBar();
    if(contactRecord != null && contactRecord.id > 0) {
      Contact contact = new Contact();
      String number = callLogEntry.number.toString();
      ContactDetail[] details = contactRecord.getContactInfo().details;
      ContactDetail detail = null;
      Cursor cursor;
      boolean toggled = false;
      // Finds the contact detail whose number text matches the call-log number; without a match
      // the star cannot be changed.
      for(ContactDetail d : details) {
        if(d.getNumber().toString().equals(number)) {
          detail = d;
          break;
        }
      }
      // An existing link for this contact and detail type turns the star on.
      if(numberRule.number != null && detail != null)
        cursor = new Contact().queryByContact(contactRecord.id, detail.typeId);
      else cursor = null;
      if(cursor != null && cursor.moveToFirst()) {
        contact.loadFrom(cursor);
        toggled = true;
      }
      if(cursor != null) cursor.close();
      // With no existing link, the contact's first record is reused if it has not been blocked,
      // and the star stays off.
      if(contact.linkId <= 0) {
        if(numberRule.number != null && detail != null)
          cursor = new Contact().queryAll(contactRecord.id);
        else cursor = null;
        if(cursor != null && cursor.moveToFirst()) {
          Contact contactFull = new Contact().loadFrom(cursor);
          if(contactFull.blockedAt <= 0) contact = contactFull;
          toggled = false;
        }
        if(cursor != null) cursor.close();
      }
      // Kept in the field so the toggle listener and flushPendingRule act on the same record.
      ruleRecord = contact;
      final ContactDetail finalDetail = detail;
      navBar.showTogglers(EnumSet.of(CCANavBar.NavBarToggler.TGL_PHONE_STAR)).setToggled(CCANavBar.NavBarToggler.TGL_PHONE_STAR, toggled)
          .setListener(new CCANavBar.Listener() {
            @Override
            public void onNavBarButton(CCANavBar.NavBarBtn btn) {
              if(btn == NavBarBtn.BTN_BACK) {
              }
            }

            @Override
            public void onNavBarToggled(CCANavBar.NavBarToggler tgl, boolean toggle) {
              // Without contacts permission or a matching detail the toggle is set back to its
              // previous state and nothing changes.
              if(Permission.GROUP_CONTACTS.isDenied(activity) || finalDetail == null) {
                navBar.setToggled(CCANavBar.NavBarToggler.TGL_PHONE_STAR, !toggle);
                return;
              }
              // Changes are made only on ruleRecord in memory; they are written when
              // flushPendingRule runs.
              if(toggle) {
                ruleRecord.linkDetail(finalDetail);
                ruleRecord.linkLookup(contactRecord);
              } else {
                ruleRecord.unlink();
              }
            }

            @Override
            public void onToggled(Object tgl, boolean toggle) {}

            // Back pops the fragment back stack to return to the previous screen.
            @Override
            public void onNavBarBack(NavBarBtn btn) {
              getFragmentManager().popBackStack();
            }
          });
    } else navBar.showButtons(EnumSet.of(CCANavBar.NavBarBtn.BTN_PLUS));
  }

  /**
   * Opens the number editor with the id and type that fit this screen: the log row id for
   * CALL_LOG, the contact id for RULE, and the contact id plus number for CONTACT.
   */
  private void openContactEditor() {
    Bundle args = new Bundle();
    if(callType == Type.CALL_LOG) {
      args.putLong(ContactTNFragment.EXTRA_ID_KEY, callLogEntry.rowId);
      args.putInt(ContactTNFragment.EXTRA_TYPE_KEY, ContactTNFragment.Type.CALL_LOG.ordinal());
    } else if(callType == Type.RULE) {
      args.putLong(ContactTNFragment.EXTRA_ID_KEY, contactRecord.id);
      args.putInt(ContactTNFragment.EXTRA_TYPE_KEY, ContactTNFragment.Type.RULE.ordinal());
    } else if(callType == Type.CONTACT) {
      args.putString(ContactTNFragment.EXTRA_PHONE_NUMBER_KEY, telephoneNumber.toString());
      args.putLong(ContactTNFragment.EXTRA_ID_KEY, contactRecord.id);
      args.putInt(ContactTNFragment.EXTRA_TYPE_KEY, ContactTNFragment.Type.CONTACT.ordinal());
    }
    ((MainActivity)activity).openFragment(this, ContactTNFragment.class, args);
  }

  /**
   * Debounces restarts: each call cancels the pending one, so switching twice within 2000 ms gives
   * one restart two seconds after the last change.
   */
  private void scheduleServiceRestart() {
    if(refreshTask != null) refreshTask.cancel(true);
    refreshTask = refreshExecutor.schedule(new Runnable() {
      public void run() {
        // The timer runs on the executor thread, so the restart is posted to the fragment's
        // handler to run there.
        handler.post(new Runnable() {
          @Override
          public void run() {
            restartCallService();
          }
        });
      }
    }, 2000, TimeUnit.MILLISECONDS);
  }

  /**
   * Starts the call service again with its category so it picks up the changed preferences, then
   * refreshes the notification.
   */
  private void restartCallService() {
    Intent service = new Intent(activity.getApplicationContext(), CCAService.class);
    service.addCategory(CCAService.SERVICE_CATEGORY);
    AppContext.startService(activity, service);
    NotificationManager.update(this, null);
  }

  /**
   * Builds a dialog whose positive button acts by mode: 0 blocks and opens the contact, 1 allows,
   * 3 removes the rule, and 2 only shows the call list; button ids of zero or less are omitted.
   */
  public void showActionDialog(final int mode, int posBtnId, final int negBtnId, final int tittleId, final String msg, final Preferences.Option tip,
      final int advBtnId) {
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if(mode == 0) {
          applyPermission(PermissionType.BLACK_LIST, null);
          openContact(telephoneNumber);
        } else if(mode == 1) {
          applyPermission(PermissionType.WHITE_LIST, null);
        } else if(mode == 3) {
          applyPermission(PermissionType.UNSPECIFIED, null);
        }
      }
    };
    View layout = DialogUtils.inflateDialog(activity, R.layout.recentcalls_log_dialog);
    ((TextView)layout.findViewById(R.id.dialog_msg)).setText(msg);
    // Mode 2 shows the scrolling list of calls from the current log entry; other modes show only
    // the message.
    if(mode == 2) {
      layout.findViewById(R.id.scroll_container).setVisibility(View.VISIBLE);
      LinearLayout contentContainer = (LinearLayout)layout.findViewById(R.id.content_container);
      if(contentContainer != null) populateCallLog(contentContainer);
    } else {
      layout.findViewById(R.id.scroll_container).setVisibility(View.GONE);
    }
    // The dialog layout's checkbox is never used here, so it is always hidden.
    layout.findViewWithTag("dialog_cb").setVisibility(View.GONE);
    AlertDialog.Builder builder = DialogUtils.newAlertBuilder(activity);
    if(tittleId > 0) builder.setTitle(tittleId);
    if(posBtnId > 0) builder.setPositiveButton(posBtnId, clickListener);
    // The negative button has no listener, so it only closes the dialog.
    if(negBtnId > 0) builder.setNegativeButton(negBtnId, null);
    // The advanced button opens the number editor instead of applying the rule directly.
    if(advBtnId > 0) builder.setNeutralButton(advBtnId, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        openContactEditor();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.setView(layout, 0, 0, 0, 0);
    dialog.show();
  }

  // events

  @Override
  public void onNavBarButton(NavBarBtn btn) {
    super.onNavBarButton(btn);
    // Plus opens the add-contact screen for the number, with an empty name when the contact name
    // is just the number.
    if(btn == NavBarBtn.BTN_PLUS) BrowserUtils.openAddContact(activity, telephoneNumber.toString(), telephoneNumber.toString().equals(contactName) ? ""
        : telephoneNumber.toString());
  }

  @Override
  public void configureNavBar(CCANavBar navBar) {
    // Sets the nav bar title for this screen and redraws the bar.
    navBar.setTitle(R.string.recent_call_info_tittle).refresh();
  }

  /**
   * Saves the star link: a record whose blockedAt is null is inserted, any other is updated.
   */
  protected void flushPendingRule() {
    if(ruleRecord == null) return;
    if(ruleRecord.blockedAt == null) ruleRecord.insert();
    else ruleRecord.update();
  }

  @Override
  public void onClick(View v) {
    if(v == null) return;
    // Label used in dialogs: the display number, with the contact name in brackets when it
    // differs, e.g. a display number followed by (Anna).
    String numberName = getString(R.string.number_unknown);
    if(telephoneNumber != null) {
      numberName = telephoneNumber.getDisplayNumber();
      if(!TextUtils.isEmpty(contactName) && !numberName.equals(contactName)) numberName += " (" + contactName + ")";
    }
    switch (v.getId()) {
    case R.id.block_caller:
      // A number not yet black-listed is blocked at once after number and list-space checks; a
      // black-listed one asks to remove the rule.
      if(numberRule == null || (numberRule.permission != PermissionType.BLACK_LIST)) {
        if(!checkNumberAvailable(false)) return;
        if(!DialogUtils.checkBlockedListSpace((MainActivity)activity, "BLOCKED_LIST_FULL")) return;
        applyPermission(PermissionType.BLACK_LIST, null);
        openContact(telephoneNumber);
      } else showActionDialog(3, R.string.remove_from_blacklist_btn, R.string.no_btn, R.string.remove_from_blacklist_title,
          activity.getString(R.string.remove_from_blocklist_dialog_msg, numberName), null, R.string.remove_from_blacklist_advanced_btn);
      break;
    case R.id.allow_number:
      // Allowing always asks for confirmation first; an already allowed number is offered removal
      // instead.
      if(numberRule == null || (numberRule.permission != PermissionType.WHITE_LIST)) {
        if(!checkNumberAvailable(false)) return;
        if(!DialogUtils.checkAllowedListSpace((MainActivity)activity, "ALLOWED_LIST_FULL")) return;
        showActionDialog(1, R.string.to_whitelist_btn, R.string.no_btn, R.string.to_whitelist_title,
            activity.getString(R.string.towhitelist_dialog_msg, numberName), null, R.string.to_allowlist_advanced_btn);
      } else showActionDialog(3, R.string.remove_from_allowlist_btn, R.string.no_btn, R.string.remove_from_allowlist_title,
          activity.getString(R.string.remove_from_allowedlist_dialog_msg, numberName), null, R.string.remove_from_allowlist_advanced_btn);
      break;
    case R.id.lookup: {
      if(!checkNumberAvailable(false)) return;
      Bundle args = new Bundle();
      args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, telephoneNumber.toString());
      ((MainActivity)activity).openFragment(this, LookupFragment.class, args);
    }
      break;
    case R.id.last_call_info: {
      String msg = "";
      // Under one minute shows the just-now text, otherwise the call's medium date; the dialog
      // then lists the entry's calls.
      if(System.currentTimeMillis() - callLogEntry.timestamp < DateUtils.MINUTE_IN_MILLIS) msg = activity.getResources().getString(R.string.just_now);
      else {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(callLogEntry.timestamp);
        msg = android.text.format.DateFormat.getMediumDateFormat(activity).format(cal.getTime());
      }
      showActionDialog(2, R.string.ok_btn, 0, 0, msg, null, 0);
    }
      break;
    case R.id.make_call:
      if(!checkNumberAvailable(false)) return;
      BrowserUtils.callNumber(activity, telephoneNumber.toString());
      break;
    case R.id.send_message: {
      if(!checkNumberAvailable(false)) return;
      Intent intent = new Intent(activity, ComposeActivity.class);
      // Log entries hand their row id to the compose screen; other screens open it with an sms
      // address for the number.
      if(callType == Type.CALL_LOG) {
        Bundle b = new Bundle();
        b.putLong(ComposeActivity.EXTRA_LOG_ID, callLogEntry.rowId);
        intent.putExtras(b);
      } else {
        intent.setAction(Intent.ACTION_SEND);
        intent.setData(Uri.fromParts("sms", telephoneNumber.toString(), null));
      }
      startActivity(intent);
    }
      break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Block modes change only the rule in memory and the label shown; they are not saved here.
    case R.id.ignore:
      numberRule.blockMode = BlockMode.IGNORE;
      ((TextView)getView().findViewById(R.id.how_to_block_text)).setText(item.getTitle().toString());
      break;
    case R.id.drop:
      numberRule.blockMode = BlockMode.PICKUP_HANGUP;
      ((TextView)getView().findViewById(R.id.how_to_block_text)).setText(item.getTitle().toString());
      break;
    case R.id.bydefault:
      numberRule.blockMode = BlockMode.DEFAULT;
      ((TextView)getView().findViewById(R.id.how_to_block_text)).setText(item.getTitle().toString());
      break;
    case R.id.sendToVoicemail:
      numberRule.blockMode = BlockMode.VOICE_MAIL;
      ((TextView)getView().findViewById(R.id.how_to_block_text)).setText(item.getTitle().toString());
      break;
    
    // These ids are the BlockingOptions label resources added in onCreateContextMenu, and each
    // saves a black-list rule for those content types.
    case R.string.menu_item_recent_call_info_block_calls:
      applyPermission(PermissionType.BLACK_LIST, EnumSet.of(ContentType.CALL));
      break;
    case R.string.menu_item_recent_call_info_block_messages:
      applyPermission(PermissionType.BLACK_LIST, EnumSet.of(ContentType.SMS, ContentType.MMS));
      break;
    case R.string.menu_item_recent_call_info_block_all:
      applyPermission(PermissionType.BLACK_LIST, EnumSet.of(ContentType.CALL, ContentType.SMS, ContentType.MMS));
      break;
    case R.string.remove_from_blacklist_title:
      applyPermission(PermissionType.UNSPECIFIED, null);
      break;
    }
    // Every item is reported as handled, including ones not listed above.
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.menu_header_recent_call_info);
    // Each block option uses its label resource id as the item id so onContextItemSelected can
    // tell them apart.
    for(BlockingOptions option : BlockingOptions.values()) {
      menu.add(1, option.labelResId, 0, getString(option.labelResId));
    }
    // Removal is offered only when the contact or the current rule is black-listed.
    if((contactRecord != null && contactRecord.isBlacklisted())
        || (numberRule != null && numberRule.permission == PermissionType.BLACK_LIST)) {
      menu.add(1, R.string.remove_from_blacklist_title, 0, getString(R.string.remove_from_blacklist_title));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View root = inflater.inflate(R.layout.recentcall_info_screen_main, container, false);
    Bundle args = resolveBundle(savedInstanceState);
    // The type is stored as an ordinal and turned back into the enum; the id becomes contactId for
    // the next refreshView.
    callType = Type.values()[args.getInt(typeArgKey)];
    contactId = args.getLong(idArgKey);
    return root;
  }

  @Override
  public void onDestroy() {
    // Stops the restart thread; with the executor's default policy an already scheduled restart
    // can still run after shutdown.
    refreshExecutor.shutdown();
    super.onDestroy();
  }

  @Override
  public void onResume() {
    // Data is loaded only once the view exists, so refreshView runs on every return to this
    // screen.
    if(getView() == null) return;
    refreshView();
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The star link is written before the state is saved so a change from the toggle is not lost.
    flushPendingRule();
    super.onSaveInstanceState(outState);
    if(outState != null) {
      // Defaults to CALL_LOG when no type is set; the id is saved only from a loaded call-log
      // entry.
      outState.putInt(typeArgKey, (callType != null ? callType.ordinal() : Type.CALL_LOG.ordinal()));
      if(callLogEntry != null) outState.putLong(idArgKey, callLogEntry.rowId);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The fragment handles the action buttons itself through onClick, which switches on the view
    // id.
    view.findViewById(R.id.block_caller).setOnClickListener(this);
    view.findViewById(R.id.allow_number).setOnClickListener(this);
    view.findViewById(R.id.lookup).setOnClickListener(this);
    view.findViewById(R.id.make_call).setOnClickListener(this);
    view.findViewById(R.id.send_message).setOnClickListener(this);
    view.findViewById(R.id.last_call_info).setOnClickListener(this);
  }
}
