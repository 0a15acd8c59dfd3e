/*
 * Runs a phone dialer screen: a number field with contact suggestions, an on-screen keypad, a call
 * button, and a navigation bar plus popup or context menu that act on the typed number. Keypad
 * presses rebuild the field text through KeyListener, and every text change is checked against two
 * tables of exact dial codes that change preferences, force a compatibility mode, request
 * permissions or show diagnostics. Block, allow, lookup, complaint and add-contact actions all
 * read the current field text; block and allow go through a confirmation dialog from showDialog
 * unless their "do not show" preference is set, then reach addToList. onAttach must run before
 * onViewCreated, since it builds the layout parameters the keypad keys receive, and pendingNumber
 * and fromDialIntent are static, so they outlive a single fragment instance.
 */
package com.zentatix.android.everycallcontrol;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.ContactsFragment.FilterOptions;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Constants.ContentType;
import com.seltavio.cca.core.configuration.Constants.PermissionType;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.CCANavBar.NavBarBtn;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;
import com.seltavio.cca.ui.help.overlay.dialer.HelpOverlayDialer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import unnamed.BaseFragment;
import unnamed.CcaManager;
import unnamed.CallLogEntry;
import unnamed.CommunityCounter;
import unnamed.ContactCounter;
import unnamed.ContactStats;
import unnamed.BlockRule;
import unnamed.ModeManager;
import unnamed.ModeOne;
import unnamed.ModeTwo;
import unnamed.ModeThree;
import unnamed.Logger;
import unnamed.AppContext;
import unnamed.ActionHelper;
import unnamed.UiUtils;
import unnamed.ContactSuggestionAdapter;

public class DialerFragment extends BaseFragment {
	/**
	 * Prefixed with the fully qualified class name so the key cannot collide with extras defined
	 * by other classes.
	 */
	protected static final String EXTRA_GOING_TO_EXTENDED_REPORT = DialerFragment.class.getName() + ".EXTRA_GOING_TO_EXTENDED_REPORT";

    /**
     * Shared with suggestionAdapter, which was built on this same list; onTextChanged refills it
     * in place rather than replacing it.
     */
    public ArrayList<String> suggestions = new ArrayList<String>();
	
	/**
	 * Static; set in onAttach from the current configuration and read again in onViewCreated to
	 * size the key labels in landscape.
	 */
	private static int orientation;

	private LinearLayout callButtonLayout;
	private ContactSuggestionAdapter suggestionAdapter;

	/**
	 * Static, so a number passed in the fragment arguments survives a new instance; it also fills
	 * the field on view creation, stands in for suggestion rows without a tag, and is the
	 * complaint number when the field is blank.
	 */
	static String pendingNumber = "";
	/**
	 * Computed once in onAttach and the same instance is set on every keypad key view.
	 */
	TableRow.LayoutParams keyLayout;
	AutoCompleteTextView numberInput = null;
	
	Activity activity = null;
	private AlertDialog dialog = null;
	
	/**
	 * Taken from the "FromDialIntent" argument and cleared in onStop; while true, onStart skips
	 * the legacy-mode redirect.
	 */
	private static boolean fromDialIntent = false;

	/**
	 * Acts only when the whole field text equals one of the fixed codes, so a longer number that
	 * merely contains a code does nothing; it runs on every non-empty text change from
	 * afterTextChanged.
	 */
	private void handleSpecialCodes() {
		 final String command = numberInput.getText().toString();
		 switch(command) {
		 	case "*#7736486362253#":
			    Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
			    break;
		 	case "*#77364863472253#":
		       	Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
			   	Preferences.Option.IS_TRIAL_ENABLED.set(true);
		       	break;
		 	case "*#3245#":
		 		clearMessageLog();
		 		break;
		 	case "*#87425362253#":
		    	Preferences.Option.IS_TRIAL_ENABLED.set(true);
		    	Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		    	Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.set(false);
		    	break;
		 	case "*#397678#":
		 		CcaManager.exportDatabase();
		 		break;
		 }
	}
	
