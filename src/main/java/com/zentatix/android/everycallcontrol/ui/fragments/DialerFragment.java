/*
 * Shows a phone dialpad with a number field and actions that act on the typed number: dial it,
 * look it up, add it to contacts, or put it on the blocked or allowed list. onAttach must run
 * first, because it stores the activity, the orientation and the key size that onViewCreated uses
 * to build the keys. Each change to the text runs two hidden-code checks against the whole field
 * and refills the contact suggestion list. Blocking and allowing both follow one path: a non-empty
 * check, a list-limit check, an optional confirm dialog, then addNumberToList. The static
 * phoneNumber and fromDialIntent fields keep their values across fragment instances.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import com.seltavio.cca.core.configuration.Constants;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.ui.HelpOverlayViewContainer;
import com.seltavio.cca.ui.help.overlay.dialer.HelpOverlayDialer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.CCANavBar.NavBarBtn;
import com.seltavio.cca.core.stat.Analytics;
import unnamed.LogHelper;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BaseFragment;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.CallLogEntry;
import unnamed.BlacklistEntry2;
import unnamed.CommunityPrimaryStore;
import unnamed.CommunitySecondaryStore;
import unnamed.CompatibilityManager;
import unnamed.ContactLookup;
import unnamed.DialogUtils;
import unnamed.BrowserUtils;
import unnamed.ContactSuggestionAdapter;
import unnamed.PrimaryCompatibilityMode;
import unnamed.SecondaryCompatibilityMode;
import unnamed.TertiaryCompatibilityMode;
import com.seltavio.cca.sys.permissions.Permission;
import unnamed.AppContext;

public class DialerFragment extends BaseFragment {

  static {
    String extraGoingToExtendedReport = DialerFragment.class.getName() + ".EXTRA_GOING_TO_EXTENDED_REPORT";
  }

  /**
   * Holds the latest dialog built by showConfirmDialog; each call replaces the reference.
   */
  public AlertDialog dialog = null;
  /**
   * Set in onAttach and used for the adapter, toasts, dialogs, navigation casts and system
   * services, so it is null until the fragment is attached.
   */
  public Activity activity = null;
  public AutoCompleteTextView phoneNumberField;

  /**
   * Static, so it outlives this fragment. It is seeded from the "PhoneNumber" argument and updated
   * when a suggestion is picked. openComplaintForInput falls back to it when the field is blank.
   */
  public static String phoneNumber = "";
  /**
   * The same list is passed to the adapter in onViewCreated, and onTextChanged clears and refills
   * it in place.
   */
  public ArrayList<String> suggestions = new ArrayList<>();
  public ContactSuggestionAdapter adapter;
  public static int orientation;
  /**
   * Built once in onAttach. The same instance is given to every dialpad key, so all keys share one
   * height and margin.
   */
  public TableRow.LayoutParams keyLayoutParams;
  public LinearLayout callBtnLayout;
  /**
   * Lets onStart skip the legacy-mode redirect when the dialer was opened from a dial intent.
   * onStop resets it to false.
   */
  public static boolean fromDialIntent = false;
  
  /**
   * Stacks two help layers: content hints anchored to the scroll container, or to the activity's
   * fragment container when there is none, and root hints anchored to the whole window. Only then
   * is the overlay made visible.
   */
  @Override
  public void onShowHelp(HelpOverlayViewContainer overlay) {
      super.onShowHelp(overlay);

      // Fall back to the activity's fragment container when there is no scroll container.
      ViewGroup scrollContainer = (ViewGroup) getView().findViewById(R.id.scroll_container);
      if (scrollContainer == null) {
          scrollContainer = (ViewGroup) getView().getRootView().findViewById(R.id.fragment_container);
      }

      HelpOverlayDialer.getInstance().addContentHints(this, overlay.addOverlay(), scrollContainer);
      HelpOverlayDialer.getInstance().addRootHints(this, overlay.addOverlay(), (ViewGroup) getView().getRootView());

      overlay.setVisibility(View.VISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialer_main, container, false);
  }

  /**
   * Reads the optional arguments, then wires the number field, the call button, the backspace key
   * and the twelve dialpad keys. If the "PhoneNumber" key holds null, toString throws, and the
   * catch logs it and keeps the previous static value.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    try {
      if (getArguments() != null && getArguments().containsKey("PhoneNumber"))
        phoneNumber = getArguments().get("PhoneNumber").toString();

      if (getArguments() != null && getArguments().containsKey("FromDialIntent"))
        fromDialIntent = getArguments().getBoolean("FromDialIntent");
    } catch (Exception ex) {
      LogHelper.logError(this, "ARG_PHONE_NUMBER not found");
    }
	 
    phoneNumberField = (AutoCompleteTextView) view.findViewById(R.id.phonenumber);
    
    adapter = new ContactSuggestionAdapter(activity, R.layout.dialer_filtered_listitem, suggestions);
    phoneNumberField.setAdapter(adapter);
    phoneNumberField.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // A suggestion row carries its number in its view tag. An untagged or empty row keeps the
        // current static number instead.
        String number = (String) view.getTag();

        if(number == null || number.isEmpty())
          number = phoneNumber;

        phoneNumberField.setText(number);
        phoneNumberField.dismissDropDown();
        phoneNumber = number;
      }  
    });

    // The code checks compare the entire current text, so they fire only on an exact full match.
    // Empty text returns early, which skips both the checks and the superclass formatting step.
    phoneNumberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
      @Override
      public synchronized void afterTextChanged(Editable str) {
       if (TextUtils.isEmpty(str))
        return;
       
        handleSecretCodeInput();
        handleDiagnosticCodeInput();

        super.afterTextChanged(str);
      }
      
      @Override
      public void onTextChanged(CharSequence str, int start, int before, int count)
      {
        // A non-empty text triggers a contact lookup by the typed text, and the matches replace
        // the suggestion list. On empty text the list is left as it was.
        if (!TextUtils.isEmpty(str.toString()))
        {
          ContactLookup contact = new ContactLookup();
          String[] numbers = contact.findNumbers(str.toString());
          suggestions.clear();
          if(numbers.length > 0) suggestions.addAll(Arrays.asList(numbers));
        }
      }
    });

    // Clearing and then appending, rather than calling setText with the number, leaves the cursor
    // after the last character.
    phoneNumberField.setText("");
    phoneNumberField.append(phoneNumber);

    callBtnLayout = (LinearLayout) view.findViewById(R.id.call_btn_layout);
    callBtnLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty field does nothing: no analytics event is logged and no dial is attempted.
        if (phoneNumberField.getText().length() > 0) {
          Analytics.logEvent(this, Analytics.Event.NUMBER_DIALED);
          BrowserUtils.dial(activity, phoneNumberField.getText().toString());
        }
      }
    });

    ImageButton deleteBtn = (ImageButton) view.findViewById(R.id.backspace);
    deleteBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { 
        // Drops the last character of the text read here, then strips everything except digits,
        // '+', '*' and '#', and writes the result back through clear-and-append. For example, "+1
        // 555-12" becomes "+1 555-1" and then "+15551".
        Editable phoneNumber = phoneNumberField.getText();
        if (phoneNumber.length() > 0) {
          phoneNumberField.setText("");
          phoneNumberField.append(phoneNumber.delete(phoneNumber.length() - 1, phoneNumber.length()).toString().replaceAll("[^\\d\\+\\*#]+", ""));
        }
      }
    });

    // A long press empties the field. Returning true consumes the event, so no click follows.
    deleteBtn.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        phoneNumberField.setText("");
        return true;
      }
    });

    // One listener instance serves every key; only keys 1 and 0 also get it as a long-click
    // listener.
    DialpadKeyListener keyListener = new DialpadKeyListener();

    // The three arrays are parallel and indexed the same way. In the letters array, a 0 marks a
    // key with no letters (1, * and #).
    int[] buttonResIds = new int[] {  R.id.btn_1, R.id.btn_2, R.id.btn_3,
                                    R.id.btn_4, R.id.btn_5, R.id.btn_6,
                                    R.id.btn_7, R.id.btn_8, R.id.btn_9,
                                    R.id.btn_0, R.id.btn_asteriks, R.id.btn_sharp};

    int[] numberResIds = new int[]  { R.string.btn_1, R.string.btn_2,R.string.btn_3,
                                      R.string.btn_4, R.string.btn_5, R.string.btn_6,
                                      R.string.btn_7, R.string.btn_8,R.string.btn_9,
                                      R.string.btn_0, R.string.btn_asteriks, R.string.btn_sharp };

    int[] lettersResIds = new int[] { 0, R.string.btn_2_add, R.string.btn_3_add,
                                      R.string.btn_4_add, R.string.btn_5_add, R.string.btn_6_add,
                                      R.string.btn_7_add, R.string.btn_8_add, R.string.btn_9_add,
                                      R.string.btn_0_add, 0, 0};

    View v;
    // j counts only the buttons actually found, so labels stay aligned with buttons only while
    // every listed id is present in the layout.
    for (int i = 0, j = 0; i < buttonResIds.length; i++) {

      int buttonId = buttonResIds[i];

      if ((v = view.findViewById(buttonId)) != null) {
       v.setLayoutParams(keyLayoutParams);
       v.setOnClickListener(keyListener);

       // The tag's label is the text a click appends to the field.
       DialpadKey tag = new DialpadKey();
       tag.label = getString(numberResIds[j]);
       if(lettersResIds[j] > 0) getString(lettersResIds[j]);
       v.setTag(tag);               

       ((TextView) v.findViewById(R.id.dialpad_key_number)).setText(numberResIds[j]);
       // In landscape the digit is sized from the key height; for example, a 120 px key gets a 100
       // px digit (120 / 1.2).
       if (orientation == Configuration.ORIENTATION_LANDSCAPE)
         ((TextView) v.findViewById(R.id.dialpad_key_number)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (keyLayoutParams.height / 1.2));
       
       // INVISIBLE keeps the letter row's space, so keys without letters stay the same height as
       // the others.
       if (lettersResIds[j] > 0)
        ((TextView) v.findViewById(R.id.dialpad_key_letters)).setText(lettersResIds[j]);
       else
        ((TextView) v.findViewById(R.id.dialpad_key_letters)).setVisibility(View.INVISIBLE);

       // Key 1 replaces its letter row with a voicemail icon, and a long press on it goes to the
       // voicemail path in DialpadKeyListener.
       if (buttonId == R.id.btn_1) {
        ((TextView) v.findViewById(R.id.dialpad_key_letters)).setVisibility(View.GONE);
        ((ImageView) v.findViewById(R.id.dialpad_key_voicemail)).setVisibility(View.VISIBLE);
        v.setOnLongClickListener(keyListener);
       }

       // A long press on key 0 inserts '+'.
       if (buttonId == R.id.btn_0)
         v.setOnLongClickListener(keyListener);
       
       j++;
      }
    }
  }

  /**
   * When legacy mode is on, the app is not ad-free, and the dialer was not opened from a dial
   * intent, it opens legacy mode and pops this fragment off the back stack before starting.
   */
  @Override
  public void onStart() {
    if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && !AppContext.isAdFree() && !fromDialIntent) {
      ((MainActivity)activity).openLegacyMode();
      getFragmentManager().popBackStack();
    }
    super.onStart();
  }

  @Override
  public void onStop() {
    // Clearing the flag here means the next start without a dial intent can redirect to legacy
    // mode again.
    fromDialIntent = false;
    super.onStop();
  }

  @Override
  public void setupToolbar() {
      // The toolbar gets four buttons, and the same menu resource also backs the popup and context
      // menus.
      CCANavBar actionBarBuilder = getNavBar();
      actionBarBuilder.setButtons(EnumSet.of(NavBarBtn.BTN_LOOKUP, NavBarBtn.BTN_FAVORITE, NavBarBtn.BTN_BLOCK, NavBarBtn.BTN_MORE),
                         R.menu.dialer_menu);
  }

  /**
   * With text in the field, BTN_BLOCK starts the block flow for that number. With an empty field,
   * it opens contacts filtered to blocked entries with the add dialog already open. BTN_MORE uses
   * a popup menu on API 11 and up, and otherwise the activity's context menu on the MORE button;
   * that case then falls through into the empty default.
   */
  @SuppressLint({"InlinedApi", "NewApi" })
  @Override
  public void onNavBarButton(NavBarBtn button) {
    switch(button) {
      case BTN_LOOKUP:
        openLookup();
        break;
      case BTN_FAVORITE:
        ((MainActivity)activity).showFragment(this, FavoritesFragment.class, null);
        break;
      case BTN_BLOCK:
        if (!TextUtils.isEmpty(phoneNumberField.getText().toString().trim())) {
          addToBlockedList();
        }
        else {
          Bundle bundle = new Bundle();
          bundle.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_BLOCKED.ordinal());
          bundle.putBoolean(ContactsFragment.EXTRA_OPEN_ADD_DIALOG, true);
          ((MainActivity)activity).showFragment(this, ContactsFragment.class, bundle);
        }
        break;
      case BTN_MORE:
        View view = getView();
        if (view == null) break;

        LogHelper.logDebug(this, "Clicked MORE");
        if (Build.VERSION.SDK_INT >= 11) {
          showMoreMenu(view);
        } else {
          activity.openContextMenu(view.findViewWithTag(NavBarBtn.BTN_MORE));
        }
      default:
    }
  }

  /**
   * The popup is anchored to the view tagged BTN_MORE inside this fragment's view, and its clicks
   * go through handleMenuItem.
   */
  @TargetApi(11)
  public void showMoreMenu(View view) {
    PopupMenu popup = new PopupMenu(activity, getView().findViewWithTag(NavBarBtn.BTN_MORE));
    MenuInflater inflater = popup.getMenuInflater();
    popup.setOnMenuItemClickListener(new PopupMenuItemListener());
    inflater.inflate(R.menu.dialer_menu, popup.getMenu());
    popup.show();
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    return handleMenuItem(menuItem);
  }
  
  @TargetApi(11)
  public class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      return handleMenuItem(item);
    }
  }

  /**
   * Shared by the popup and the context menu, so both offer the same actions. "Settings" forwards
   * a menu key-up with a null event to the activity. An unhandled item returns false on API 11 and
   * up, and otherwise defers to the superclass.
   */
  public boolean handleMenuItem(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.to_blacklist:
          addToBlockedList();
          return true;
      case R.id.to_allowedlist:
          addToAllowedList();
          return true;
      case R.id.contact:
          addToContacts();
          return true;
      case R.id.lookup:
          openLookup();
          return true;
      case R.id.settings:
          activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
          return true;
      case R.id.help:
          showHelp();
          return true;
    }
    if(Build.VERSION.SDK_INT >= 11) return false;
    return super.onContextItemSelected(menuItem);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = activity.getMenuInflater();
      inflater.inflate(R.menu.dialer_menu, menu);
  }
  
  /**
   * Computes the key height. Fixed elements take 148 dp, plus 48 dp when the premium service is
   * off, plus 64 dp in portrait. The remaining screen height is split over four rows. The result
   * is forced back to the minimum (48 dp in portrait, 40 dp in landscape) whenever it is below it
   * or more than 10% above it, so it always ends between the minimum and 1.1 times the minimum.
   * For example, if the minimum is 96 px and a 1280 px screen leaves 190 px per row, 190 exceeds
   * 105.6, so the height becomes 96.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
    orientation = activity.getResources().getConfiguration().orientation;

    int minButtonHeightDp = 48;
    int minButtonHeightPx = (orientation != Configuration.ORIENTATION_LANDSCAPE) ? DialogUtils.dpToPx(minButtonHeightDp) : DialogUtils.dpToPx(40); 
    
    // Fit four rows of keys into the height left by the other elements.
    DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
    int staticElementsDp = !Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() ? 48 + 148 : 148;
    staticElementsDp += (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 12 + 52;
    
    int staticElements = DialogUtils.dpToPx(staticElementsDp);    
    int buttonHeight = (dm.heightPixels - staticElements) / 4;

    if (buttonHeight < minButtonHeightPx)
        buttonHeight = minButtonHeightPx;
    else if (buttonHeight > minButtonHeightPx * 1.1)
        buttonHeight = minButtonHeightPx;
    
    // Width 0 with weight 3 lets the row's weights, not the content, set each key's width.
    keyLayoutParams = new TableRow.LayoutParams(0, buttonHeight, 3);
    keyLayoutParams.setMargins(DialogUtils.dpToPx(2), 0, DialogUtils.dpToPx(2), 0);
  }

  /**
   * Passes the field text as the lookup number, with an empty string when the field is empty.
   */
  public final void openLookup() {
    Bundle args = new Bundle();
    args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, phoneNumberField.getText().toString());
    if (phoneNumberField != null && TextUtils.isEmpty(phoneNumberField.getText().toString())) {
      args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
    }
    ((MainActivity)activity).showFragment(this, LookupFragment.class, args);
  }

  /**
   * Adds a contact only for a non-empty field; otherwise it shows an error toast.
   */
  public final void addToContacts() {
    if (phoneNumberField != null && phoneNumberField.getText() != null && phoneNumberField.getText().length() > 0) {
      BrowserUtils.addContact(activity, phoneNumberField.getText().toString(), null);
    }
    else {
      Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_adding_empty_number_to_contact), Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * An empty number shows a toast and stops. A failed allowed-list limit check stops silently.
   * Unless the "do not show" preference is set, a confirm dialog whose checkbox writes that
   * preference asks first; otherwise the number is added directly.
   */
  public final void addToAllowedList() {
    String number = "";
    if (phoneNumberField != null) {
      if (phoneNumberField.getText() != null) {
        number = phoneNumberField.getText().toString();
      }
    }
    if (TextUtils.isEmpty(number)) {
      Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_allowing_empty_number), Toast.LENGTH_SHORT);
      toast.show();
      return;
    } else if (!DialogUtils.checkAllowedLimit((MainActivity)activity, "ALLOWED_LIST_FULL")) {
      return;
    }
    if (!Preferences.Option.INTERNAL_TO_ALLOWEDIST_ALERT_DONOTSHOW.getBoolean()) {
      showConfirmDialog(R.string.to_whitelist_btn, R.string.no_btn, R.string.to_whitelist_title, getString(R.string.toallowedlist_dialog_msg, number), Preferences.Option.INTERNAL_TO_ALLOWEDIST_ALERT_DONOTSHOW);
    }
    else {
      addNumberToList(Constants.PermissionType.WHITE_LIST);
    }
  }

  /**
   * Same flow as addToAllowedList, but with the blocked-list limit, messages and preference.
   */
  public final void addToBlockedList() {
    String number = "";
    if (phoneNumberField != null) {
      if (phoneNumberField.getText() != null) {
        number = phoneNumberField.getText().toString();
      }
    }
    if (TextUtils.isEmpty(number)) {
      Toast toast = Toast.makeText(activity, getResources().getString(R.string.error_blocking_empty_number), Toast.LENGTH_SHORT);
      toast.show();
      return;
    } else if (!DialogUtils.checkBlockedLimit((MainActivity)activity, "BLOCKED_LIST_FULL")) {
      return;
    }
    if (!Preferences.Option.INTERNAL_TO_BLOCKLIST_ALERT_DONOTSHOW.getBoolean()) {
      showConfirmDialog(R.string.to_blacklist_btn, R.string.no_btn, R.string.to_blacklist_title, getString(R.string.toblocklist_dialog_msg, number), Preferences.Option.INTERNAL_TO_BLOCKLIST_ALERT_DONOTSHOW);
    }
    else {
      addNumberToList(Constants.PermissionType.BLACK_LIST);
    }
  }

  /**
   * Parses the field text and saves one entry covering calls, SMS and MMS. A false result from
   * save is reported as "already blocked" or "already allowed" in an OK-only dialog. Success shows
   * a toast.
   */
  public void addNumberToList(Constants.PermissionType listType) {
    if (phoneNumberField != null && phoneNumberField.getText() != null) {
      String phoneNumber = phoneNumberField.getText().toString();
      TelephoneNumber callInfo = AppContext.numberParser.parse(phoneNumber);
      BlacklistEntry2 filter = new BlacklistEntry2();
      filter.setNumber(callInfo);
      filter.channels = EnumSet.of(Constants.ContentType.CALL, Constants.ContentType.SMS, Constants.ContentType.MMS);
      filter.listType = listType;
      filter.number = callInfo;
      if (!filter.save()) {
        showConfirmDialog(0, R.string.ok_btn, 0, getString(listType == Constants.PermissionType.BLACK_LIST ? R.string.error_already_blocked : R.string.error_already_allowed), null);
      }
      else {
          Toast.makeText(activity, getResources().getString(listType == Constants.PermissionType.BLACK_LIST ? R.string.msg_add_to_block_list_success : R.string.msg_add_to_allowed_list_success), Toast.LENGTH_LONG).show();
      }
    }
    else {
      LogHelper.logWarning(this, "Number is null");
    }
  }

  /**
   * A resource id of 0 leaves out the title or that button. The checkbox is shown only when a
   * preference is given, and it writes that preference on every toggle, whether or not the dialog
   * is then confirmed. The positive action is chosen by comparing the button's resource id; for
   * example, to_blacklist_btn leads to addNumberToList with BLACK_LIST.
   */
  public void showConfirmDialog(int positiveButtonStringResId, int negativeButtonStringResId, int titleStringResId,
      String messageString, final Preferences.Option addToListMessagePK) {
    View v = DialogUtils.inflate(activity, R.layout.dialer_dialog);

    TextView tv = (TextView) v.findViewById(R.id.dialog_msg);
    tv.setText(messageString);

    if (addToListMessagePK != null) {
      v.findViewWithTag("dialog_cb").setVisibility(View.VISIBLE);
      ((CompoundButton)v.findViewWithTag("dialog_cb")).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          addToListMessagePK.set(isChecked);
        }
      });
    }
    else {
      v.findViewWithTag("dialog_cb").setVisibility(View.GONE);
    }

      AlertDialog.Builder builder = DialogUtils.createBuilder((Context) activity);

      if(titleStringResId > 0) builder.setTitle(titleStringResId);

    if(positiveButtonStringResId > 0) {
      builder.setPositiveButton(positiveButtonStringResId, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (positiveButtonStringResId == R.string.complaint_btn) {
            openComplaintForInput();
          }
          else if (positiveButtonStringResId == R.string.to_blacklist_btn) {
            addNumberToList(Constants.PermissionType.BLACK_LIST);
          }
          else if (positiveButtonStringResId == R.string.to_whitelist_btn) {
            addNumberToList(Constants.PermissionType.WHITE_LIST);
          }
          else if (positiveButtonStringResId == R.string.lookup_btn) {
            Bundle args = new Bundle();
            String number = phoneNumberField.getText().toString();
            if (TextUtils.isEmpty(number)) {
              args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
            }
            else {
              args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, number);
            }
            ((MainActivity)activity).showFragment(DialerFragment.this, LookupFragment.class, args);
          }
          else if (R.string.to_blacklist_after_report_btn == positiveButtonStringResId) {
            addNumberToList(Constants.PermissionType.BLACK_LIST);
          }
        }
      });
    }

    // A null listener just dismisses the dialog.
    if(negativeButtonStringResId > 0) builder.setNegativeButton(negativeButtonStringResId, null);

    dialog = builder.create();
    // Zero spacing lets the inflated layout fill the dialog.
    dialog.setView(v, 0, 0, 0, 0);
    dialog.show();
  }

  /**
   * Uses the field text when it is not blank, and otherwise the static phoneNumber.
   */
  public final void openComplaintForInput() {
    String number = phoneNumber;

    if (phoneNumberField != null && !TextUtils.isEmpty(phoneNumberField.getText().toString().trim())) {
      number = phoneNumberField.getText().toString();
    }

    ((MainActivity)activity).openComplaint(number.toString());
  }

  // Hidden service codes that switch account flags.
  public final void handleSecretCodeInput() {
    // Matches the whole field text exactly. The first case turns trial and premium on and enhanced
    // caller ID off, the second turns premium on, and the third turns premium and trial off.
    switch (phoneNumberField.getText().toString()) {
      case "*#87425362253#":
        Preferences.Option.IS_TRIAL_ENABLED.set(true);
        Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
        Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.set(false);
        break;
      case "*#7736486362253#":
        Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
        break;
      case "*#77364863472253#":
        Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(false);
        Preferences.Option.IS_TRIAL_ENABLED.set(false);
        break;
      // Marks SMS and MMS log entries for retry through retryPendingMessages.
      case "*#3245#":
        retryPendingMessages();
        break;
      default:
        // do nothing
    }
  }

  // Hidden diagnostic codes for sync, permissions and compatibility mode.
  public final void handleDiagnosticCodeInput() {
    // Runs on every non-empty text change, right after the service codes. The first case throws a
    // RuntimeException on purpose, out of the text watcher.
    switch (phoneNumberField.getText().toString()) {
      case "*#2727463#": // fail force
        throw new RuntimeException("Expected fail");
      // Shows both community store counts, the last sync time in absolute and relative form, and
      // the current compatibility mode's name.
      case "*#73784234636#":
        Toast.makeText(activity, "Community: " + new CommunityPrimaryStore().count() + "/" + new CommunitySecondaryStore().count() + ", last updated " +
            DateFormat.format("MM/dd/yyyy hh:mm:ss", Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.getLong()) + " (" +
            DateUtils.getRelativeTimeSpanString(Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.getLong(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS) + ")" +
                "\nCompatibility: " + CompatibilityManager.getCurrentMode().getName(), Toast.LENGTH_LONG).show();
        break;
      case "*#9748373884647#":
        Permission.WRITE_SETTINGS.request(this);
        break;
      case "*#25378946369#":
        Permission.SYSTEM_ALERT_WINDOW.request(this);
        break;
      // Resets the stored last-sync time to 0 before asking for an immediate sync.
      case "*#367237962#":
        Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.set(0L);
        ServerSync.syncNow();
        break;
      // These four cases pass null or one of three mode classes to forceMode, then report the
      // resulting current mode by name.
      case "*#3672366332886#":
        CompatibilityManager.forceMode(null);
        Toast.makeText(activity, getString(R.string.msg_forced_mode_enabled, CompatibilityManager.getCurrentMode().getName()), Toast.LENGTH_LONG).show();
        break;
      case "*#367236633482#":
        CompatibilityManager.forceMode(PrimaryCompatibilityMode.class);
        Toast.makeText(activity, getString(R.string.msg_forced_mode_enabled, CompatibilityManager.getCurrentMode().getName()), Toast.LENGTH_LONG).show();
        break;
      case "*#36723663354#":
        CompatibilityManager.forceMode(SecondaryCompatibilityMode.class);
        Toast.makeText(activity, getString(R.string.msg_forced_mode_enabled, CompatibilityManager.getCurrentMode().getName()), Toast.LENGTH_LONG).show();
        break;
      case "*#3672366337267864#":
        CompatibilityManager.forceMode(TertiaryCompatibilityMode.class);
        Toast.makeText(activity, getString(R.string.msg_forced_mode_enabled, CompatibilityManager.getCurrentMode().getName()), Toast.LENGTH_LONG).show();
        break;
      default:
    }
  }

  /**
   * Walks every call log entry from queryAll. Each entry with MMS or SMS content gets status 5 and
   * is saved; one with both is saved twice. A null or empty cursor does nothing, and a non-null
   * cursor is closed afterwards.
   */
  public final void retryPendingMessages() {
    CallLogEntry recoveryLogEntry = new CallLogEntry();
    Cursor statusCursor = recoveryLogEntry.queryAll();

    if (statusCursor != null && statusCursor.moveToFirst()) {
      do {
        recoveryLogEntry = new CallLogEntry();
        recoveryLogEntry.fromCursor(statusCursor);
        if (recoveryLogEntry.contentTypes.contains(Constants.ContentType.MMS)) {
          recoveryLogEntry.status = 5;
          recoveryLogEntry.save();
        }
        if (recoveryLogEntry.contentTypes.contains(Constants.ContentType.SMS)) {
          recoveryLogEntry.status = 5;
          recoveryLogEntry.save();
        }

      } while (statusCursor.moveToNext());
    }

    if (statusCursor != null)
      statusCursor.close();
  }
  
  /**
   * onClick vibrates for 25 ms on a new thread, then rebuilds the text from its digits, '+', '*'
   * and '#' and appends the key's label; for example, "+1 555-12" and key 3 give "+155513".
   * onLongClick strips and clears the text first, then handles 0 and 1.
   */
  public class DialpadKeyListener implements View.OnClickListener, View.OnLongClickListener {

  @Override
  public void onClick(View v) {
    final Vibrator vib = (Vibrator)(activity.getApplicationContext()).getSystemService(Context.VIBRATOR_SERVICE);
    Thread t = new Thread() {
      @Override
      public void run() {
        vib.vibrate(25);
      }
    };
    t.start();

    String number = phoneNumberField.getText().toString();
    phoneNumberField.setText("");
    phoneNumberField.append(number.replaceAll("[^\\d\\+\\*#]+", "") + ((DialpadKey)v.getTag()).label);
  }

  @Override
  public boolean onLongClick(View v) {
    String number = phoneNumberField.getText().toString().replaceAll("[^\\d\\+\\*#]+", "");
    phoneNumberField.setText("");

    if (v.getId() == R.id.btn_0) { // "+"
      phoneNumberField.append(number + "+");
      return true;
    }

    // The field is already cleared here and the stripped number is not put back, so a long press
    // on 1 leaves the field empty.
    if (v.getId() == R.id.btn_1) { // Voicemail
      if (hasVoicemailNumber()) {
        callVoicemail();
      }
      else {
        if (activity != null) {
          // A non-zero airplane-mode setting selects the airplane-mode message; otherwise the
          // generic "not ready" message is shown.
          boolean isAirplaneModeOn = Settings.System.getInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

          if (isAirplaneModeOn) {
            showConfirmDialog(0, R.string.ok_btn, R.string.error_voicemail_not_ready_title,
                getString(R.string.error_voicemail_request_during_airplane_mode), null);
          }
          else {
            showConfirmDialog(0, R.string.ok_btn, R.string.error_voicemail_not_ready_title,
                getString(R.string.error_voicemail_not_ready), null);
          }
        }
      }
      return true;
    }

    phoneNumberField.append(number + v.getTag().toString());
    return true;
  }
}

  /**
   * Tag object on each dialpad key; label is the text a click appends.
   */
  public static class DialpadKey {
	  public String label;
  }

  /**
   * True only when the telephony manager returns a non-null voicemail number. A SecurityException
   * is logged and counts as false.
   */
  public final boolean hasVoicemailNumber() {
    try {
      return getTelephonyManager().getVoiceMailNumber() != null;
    } catch (SecurityException e) {
      LogHelper.logInfo(this, "SecurityException is thrown. Maybe privilege isn't sufficient.");
    }

    return false;
  }

  /**
   * Dials the voicemail number when there is one. Unlike hasVoicemailNumber, it does not catch
   * SecurityException.
   */
  public void callVoicemail() {
    TelephonyManager telephonyManager = getTelephonyManager();
    String voiceMailLabel = telephonyManager.getVoiceMailNumber();

    if (voiceMailLabel != null)
      BrowserUtils.dial(activity, voiceMailLabel);
  }

  /**
   * Depends on activity, so it can only be used after onAttach.
   */
  public final TelephonyManager getTelephonyManager() {
    return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
  }
	
	
}