	/**
	 * Second code table, checked right after handleSpecialCodes on the same text; the first case
	 * throws an unchecked exception that leaves the text watcher uncaught.
	 */
	private void handleInternalCodes() {
		 final String command = numberInput.getText().toString();
		 switch(command) {
		 	case "*#2727463#":
			   	throw new RuntimeException("Expected fail");
		 	case "*#25378946369#":
			   	Permission.SYSTEM_ALERT_WINDOW.request(this);
		       	break;
		 	case "*#9748373884647#":
			   	Permission.WRITE_SETTINGS.request(this);
		       	break;
		 	case "*#367237962#":
			   	//Force synchronization
			   	Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.set((long)0);
		    	ServerSync.sync();
		    	break;
		 	case "*#3672366332886#":
		 		// Passing null clears any forced mode, so the toast then shows whichever mode
		 		// ModeManager now reports as current.
		 		ModeManager.setForcedMode(null);
            	Toast.makeText(activity, getString(R.string.msg_forced_mode_enabled, 
            			ModeManager.getCurrentMode().getName()), Toast.LENGTH_LONG).show();
		 		break;
		 	case "*#367236633482#":
		 		ModeManager.setForcedMode(ModeOne.class);
            	Toast.makeText(activity, getString(R.string.msg_forced_mode_enabled, 
            			ModeManager.getCurrentMode().getName()), Toast.LENGTH_LONG).show();
		 		break;
		 	case "*#36723663354#":
		 		ModeManager.setForcedMode(ModeTwo.class);
            	Toast.makeText(activity, getString(R.string.msg_forced_mode_enabled, 
            			ModeManager.getCurrentMode().getName()), Toast.LENGTH_LONG).show();
		 		break;
		 	case "*#3672366337267864#":
		 		ModeManager.setForcedMode(ModeThree.class);
            	Toast.makeText(activity, getString(R.string.msg_forced_mode_enabled, 
            			ModeManager.getCurrentMode().getName()), Toast.LENGTH_LONG).show();
		 		break;
		 		
		 	case "*#73784234636#":
		 		// Diagnostic toast: two counts, the last community sync time as a formatted date,
		 		// and the same time as a relative span with one-second resolution.
		 		long contactCount = new ContactStats().count();
		 		long reportCount = new CommunityCounter().count();
		 		CharSequence syncTime = DateFormat.format("MM/dd/yyyy hh:mm:ss", Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.getLong());
		 		CharSequence relative = DateUtils.getRelativeTimeSpanString(Preferences.Option.INTERNAL_LAST_COMMUNITY_SYNC_TIME.getLong(), System.currentTimeMillis(), 1000);
		 		Toast.makeText(activity, "Community: " + contactCount + "/" + reportCount + ", last updated " 
		 				+ syncTime + " (" + relative + ")\n"
		 				+ "Compatibility: " + ModeManager.getCurrentMode().getName(), Toast.LENGTH_LONG).show();
		 		break;
		 }
	}
	
	/**
	 * An empty field still sends the lookup key, as an empty string, so LookupFragment always
	 * receives it.
	 */
	private void openLookup() {
		Bundle args = new Bundle();
		args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, numberInput.getText().toString());
		
		if (numberInput != null && TextUtils.isEmpty(numberInput.getText().toString()))
			args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
		
		((MainActivity)activity).showFragment(this, LookupFragment.class, args);
	}
	
	/**
	 * Flow: an empty field shows a toast; a full block list stops here; otherwise a confirmation
	 * dialog appears unless its do-not-show option is set. The dialog's positive button is
	 * to_blacklist_btn, which showDialog maps back to addToList(BLACK_LIST).
	 */
	private void blockNumber() { 
    	String number = "";
    	if (numberInput != null && numberInput.getText() != null) {
    		number = numberInput.getText().toString();
    	}
    	
    	if (TextUtils.isEmpty(number)) {
    		Toast.makeText(activity, getResources().getString(R.string.error_blocking_empty_number), Toast.LENGTH_SHORT).show();
    	} else {
            if (!UiUtils.checkBlockedListLimit((MainActivity)activity, "BLOCKED_LIST_FULL"))
            	return;
            
    		if (!Preferences.Option.INTERNAL_TO_BLOCKLIST_ALERT_DONOTSHOW.getBoolean()) {
            	showDialog(R.string.to_blacklist_btn, R.string.no_btn, R.string.to_blacklist_title, 
            			getString(R.string.toblocklist_dialog_msg, number),
            			Preferences.Option.INTERNAL_TO_BLOCKLIST_ALERT_DONOTSHOW);
            } else {
            	addToList(PermissionType.BLACK_LIST);
            }
    	}
    }
    
    /**
     * Mirror of blockNumber for the allowed list: same empty check, limit check and optional
     * confirmation, with to_whitelist_btn mapped to addToList(WHITE_LIST).
     */
    private void allowNumber() {
    	String number = "";
    	if (numberInput != null && numberInput.getText() != null) {
    		number = numberInput.getText().toString();
    	}
    	
    	if (TextUtils.isEmpty(number)) {
    		Toast.makeText(activity, getResources().getString(R.string.error_allowing_empty_number), Toast.LENGTH_SHORT).show();
    	} else {
            if (!UiUtils.checkAllowedListLimit((MainActivity)activity, "ALLOWED_LIST_FULL"))
            	return;
            
    		if (!Preferences.Option.INTERNAL_TO_ALLOWEDIST_ALERT_DONOTSHOW.getBoolean()) {
            	showDialog(R.string.to_whitelist_btn, R.string.no_btn, R.string.to_whitelist_title, 
            			getString(R.string.toallowedlist_dialog_msg, number),
            			Preferences.Option.INTERNAL_TO_ALLOWEDIST_ALERT_DONOTSHOW);
            } else {
            	addToList(PermissionType.WHITE_LIST);
            }
    	}
    }
    
    /**
     * Needs at least one character; the null third argument passes no extra data to
     * ActionHelper.addContact.
     */
    private void addToContacts() {
    	if (numberInput != null && numberInput.getText() != null && numberInput.getText().length() > 0) {
        	ActionHelper.addContact(activity, numberInput.getText().toString(), null);
        } else {
        	Toast.makeText(activity, getResources().getString(R.string.error_adding_empty_number_to_contact), Toast.LENGTH_LONG).show();
        }
    }
    
    private TelephonyManager getTelephonyManager() {
		return (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * True only when TelephonyManager returns a non-null voicemail number; a SecurityException
	 * counts as no voicemail, so a long press on 1 falls back to the error dialogs.
	 */
	private boolean hasVoicemailNumber() {
		try {
	    	String number = getTelephonyManager().getVoiceMailNumber();
	    	if (number != null)
	    		return true;
	    	else
	    		return false;
		} catch (SecurityException e) {
			Logger.warn(this, "SecurityException is thrown. Maybe privilege isn't sufficient.");
			return false;
		}
	}
	
	/**
	 * Uses the field text when it has any non-whitespace character, passing it untrimmed;
	 * otherwise falls back to pendingNumber.
	 */
	private void sendComplaint() { 
    	String number = pendingNumber; 
    	if (numberInput != null && !TextUtils.isEmpty(numberInput.getText().toString().trim())) { 
    		number = numberInput.getText().toString(); 
    	} 
    	 
    	((MainActivity)activity).openComplaint(number.toString()); 
    }
	
	/**
	 * Walks every row of the CallLogEntry query and sets action to 5 on each entry whose content
	 * types include MMS or SMS, saving it; an entry with both is saved twice with the same value.
	 * The cursor is closed afterwards.
	 */
	private void clearMessageLog() {
		Cursor cur = new CallLogEntry().query();

	    if (cur != null)
	      if (cur.moveToFirst())
	        do {
	          CallLogEntry callLogEntry = (new CallLogEntry()).fromCursor(cur);
	          if (callLogEntry.contentTypes.contains(Constants.ContentType.MMS)) {
	            callLogEntry.action = 5;
	            callLogEntry.save();
	          }
	          if (callLogEntry.contentTypes.contains(Constants.ContentType.SMS)) {
	            callLogEntry.action = 5;
	            callLogEntry.save();
	          }
	        } while (cur.moveToNext());
	    if (cur != null)
	      cur.close();
	  }
	
	/**
	 * positiveTextRes is both the button label and the action selector: the click handler compares
	 * it with known string ids, so a new positive label does nothing until a branch is added
	 * below. A value of 0 for a resource leaves that title or button out.
	 */
	public void showDialog(final int positiveTextRes, int negativeTextRes, int titleRes, String message,  
            final Preferences.Option option) {
		View dialogViev = UiUtils.inflate((Activity)activity, R.layout.dialer_dialog);
		((TextView)dialogViev.findViewById(R.id.dialog_msg)).setText(message);
		
    	// With an option, the checkbox is shown and writes the preference as soon as it is
    	// toggled, whichever button then closes the dialog.
    	if(option != null) {
    		dialogViev.findViewWithTag("dialog_cb").setVisibility(View.VISIBLE);
    		((CompoundButton)dialogViev.findViewWithTag("dialog_cb")).setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    option.set(isChecked);
                }
            });
        } else {
        	dialogViev.findViewWithTag("dialog_cb").setVisibility(View.GONE);
        }

		Builder builder = UiUtils.dialogBuilder(activity);
		// Zero means no title; addToList's error dialog and the voicemail dialogs rely on this by
		// passing 0.
		if (titleRes > 0)
			builder.setTitle(titleRes);

		if (positiveTextRes > 0) {
			builder.setPositiveButton(positiveTextRes,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Dispatches on the resource id captured from the enclosing call;
					// to_blacklist_btn and to_blacklist_after_report_btn both lead to
					// addToList(BLACK_LIST).
					if (positiveTextRes == R.string.complaint_btn)
						sendComplaint();
					else if (positiveTextRes == R.string.to_blacklist_btn)
						addToList(PermissionType.BLACK_LIST);
					else if (positiveTextRes == R.string.to_whitelist_btn)
						addToList(PermissionType.WHITE_LIST);
					else if (positiveTextRes == R.string.lookup_btn) {
						Bundle args = new Bundle();
						// The lookup branch rereads the field at click time, so edits made while
						// the dialog is open are used.
						String number = numberInput.getText().toString();
						
						if (TextUtils.isEmpty(number))
							args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
						else
							args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, number);

						((MainActivity)activity).showFragment(DialerFragment.this, LookupFragment.class, args);
					} else if (R.string.to_blacklist_after_report_btn == positiveTextRes) {
						addToList(PermissionType.BLACK_LIST);
					}
				}
			});
		}

		// A null listener means the negative button only closes the dialog.
		if (negativeTextRes > 0)
			builder.setNegativeButton(negativeTextRes, null);

		// Create new dialog
		dialog = builder.create();
		// Zero spacing on all sides places the inflated view flush in the dialog's content area;
		// the dialog is also kept in the dialog field.
		dialog.setView(dialogViev, 0, 0, 0, 0);
		dialog.show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showMoreMenu(View v) {
		PopupMenu popup = new PopupMenu(activity, 
		         getView().findViewWithTag(NavBarBtn.BTN_MORE));
		MenuInflater inflater = popup.getMenuInflater();
		popup.setOnMenuItemClickListener(new MenuItemListener());
		inflater.inflate(R.menu.dialer_menu, popup.getMenu());
		popup.show();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class MenuItemListener implements OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return handleMenuItem(item);
		}
	}

    /**
     * Parses the field text with AppContext.parser and builds a rule covering calls, SMS and MMS.
     * When add() returns false the dialog shows the already-blocked or already-allowed message,
     * with only an OK button; on success a toast confirms.
     */
    void addToList(PermissionType type) {
    	if (numberInput != null && numberInput.getText() != null) {
    		String numberString = numberInput.getText().toString();
	    	TelephoneNumber number = AppContext.parser.parse(numberString);
	        
	        BlockRule br = new BlockRule();
	        br.setNumber(number);
	        br.contentTypes = EnumSet.of(ContentType.CALL, ContentType.SMS, ContentType.MMS);
	        br.permissionType = type; 
	        br.number = number;
	        
	        boolean added = br.add();
	        
	        if (!added) {
	        	showDialog(0, R.string.ok_btn, 0, 
	        			getString((type == PermissionType.BLACK_LIST) ? R.string.error_already_blocked : R.string.error_already_allowed),
	        			null);
	        } else {
	        	Toast.makeText(activity, getResources().getString((type == PermissionType.BLACK_LIST) ? R.string.msg_add_to_block_list_success : R.string.msg_add_to_allowed_list_success), Toast.LENGTH_LONG).show();
	        }
    	} else {
    		Logger.error(this, "Number is null");
    	}
    }

    @Override
    @SuppressLint({ "InlinedApi", "NewApi" })
    public void onNavBarButton(NavBarBtn button) {
    	switch (button) {
		case BTN_LOOKUP:
			openLookup();
			break;
		case BTN_FAVORITE:
			((MainActivity)activity).showFragment(this, FavoritesFragment.class, null);
			break;
		case BTN_BLOCK:
			if (!TextUtils.isEmpty(numberInput.getText().toString().trim())) {
				blockNumber();
	        } else {
	        	Bundle args = new Bundle();
	        	args.putInt(ContactsFragment.EXTRA_FILTER_INDEX, FilterOptions.FO_BLOCKED.ordinal());
	        	args.putBoolean(ContactsFragment.EXTRA_OPEN_ADD_DIALOG, true);
	        	((MainActivity)activity).showFragment(this, ContactsFragment.class, args);
	        }
			break;
		case BTN_MORE:
			// getView is null when the view is not created yet or already destroyed; breaking here
			// avoids a null dereference.
			View v = getView();
			if (v == null)
				break;
			
			Logger.info(this, "Clicked " + "MORE");
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				showMoreMenu(v);
	        } else {
	        	activity.openContextMenu(v.findViewWithTag(NavBarBtn.BTN_MORE));
	        }
			break;
		default:
			break;
		}
    }

    @Override
    public void configureNavBar(CCANavBar navBar) {
    	// The menu resource given here is the same one the popup and context menu inflate.
    	navBar.setButtons(EnumSet.of(NavBarBtn.BTN_LOOKUP,
                NavBarBtn.BTN_FAVORITE,
                NavBarBtn.BTN_BLOCK,
                NavBarBtn.BTN_MORE),
                R.menu.dialer_menu);
    }
    
	@Override
	public void showHelpOverlay(HelpOverlayViewContainer horc) {
        super.showHelpOverlay(horc);
        
        // Check phone keyboard container first
        ViewGroup container = (ViewGroup) getView().findViewById(R.id.scroll_container);
        
        // If for some reason container is unavailable just add our overlay to dialer fragment container
        if (container == null) {
        	container = (ViewGroup) getView().getRootView().findViewById(R.id.fragment_container);
        }
        
        // Apply first scenario for dialer
        HelpOverlayView overlayView = horc.newOverlayView();
        HelpOverlayDialer.getInstance().applyFirstScenario(this, overlayView, container);
        
        // Apply second scenario for dialer
        overlayView = horc.newOverlayView();
        container = (ViewGroup)getView().getRootView();
        HelpOverlayDialer.getInstance().applySecondScenario(this, overlayView, container);	
        
        // Make container visible
        horc.setVisibility(View.VISIBLE);
	}
    
    /**
     * Shared handler for popup and context menu items. The settings entry forwards a menu key-up
     * to the activity with a null event. Unknown items return false on Honeycomb and later;
     * earlier versions call BaseFragment's onContextItemSelected through super, not this class's
     * override, so there is no loop.
     */
    public boolean handleMenuItem(MenuItem item) {
    	switch (item.getItemId()) {
        case R.id.lookup:
            openLookup();
            return true;
        case R.id.to_blacklist:
            blockNumber();
            return true;
        case R.id.to_allowedlist:
            allowNumber();
            return true;
        case R.id.contact:
            addToContacts();
            return true;
        case R.id.settings:
        	// Simulate the menu key to go to application settings
        	activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
            return true;
        case R.id.help:
        	showHelp();
            return true;
        default: {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		return false;
        	
        	// If for some reason we are here use default android handling
            return super.onContextItemSelected(item);
        }
    	}
    }

	/**
	 * Reached from a long press on the 1-key after hasVoicemailNumber has returned true; does
	 * nothing when the number is null.
	 */
	public void callVoicemail() {
		String voiceMail = getTelephonyManager().getVoiceMailNumber();
		if (voiceMail != null)
			ActionHelper.call((Context) activity, voiceMail);
	}
	
    @Override
    public void onAttach(Activity a) {
    	super.onAttach(a);

        activity = a;
        
        // get orientation
        orientation = activity.getResources().getConfiguration().orientation;

        int minHeight;
        // Minimum key height is 48 dp in portrait and 40 dp in landscape.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE)
        	minHeight = UiUtils.dp(48);
        else
        	minHeight = UiUtils.dp(40);
        
        int height = (AppContext.getContext().getResources().getDisplayMetrics().heightPixels);
        int additionalHeight = 0;
        
        if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean())
        	additionalHeight += 148;
        else
        	additionalHeight += 148;
        
        additionalHeight += orientation != Configuration.ORIENTATION_LANDSCAPE ? 64 : 0;

        // For example, in portrait with a screen height of 1920 px, dp(212) of 636 and dp(48) of
        // 144: (1920 − 636) / 4 = 321, above 158.4, so the height becomes 144.
        int itemHeight = (height - UiUtils.dp(additionalHeight)) / 4;

        // if the button height exceeds the minimum by more than 10% of the
        // minimum, use the min height instead
        if (itemHeight < minHeight)
        	itemHeight = (int) minHeight;

        // A value above the 10% band drops back to minHeight itself rather than to the band's
        // upper edge, so only values already inside the band are kept.
        if (itemHeight > minHeight * 1.1)
        	itemHeight = minHeight;
        
        // Zero width with weight 3 lets the keys in a row share its width equally; only the height
        // is fixed.
        keyLayout = new TableRow.LayoutParams(0, itemHeight, 3.0f);
        keyLayout.setMargins(UiUtils.dp(2), 0, UiUtils.dp(2), 0);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	 return handleMenuItem(item);
    }
    
    /**
     * Creates the contextmenu, not the optionsmenu (which is the one that hangs
     * off the 'Menu' button on the phone).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Inflates the same menu resource as the popup, so both menus share the item ids that
        // handleMenuItem switches on.
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.dialer_menu, menu);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialer_main, container, false);
	}
	
	@Override
	public void onStart() {
		// Redirects to legacy mode only when the preference is on, the platform is not supported
		// and the screen was not opened from a dial intent; super.onStart still runs after the
		// back stack pop.
		if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && !AppContext.isSupported() && !fromDialIntent) {
            ((MainActivity)activity).startLegacyMode();
            
            // Close the dialer fragment
            getFragmentManager().popBackStack();
        }

		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Cleared so a later start not caused by a dial intent can redirect again.
		fromDialIntent = false;
		super.onStop();
	}
	
	@Override
	public void onViewCreated(View id, Bundle savedInstanceState) {
		super.onViewCreated(id, savedInstanceState);

		// pre-initialize the dialer passed in the intent (if there is one)
		try {
			// Any exception while reading the arguments is caught and only logged at debug level;
			// the fields keep their earlier values.
			if (getArguments() != null && getArguments().containsKey("PhoneNumber")) {
				pendingNumber = getArguments().get("PhoneNumber").toString();
			}
			
			if (getArguments() != null && getArguments().containsKey("FromDialIntent")) {
				fromDialIntent = getArguments().getBoolean("FromDialIntent");
			}
		} catch (Exception e) {
			Logger.debug(this, "ARG_PHONE_NUMBER not found");
		}
        
		numberInput = (AutoCompleteTextView)id.findViewById(R.id.phonenumber);
		suggestionAdapter = new ContactSuggestionAdapter(this.activity, R.layout.dialer_filtered_listitem, suggestions);
		numberInput.setAdapter(suggestionAdapter);
		numberInput.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
						// Suggestion rows carry their number in the view tag; a missing or empty
						// tag falls back to pendingNumber.
						String number = (String)itemView.getTag();
						if (number == null || number.isEmpty())
							number = pendingNumber;
						numberInput.setText(number);
						// To prevent suggestions to be shown again
						numberInput.dismissDropDown();
						pendingNumber = number;
					}
		});
		numberInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
			@Override
            public synchronized void afterTextChanged(Editable e)
            {
				if (TextUtils.isEmpty(e))
					return;
				
                handleSpecialCodes();
                handleInternalCodes();
                super.afterTextChanged(e);
            }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(s.toString())) {
					ContactCounter counter = new ContactCounter();
					String[] result = counter.splitNumbers(s.toString());
					suggestions.clear();
					if (result.length > 0)
						suggestions.addAll(Arrays.asList(result));
                }
           }
		});
		numberInput.setText("");
		numberInput.append(pendingNumber);
		
        callButtonLayout = (LinearLayout)id.findViewById(R.id.call_btn_layout);
        callButtonLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials only with a non-empty field, recording the analytics event before the
				// call.
				if (numberInput.getText().length() > 0){
					Analytics.track(this, Analytics.Event.NUMBER_DIALED);
					ActionHelper.call((Context) activity, numberInput.getText().toString());
				}
			}
	   });
	   
	   ImageButton deleteBtn = (ImageButton)id.findViewById(R.id.backspace);
       deleteBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Removes the last character, then strips everything but digits, +, * and #; for
                // example "555-1234" becomes "555-123" and then "555123". Clearing and appending
                // leaves the cursor at the end.
                Editable text = numberInput.getText();
                if (text.length() > 0) {
                	numberInput.setText("");
                	numberInput.append(text.delete(text.length()-1, text.length()).toString().replaceAll("[^\\d\\+\\*#]+", ""));
                }
            }
        });
       
	   // Long press clears the whole field and consumes the event.
	   deleteBtn.setOnLongClickListener(new OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {
	        	numberInput.setText("");
	            return true;
	        }
	   });
       
	   // A single listener serves every key; it tells keys apart through the view tag and id.
	   KeyListener keyListener = new KeyListener();
		   
	   // Numeric keypad
	   int[] layouts = new int[]
	   { R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_0, R.id.btn_asteriks, R.id.btn_sharp };
	   int[] labels = new int[]
	   { R.string.btn_1, R.string.btn_2, R.string.btn_3, R.string.btn_4, R.string.btn_5, R.string.btn_6, R.string.btn_7, R.string.btn_8, R.string.btn_9, R.string.btn_0, R.string.btn_asteriks, 
	     R.string.btn_sharp };
	   int[] letters = new int[]
	   { 0, R.string.btn_2_add, R.string.btn_3_add, R.string.btn_4_add, R.string.btn_5_add, R.string.btn_6_add, R.string.btn_7_add, R.string.btn_8_add, R.string.btn_9_add, R.string.btn_0_add, 0,
	     0 };
	
	   int idx = 0;
	   for (int layoutId : layouts) {
		   View keyLayout = id.findViewById(layoutId);

		   if (keyLayout == null)
			   continue;

		   keyLayout.setLayoutParams(this.keyLayout);
		   keyLayout.setOnClickListener(keyListener);

		   KeyTag tag = new KeyTag();
		   // The label is what KeyListener.onClick appends to the field.
		   tag.label = getString(labels[idx]);
		   tag.letters = letters[idx] > 0 ? getString(letters[idx]) : "";

		   keyLayout.setTag(tag);

		   ((TextView) keyLayout.findViewById(R.id.dialpad_key_number)).setText(labels[idx]);
		   
		   // In landscape the digit size is the key height divided by 1.2, in pixels; for example,
		   // 144 px keys get 120 px text.
		   if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			   ((TextView) keyLayout.findViewById(R.id.dialpad_key_number)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((double) this.keyLayout.height/1.2));
		   }
		   
		   if (letters[idx] > 0)
			   ((TextView) keyLayout.findViewById(R.id.dialpad_key_letters)).setText(letters[idx]);
		   else
			   ((TextView) keyLayout.findViewById(R.id.dialpad_key_letters)).setVisibility(View.INVISIBLE);
	
		   // Add voicemail on the 1-key
		   if (layoutId == R.id.btn_1) {
			   ((TextView) keyLayout.findViewById(R.id.dialpad_key_letters)).setVisibility(View.GONE);
			   ((ImageView) keyLayout.findViewById(R.id.dialpad_key_voicemail)).setVisibility(View.VISIBLE);
			   keyLayout.setOnLongClickListener(keyListener);
		   }
	
		   // Add + on the 0-key
		   if (layoutId == R.id.btn_0)
			   keyLayout.setOnLongClickListener(keyListener);
	
		   idx++;
		}
	}
	
	/**
	 * Attached to each keypad view as its tag: label is the character appended on click, letters
	 * the text under the digit.
	 */
	static class KeyTag {
		public String label;

		public String letters;
	}

	/**
	 * Click appends the key label; long press handles + on 0, voicemail on 1, and otherwise
	 * appends the tag's string form.
	 */
	class KeyListener implements OnClickListener, OnLongClickListener {
		
		@Override
		public void onClick(View v) {
			// The 25 ms vibration runs on its own thread so the text update below does not wait
			// for it.
			final Vibrator vibrator = (Vibrator) activity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);	
			new Thread() {
				public void run() {
					vibrator.vibrate(25);
				}
			}.start();
			
			String text = numberInput.getText().toString();

			numberInput.setText("");
			// Strips formatting characters before appending the label; clearing then appending
			// keeps the cursor at the end and runs the text watcher again.
			numberInput.append(text.replaceAll("[^\\d\\+\\*#]+", "") + ((KeyTag) v.getTag()).label);
		}
		
		public KeyListener() {
			
		}

		@Override
		// Click and hold action
		public boolean onLongClick(View v) {
			// The field is cleared first, so every branch rebuilds it: 0 adds +, 1 leaves it with
			// the stripped digits and handles voicemail.
			String text = numberInput.getText().toString().replaceAll("[^\\d\\+\\*#]+", "");

			numberInput.setText("");
			if (v.getId() == R.id.btn_0) {
				numberInput.append(text + "+");
				return true;
			}

			if (v.getId() == R.id.btn_1) {
				if (hasVoicemailNumber())
					callVoicemail();
				else {
					boolean isAirplaneMode = false;

					if (activity != null) {
						// Reads the airplane mode setting, defaulting to 0 (off), only to pick
						// which voicemail error message to show.
						isAirplaneMode = (Settings.System.getInt(activity.getContentResolver(), 
				                Settings.System.AIRPLANE_MODE_ON, 0) != 0); 
						
						if (isAirplaneMode) {
							showDialog(0, R.string.ok_btn, R.string.error_voicemail_not_ready_title, 
		        					getString(R.string.error_voicemail_request_during_airplane_mode), null);
						} else {
							showDialog(0, R.string.ok_btn, R.string.error_voicemail_not_ready_title, 
		        					getString(R.string.error_voicemail_not_ready), null);
						}
					}
				}
				return true;
			}

			numberInput.append(text + v.getTag().toString());
			return true;
		}
	}
}
