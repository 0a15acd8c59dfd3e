/*
 * Shows a searchable contacts screen with three views picked from the filter bar: the full device
 * contact list, the blocked rules and the allowed rules. From it the user can call, message, look
 * up, add or delete entries. Almost every change (a filter switch, a search keystroke, a sync
 * notification, an add or a delete) sets needsReload and calls updateList. updateList queries
 * ContactLookup once to build the alphabetical index and again to feed ContactsAdapter, then sets
 * up the empty view, the group row and the add button. New rules go through showRuleEditDialog and
 * addToList, which may defer the save to an area-code question dialog. The filter index and search
 * text are written to a Bundle that is handed to the host's StateHost when the view is destroyed,
 * and are read back through restoreState in onCreate and onActivityCreated.
 */
package com.zentatix.android.everycallcontrol;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.AlphabeticalIndexView;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.CCANavBarFilter;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;
import com.seltavio.cca.ui.RecentCallsAndMessagesPicker;

import java.util.Arrays;
import java.util.EnumSet;

import unnamed.AppContext;
import unnamed.BaseFragment2;
import unnamed.BlacklistEntry2;
import unnamed.BrowserUtils;
import unnamed.ContactGroups;
import unnamed.ContactInfo;
import unnamed.ContactLookup;
import unnamed.ContactsAdapter;
import unnamed.DialogUtils;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.StateHost;
import unnamed.SwipeTouchListener;

/**
 * <code>{@link ListFragment}</code> for the contacts tab
 * 
 */
public class ContactsFragment extends BaseFragment2 implements NotificationManager.Observer, ContactsAdapter.OnDeleteListener {

	/**
	 * Enum with contacts screen filter options for this screen
	 * 
	 */
	public static enum FilterOptions {
		/**
		 * Declaration order matters: onSaveInstanceState stores the ordinal and onCreate indexes
		 * values() with it (FO_ALL 0, FO_BLOCKED 1, FO_ALLOWED 2), so reordering these would
		 * restore a saved screen to the wrong filter.
		 */
		FO_ALL,
		FO_BLOCKED,
		FO_ALLOWED
	}

	/**
	 * Enum with contacts screen actions for this screen
	 * 
	 */
	enum DialogActions {
		/**
		 * Carried from the menu handlers through performAction into the number-choice dialog,
		 * where each switch handles all three values.
		 */
		DA_DIAL, DA_LOOKUP, DA_SEND_MESSAGE
	}

	/**
	 * Lets the popup menu on Honeycomb and later share the context-menu logic: each click is
	 * forwarded to handleContextItem, whose return value tells the popup whether the click was
	 * handled.
	 */
	@TargetApi(11)
	class MoreMenuClickListener implements PopupMenu.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return handleContextItem(item);
		}

	}

	public final static String EXTRA_GROUP = ContactsFragment.class.getName() + ".EXTRA_GROUP";

	/**
	 * onSaveInstanceState writes the filter ordinal under this key, and onCreate reads it back,
	 * defaulting to FO_BLOCKED's ordinal when the key is absent.
	 */
	public final static String EXTRA_FILTER_INDEX = ContactsFragment.class.getName() + ".EXTRA_FILTER_INDEX";
	/**
	 * onCreate copies a non-null value stored under this key into pendingFilterText, and
	 * onActivityCreated then puts it back into the search box.
	 */
	public final static String EXTRA_FILTER_TEXT = ContactsFragment.class.getName() + ".EXTRA_FILTER_TEXT";
	/**
	 * When restored state holds true here, onActivityCreated removes the key and simulates a
	 * plus-button press, so the add flow opens once per restore and not on every later restore.
	 */
	public final static String EXTRA_OPEN_ADD_DIALOG = ContactsFragment.class.getName() + ".EXTRA_OPEN_ADD_DIALOG";

	/**
	 * Static, so the value outlives this instance and is shared by all instances.
	 * onSaveInstanceState falls back to it when the search box is not available.
	 */
	private static String pendingFilterText = "";
	/**
	 * Key under which onDestroyView hands the saved Bundle to the StateHost, for example
	 * "ContactsFragment_state".
	 */
	private static final String stateKey = ContactsFragment.class.getSimpleName() + "_state";

	/**
	 * Marks that the list has to be reloaded
	 */
	private boolean needsReload = false;

	private EditText searchBox;
	private ContactsAdapter listAdapter;

	/**
	 * Swipe-to-delete touch handler of the list
	 */
	SwipeTouchListener swipeListener;

	/**
	 * Set by casting the host in onCreate and used in onDestroyView, so the host must implement
	 * StateHost and be attached by onCreate.
	 */
	private StateHost stateHost;

	private CCANavBar navBar;
	private CCANavBarFilter filterBar;

	/**
	 * The FO_ALL start value is replaced in onCreate by FO_BLOCKED or by the saved index, so the
	 * blocked list is the default first screen.
	 */
	private FilterOptions filterOption = FilterOptions.FO_ALL;

	/**
	 * Shortcut for dialog types 0 and 2, which need only the contact and the action. The trailing
	 * nulls are read only by type 1.
	 */
	private void showActionDialog(int type, final ContactLookup contact, final DialogActions action) {

		buildActionDialog(type, contact, action, null, null, null, null);
	}

	/**
	 * Builds a dialog depending on the type: a notice that the contact has
	 * no phone numbers, a question whether to add the whole area code, or
	 * a choice between several phone numbers of the contact.
	 * 
	 * 
	 * @param type - type of the built dialog
	 * @param contact - contact that is being called or looked up
	 * @param action - type of the action (DIAL,LOOKUP,SMS)
	 * @param permission - Permission to set
	 * @param number - number with the area code from the preferences
	 * @param e164 - number as entered
	 * @param name - contact's name
	 */
	private void buildActionDialog(int type, final ContactLookup contact, final DialogActions action,
			final Constants.PermissionType permission, final TelephoneNumber number, final String e164, final String name) {

		// Dialog labels come from the contact's phone numbers. The type 1 call passes a null
		// contact, so numbers and pnumbers stay null and that branch never reads them.
		ContactInfo c = contact == null ? null : contact.getContactInfo();
		final ContactInfo.ContactDetail[] pnumbers = contact == null ? null : c.phoneNumbers;
		CharSequence[] numbers = pnumbers == null ? null : new CharSequence[pnumbers.length];
		if (pnumbers != null)
			for (int i = 0, len = pnumbers.length; i < len; i++) {
				numbers[i] = pnumbers[i].toString();
			}

		AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
		// Type 0 shows a plain notice, type 1 asks the area-code question, and type 2 lists the
		// numbers. Type 1's buttons call addToList again with a non-null flag, so the question is
		// never asked twice for the same entry.
		switch (type) {
		case 0:

			builder.setMessage(R.string.contact_no_phones).setPositiveButton(android.R.string.ok, null);
			break;
		case 1:
			BlacklistEntry2 bleditor = new BlacklistEntry2();
			bleditor.setLookupNumber(number);
			builder.setMessage(R.string.contact_message_is_it_area_code).setPositiveButton(R.string.yes_btn,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int _which) {
					// "Yes" saves the number built from the preferences area code. Passing true
					// makes addToList give it the AREA_CODE mask.
					addToList(permission, number.toString(), name, true);
					refreshContacts();
				}
			}).setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int _which) {
					// "No" saves the number exactly as typed. Passing false skips both the
					// area-code prompt and the area-code mask.
					addToList(permission, e164, name, false);
					refreshContacts();
				}
			});
			break;
		case 2:
			switch (action) {
			case DA_DIAL:
				builder.setTitle(R.string.contact_choose_number_dial);
				break;
			case DA_LOOKUP:
				builder.setTitle(R.string.contact_choose_number_lookup);
				break;
			case DA_SEND_MESSAGE:
				builder.setTitle(R.string.contact_choose_number_sms);
				break;
			}

			// The list index `which` follows the same order as pnumbers, because numbers was
			// filled from pnumbers index by index, so it maps straight back to the chosen
			// ContactDetail.
			builder.setItems(numbers, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (pnumbers == null) {
						return;
					}
					String selectedNumber = pnumbers[which].toString();

					switch (action) {
					case DA_DIAL:
						callNumber(selectedNumber);
						break;
					case DA_LOOKUP:
						lookupNumber(selectedNumber);
						break;
					case DA_SEND_MESSAGE:
						sendSms(selectedNumber);
						break;
					}
				}
			});
			break;

		default:
			break;
		}

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Invoked when the user selects the contact option
	 * 
	 * @param e - the {@link ContactLookup} object of the clicked item
	 * @param action - the action to perform (CALL, LOOKUP or SEND SMS)
	 */
	private void performAction(final ContactLookup e, final DialogActions action) {
		// With zero numbers the notice is shown, with exactly one the action runs at once without
		// a dialog, and with two or more the user picks from the type 2 dialog.
		ContactInfo c = e.getContactInfo();
		if (c == null) {
			Logger.error(this, "Android contact cannot be found");
			return;
		}

		if (c.phoneNumbers.length == 0) {
			showActionDialog(0, e, action);
		} else if (c.phoneNumbers.length == 1) {
			String selectedNumber = c.phoneNumbers[0].toString();

			switch (action) {
			case DA_DIAL:
				callNumber(selectedNumber);
				break;
			case DA_LOOKUP:
				lookupNumber(selectedNumber);
				break;
			case DA_SEND_MESSAGE:
				sendSms(selectedNumber);
				break;
			}
		} else {
			showActionDialog(2, e, action);
		}
	}

	/**
	 * Called to add a contact to the contacts list
	 * 
	 * @param permission - the permission to set
	 * @param e164 - telephone number of the contact you are adding
	 * @param name - the name of the contact you are adding (can be null)
	 * @param shouldAddToAreacode - whether to add whole area code
	 * @return true if contact was added
	 */
	private boolean addToList(Constants.PermissionType permission, String e164, String name, Boolean shouldAddToAreacode) {
		// A successful parseAreaCode takes precedence: the area-code number replaces the full
		// parse, and hasAreaCode later turns the rule into an ARBITRARY-mask pattern.
		TelephoneNumber number = AppContext.phoneParser.parse(e164);
		TelephoneNumber areaCode = AppContext.phoneParser.parseAreaCode(e164);
		boolean hasAreaCode = false;
		if (areaCode != null) {
			hasAreaCode = true;
			number = areaCode; // override E164 phone number with the area code phone number
		}

		// If not controlling area code yet
		if (!hasAreaCode && shouldAddToAreacode == null && !number.isShortCode() && !number.isInternational() && !number.isAreaCode()) {
			TelephoneNumber areaCodePref = AppContext.phoneParser.applyDefaultAreaCode(number.toString());

			// Should we add an area code which is set in preferences?
			if (areaCodePref != null) {
				buildActionDialog(1, null, null, permission, areaCodePref, e164, name);
				return true;
			}
		}

		// The parsed number becomes both the lookup number and the entry's number. The branches
		// below may add a pattern and a mask on top.
		BlacklistEntry2 editor = new BlacklistEntry2();
		editor.setLookupNumber(number);

		editor.number = number;

		// Null means the user was not asked and false means they declined. Only an explicit true
		// gives the entry the area-code pattern.
		if (shouldAddToAreacode != null && shouldAddToAreacode) {
			editor.setPatternNumber(number);
			editor.mask = TelephoneNumber.Mask.AREA_CODE;
		}

		// Digits are counted after stripping every non-digit, so "+49 (30)" becomes "4930". Input
		// such as "abc" leaves "", returns false, and the edit dialog shows its error.
		if (hasAreaCode) {
			// Check whether user has entered valid numbers.
			String digits = e164.replaceAll("\\D", "");

			if (digits.length() == 0) {
				return false;
			}

			editor.setPatternNumber(number);
			editor.mask = TelephoneNumber.Mask.ARBITRARY;
			// The pattern uses the parsed area code, while the number keeps the text as the user
			// entered it as its raw form.
			editor.number.setRaw(e164);
		}

		// Every rule saved here covers calls, SMS and MMS. The save result goes back to the
		// caller, which shows an error on false.
		editor.contentTypes = EnumSet.of(Constants.ContentType.CALL, Constants.ContentType.SMS, Constants.ContentType.MMS);
		editor.permission = permission;
		editor.name = name;

		return editor.save();
	}

	/**
	 * Called to check whether some string is a valid telephone number
	 * 
	 * @param number - the string to diagnose
	 * @return true if it is a valid contact
	 */
	public static boolean isPhoneNumber(String number) {
		// Null from the parser means not a number. Otherwise the whole canonical form must be an
		// optional leading + followed only by digits: "+15551234" passes, while "555 1234" or
		// anything with letters fails.
		TelephoneNumber tn = AppContext.phoneParser.parse(number);
		if (tn == null) {
			return false;
		} else {
			return tn.toString().matches("^\\+?\\d+");
		}
	}

	/**
	 * Called to confirm deletion
	 * 
	 * @param position - position in the list of the clicked item
	 */
	private void confirmDelete(final int position) {
		AlertDialog.Builder builder;
		// In the full contact list a delete removes the device contact and its lookup entry. In
		// the rule lists only the rule is removed.
		if (filterOption == FilterOptions.FO_ALL) {
			builder = DialogUtils.createBuilder(activity);
			builder.setTitle(getResources().getString(R.string.delete_contact_title))
					.setMessage(getResources().getString(R.string.delete_contact_content)).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.delete_contact), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {

							// The row is fetched by position when the user confirms, so the
							// position refers to the adapter's cursor at that moment.
							Cursor c = (Cursor) getListAdapter().getItem(position);
							ContactLookup e = new ContactLookup().fromCursor(c);

							// The device contact is matched by its _id on the contact's uri. Any
							// throwable is swallowed so the lookup-side delete below still runs.
							try {
								AppContext.getContext().getContentResolver()
										.delete(e.getContactInfo().uri, "_id = ?", new String[] { String.valueOf(e.getContactInfo().id) });
							} catch (Throwable e1) {
								// Failure to delete the Android contact is ignored
							}

							Boolean result = e.delete();

							// The sync request, the toast and the reload happen only when the
							// delete succeeded. The dialog is closed either way.
							if (result) {
								PermissionHelper.requestSync();
								Toast.makeText(activity, R.string.done, Toast.LENGTH_LONG).show();
								refreshContacts();
							}
							dialog.cancel();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int _id) {
							dialog.cancel();
						}
					});
		} else {
			builder = DialogUtils.createBuilder(activity);
			builder.setTitle(getResources().getString(R.string.delete_rule_title))
					.setMessage(getResources().getString(R.string.delete_rule_content)).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int id) {
							Cursor c = (Cursor) getListAdapter().getItem(position);

							// If the column is missing or unreadable, the error is logged and the
							// row is treated as a plain rule and deleted as a BlacklistEntry2.
							Boolean pseudoContact = false;
							try {
								pseudoContact = c.getInt(c.getColumnIndex(ContactLookup.PSEUDO_CONTACT_COLUMN)) > 0;
							} catch (Throwable e) {
								Logger.error(this, "Unable get pseudo column");
							}

							Boolean result = null;

							// A pseudo contact is reloaded by key and kept, but stripped to
							// UNSPECIFIED permission with no content types, so it leaves the rule
							// lists without its record being deleted.
							if (pseudoContact) {
								ContactLookup e = new ContactLookup().fromCursor(c);
								e = e.load(e.getKey());
								Logger.dumpCursor(this, c);
								e.permission = Constants.PermissionType.UNSPECIFIED;
								e.contentTypes = EnumSet.noneOf(Constants.ContentType.class);

								result = e.save();
							} else {
								BlacklistEntry2 e = new BlacklistEntry2().fromCursor(c);

								result = e.delete();
							}

							if (result) {
								Toast.makeText(activity, R.string.done, Toast.LENGTH_LONG).show();
								refreshContacts();
							}
							dialog.cancel();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int _id) {
							dialog.cancel();
						}
					});
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Called to call the number
	 * 
	 * @param e164 - E164 phone number to call
	 */
	private void callNumber(String e164) {
		// A detached fragment or empty input is ignored without feedback. Input that fails
		// isPhoneNumber gets a short toast instead of a dial.
		if (activity == null || TextUtils.isEmpty(e164)) {
			return;
		}

		if (!isPhoneNumber(e164)) {
			Toast.makeText(activity, activity.getString(R.string.error_number_is_invalid), Toast.LENGTH_SHORT).show();
		} else {
			BrowserUtils.dial((Context) activity, e164);
		}
	}

	/**
	 * Called to send SMS to the different telephone number
	 * 
	 * @param e164 - E164 phone number
	 */
	private void sendSms(String e164) {
		if (activity == null || TextUtils.isEmpty(e164)) {
			return;
		}

		// Messages go to the app's own ComposeActivity with an sms: uri carrying the number, for
		// example sms:+15551234.
		Intent intent = new Intent(activity, ComposeActivity.class);
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setData(Uri.fromParts("sms", e164, null));
		startActivity(intent);
	}

	/**
	 * Called to open the lookup screen for a number
	 * 
	 * @param e164 - phone number to look up
	 */
	private void lookupNumber(String e164) {
		if (activity == null || TextUtils.isEmpty(e164)) {
			return;
		}

		// Opens LookupFragment inside the host with the number under its lookup key. The cast
		// requires the host to be MainActivity.
		Bundle extras = new Bundle();
		extras.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, e164);
		((MainActivity) activity).openFragment(this, LookupFragment.class, extras);
	}

	@Override
	public void onDeactivate() {
		// Hides the keyboard and stops listening for sync events while inactive. registerObservers
		// subscribes again when the fragment is activated.
		super.onDeactivate();
		DialogUtils.hideKeyboard(activity, getView());
		NotificationManager.unsubscribe(this);
	}

	private boolean hasContactsPermission() {
		// Rule lists are read from the app's own data, so only the full contact list needs the
		// contacts permission group.
		return !filterOption.equals(FilterOptions.FO_ALL) || Permission.GROUP_CONTACTS.isGranted();
	}

	/**
	 * Called to update the state of the permission prompt view
	 */
	private void updatePermissionState() {
		View contentView = getView();
		if (contentView == null) {
			return;
		}

		// With permission, the prompt is hidden and the search box shown. Without it, the adapter
		// is emptied, search and groups are hidden, and the empty view shows the HTML permission
		// text with a button that requests the permission.
		if (hasContactsPermission()) {
			contentView.findViewById(R.id.ask_for_permission_btn).setVisibility(View.GONE);
			((TextView) contentView.findViewById(R.id.empty)).setGravity(Gravity.CENTER);
			contentView.findViewById(R.id.ask_for_permission_title).setVisibility(View.GONE);
			contentView.findViewById(R.id.searchTxtBox).setVisibility(View.VISIBLE);
		} else {
			listAdapter.changeCursor(null);
			contentView.findViewById(R.id.searchTxtBox).setVisibility(View.GONE);

			View emptyView = contentView.findViewById(R.id.empty);
			if (emptyView != null) {
				((TextView) emptyView).setText(Html.fromHtml(DialogUtils.loadAsset("permissions/contacts_perms.html", activity)));
				((TextView) emptyView).setGravity(Gravity.LEFT);

				Button askForPermissionBtn = ((Button) contentView.findViewById(R.id.ask_for_permission_btn));
				askForPermissionBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Permission.GROUP_CONTACTS.request(ContactsFragment.this);
					}
				});
				askForPermissionBtn.setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.groups).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called to refresh contacts list
	 */
	private void refreshContacts() {
		// Forces a reload whatever the flag held before, then tells the adapter its data changed.
		needsReload = true;
		updateList();

		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Called to update contacts list
	 */
	private void updateList() {
		// The reload is skipped when permission is missing, nothing is pending, or the view is
		// gone. In the last two cases needsReload keeps its value, so a later call with a view in
		// place still reloads.
		if (!hasContactsPermission()) {
			return;
		}

		View view = getView();
		if (!needsReload || view == null) {
			return;
		}

		if (searchBox == null) {
			searchBox = ((EditText) view.findViewById(R.id.searchTxtBox));
		}

		// Any text counts as a search, even spaces, because the check is on the raw text, not the
		// trimmed text.
		boolean isFiltering = !TextUtils.isEmpty(searchBox.getText());

		needsReload = true;

		View groups = view.findViewById(R.id.groups);

		// Get a list of selected groups
		String value = Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.getString().trim();
		String[] selectedGroups = null;
		if (!TextUtils.isEmpty(value)) {
			selectedGroups = value.split(";");
		}

		// The label shows how many groups are selected out of all group ids, for example 2
		// selected of 3. It is updated only when at least one group is selected.
		if (groups != null) {

			// Groups are shown only for the full contact list without a search
			groups.setVisibility(!filterOption.equals(FilterOptions.FO_ALL) || isFiltering || !ContactGroups.hasGroups() || !ContactGroups.isEnabled()//
					? View.GONE
					: View.VISIBLE);

			if (selectedGroups != null && selectedGroups.length > 0) {
				((TextView) groups.findViewById(R.id.name)).setText(getString(R.string.groupsWithCount, selectedGroups.length,
						ContactGroups.getGroupIds().length));
			}
		}

		// Query contacts
		String searchString = searchBox.getText() != null ? searchBox.getText().toString().replaceAll("[\\s\\-\\(\\)\\+/#]+",
				"") : "";
		Cursor allData;
		if (isFiltering) // clear the empty view text while searching
		{
			((TextView) getView().findViewById(R.id.empty)).setText("");
		}

		boolean sortByLastName = Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean();

		// Load data set
		switch (filterOption) {
		case FO_ALL: // Get both allowed and blocked
			// This first query is used only to build the alphabet index and is closed right after.
			// The list gets a second query with different flags in the switch below. While
			// searching, the group restriction is dropped so all groups are searched.
			allData = new ContactLookup().query(null, searchString, isFiltering ? null : selectedGroups, true, true, sortByLastName);
			break;
		case FO_ALLOWED:
			allData = new ContactLookup().query(Constants.PermissionType.WHITE_LIST, searchString, null, true, true, sortByLastName);
			break;
		case FO_BLOCKED:
			allData = new ContactLookup().query(Constants.PermissionType.BLACK_LIST, searchString, null, true, true, sortByLastName);
			break;
		default:
			allData = null;
		}

		// Create the alphabet index
		String alphaIndex = null;
		// The names of all rows are sorted and joined with no separator: "Bob", "Al" gives
		// "AlBob". Any throwable, for example from a null name during sorting, leaves alphaIndex
		// null, so the index view is hidden.
		if (allData != null && allData.moveToFirst()) {
			String[] allNames = new String[allData.getCount()];
			try {
				int displayNameColumn = ContactLookup.getNameColumnIndex(allData, sortByLastName);
				int i = 0;
				do {
					allNames[i++] = allData.getString(displayNameColumn);
				} while (allData.moveToNext());

				Arrays.sort(allNames);

				alphaIndex = TextUtils.join("", allNames);
			} catch (Throwable t) {
				Logger.warn(this, "Error building alpha index", t);
			}
		}

		// Closed here because this cursor serves only the index; the adapter receives a fresh
		// cursor below.
		if (allData != null) {
			allData.close();
		}

		// Setup the view to handle the generated index
		AlphabeticalIndexView indexView = (AlphabeticalIndexView) view.findViewById(R.id.alpha_index);

		if (alphaIndex != null) {
			listAdapter.setAlphaIndex(alphaIndex);

			indexView.setAlphabet(alphaIndex);

			indexView.setVisibility(View.VISIBLE);

		} else {
			indexView.setVisibility(View.GONE);
		}

		// The icon and empty text start as the blocked-list variant. FO_ALL and FO_ALLOWED
		// override them, and FO_BLOCKED keeps the defaults.
		Drawable emptyContactsViewIcon = activity.getResources().getDrawable(R.drawable.cop_cch_grey);

		int emptyTextResourceId = R.string.contacts_empty_blocked_list;
		switch (filterOption) {
		case FO_ALL:
			Logger.debug(this, "Filter option is ALL");

			// The second swapData argument is true only when no search is active, in every branch.
			listAdapter.swapData(new ContactLookup().query(null, searchString, isFiltering ? null : selectedGroups, false, false, sortByLastName),
					!isFiltering);

			emptyTextResourceId = R.string.contacts_empty_contacts_list;

			break;
		case FO_ALLOWED:
			Logger.debug(this, "Filter option is ALLOWED");

			emptyContactsViewIcon = activity.getResources().getDrawable(R.drawable.cop_allow);

			listAdapter.swapData(
					new ContactLookup().query(Constants.PermissionType.WHITE_LIST, searchString, null, true, false, sortByLastName),
					!isFiltering);

			emptyTextResourceId = R.string.contacts_empty_allowed_list;

			break;
		case FO_BLOCKED:
			Logger.debug(this, "Filter option is BLOCKED");

			emptyContactsViewIcon = activity.getResources().getDrawable(R.drawable.cop_block);

			listAdapter.swapData(
					new ContactLookup().query(Constants.PermissionType.BLACK_LIST, searchString, null, true, false, sortByLastName),
					!isFiltering);
		}

		view.findViewById(R.id.empty).setVisibility(View.GONE);

		// The empty layout is inflated into the empty view only once; the check for
		// emptyListView_content stops duplicate copies on later reloads. On screens with density
		// above 1.0 the text is placed below the image.
		if (listAdapter.isEmpty() && view.findViewById(R.id.emptyListView_content) == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.empty_contacts_list, (ViewGroup) view.findViewById(android.R.id.empty));

			float scale = getResources().getDisplayMetrics().density;

			if (scale > 1.0) {

				View txtContainer = view.findViewById(R.id.empty_contacts_text);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtContainer.getLayoutParams();
				lp.addRule(RelativeLayout.BELOW, R.id.img);
				txtContainer.setLayoutParams(lp);
			}
		}

		// Setup the view to handle the new/empty list
		View emptyListContent = activity.findViewById(R.id.emptyListView_content);

		// The empty content gets the filter's icon and HTML text, and every image in that text is
		// drawn as the add icon at its natural size. It is shown when the list is empty and hidden
		// whenever a search is active, even if nothing matched.
		if (emptyListContent != null) {
			((ImageView) emptyListContent.findViewById(R.id.img)).setImageDrawable(emptyContactsViewIcon);
			((TextView) emptyListContent.findViewById(R.id.empty_contacts_text)).setText(Html.fromHtml(
					activity.getString(emptyTextResourceId),
					new Html.ImageGetter() {

						@Override
						public Drawable getDrawable(String source) {
							Drawable d = activity.getResources().getDrawable(R.drawable.ic_content_add_circle_outline);
							d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
							return d;
						}
					}, null));

			if (listAdapter.isEmpty()) {
				emptyListContent.setVisibility(View.VISIBLE);
			}

			if (isFiltering) {
				emptyListContent.setVisibility(View.GONE);
			}
		}

		// The flag is cleared only after a full reload, and the swipe handler is reset once the
		// adapter holds new data.
		needsReload = false;
		swipeListener.reset();

		// Set Add contacts button state
		if (isFiltering && !filterOption.equals(FilterOptions.FO_ALL) || listAdapter.isEmpty()) // Showing only when searching a rule list or the list is empty
		{
			Drawable addButtonDrawable = activity.getResources().getDrawable(R.drawable.ic_content_add_circle_outline);

			int height = addButtonDrawable.getIntrinsicHeight();
			int width = addButtonDrawable.getIntrinsicWidth();

			addButtonDrawable.setBounds(0, 0, width, height);

			searchBox.setCompoundDrawables(null, null, addButtonDrawable, null);

			// A tap on the right-hand drawable acts as the add button
			final int touchThreshold = width + DialogUtils.dpToPx(20);

			View.OnTouchListener addContactFromFiltered = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View _v, MotionEvent event) {
					// Only finger-up is checked. Returning false for all other touches lets the
					// EditText handle them normally.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getRawX() >= (searchBox.getRight() - touchThreshold)) {
							ContactsFragment.this.onNavBarButtonClick(CCANavBar.NavBarBtn.BTN_PLUS);

							return true;
						}
					}
					return false;
				}
			};

			searchBox.setOnTouchListener(addContactFromFiltered);
		} else // Just toggle the drawable
		{
			// Outside those cases the add icon and its tap handler are removed, so the search box
			// behaves like a plain field.
			searchBox.setCompoundDrawables(null, null, null, null);
			searchBox.setOnTouchListener(null);
		}
	}

	/**
	 * Common method to create <code>{@link AlertDialog}</code>, correctly attach elements and
	 * show it to the user
	 * 
	 * @param cancelText - text of the cancel button
	 * @param submitText - text of the submit button, also selects the target list
	 * @param titleText - title of the dialog
	 * @param phone - phone number to prefill
	 * @param name - name to prefill
	 * @param hasAreaCode - whether to show the arbitrary number hint
	 */
	public void showRuleEditDialog(int cancelText, int submitText, int titleText, String phone, String name, boolean hasAreaCode) {

		// Go by the view ids here: number_field is the layout's name field and is filled with the
		// contact name, while name_field is the phone field with the phone-number formatting
		// watcher.
		if (activity == null) {
			Logger.error(this, "Activity is null");
			return;
		}

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialog_view = inflater.inflate(R.layout.rule_edit, null);

		if (dialog_view == null) {
			Logger.error(this, "Dialog not inflated");
			return;
		}

		final TextView error_field = ((TextView) dialog_view.findViewById(R.id.dialog_error_msg));
		final TextView warning_field = ((TextView) dialog_view.findViewById(R.id.dialog_warning));

		warning_field.setVisibility(View.GONE);

		final EditText number_field = ((EditText) dialog_view.findViewById(R.id.name_field));
		number_field.setHint(R.string.msg_name);
		number_field.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		number_field.setText(TextUtils.isEmpty(name) ? "" : name);

		final EditText name_field = ((EditText) dialog_view.findViewById(R.id.phone_field));
		name_field.addTextChangedListener(new android.telephony.PhoneNumberFormattingTextWatcher());
		name_field.setHint(R.string.msg_phone_number);
		name_field.setInputType(InputType.TYPE_CLASS_TEXT);

		warning_field.setText(R.string.block_arbitrary_help);
		warning_field.setVisibility(hasAreaCode ? View.VISIBLE : View.GONE);

		name_field.setText(!TextUtils.isEmpty(phone) ? phone : "");

		// The search text is used as the phone only when phone is null; an empty string does not
		// trigger it. Calling append after clearing leaves the cursor at the end.
		if (searchBox != null && phone == null && !TextUtils.isEmpty(searchBox.getText().toString().trim())) {
			String nominatedPhoneNumber = searchBox.getText().toString();
			name_field.setText("");
			name_field.append(nominatedPhoneNumber);
		}

		DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
			// Clearing the search box on cancel fires its text watcher, which reloads the list.
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Clean search box whenever we cancel dialog
				searchBox.setText("");
			}
		};

		final DialogInterface.OnClickListener poz_btn_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Clicks that arrive after the fragment is detached are ignored.
				if (name_field == null || name_field.getText() == null || !isAdded()) {
					return;
				}

				String number = name_field.getText().toString().trim();
				String name = number_field.getText().toString();

				// An empty number shows an inline error and returns. Because the neutral button's
				// click handler is replaced below, the dialog stays open for a correction.
				if (TextUtils.isEmpty(number) && error_field != null) {
					error_field.setText(((Context) activity).getResources().getString(R.string.error_empty_number));
					error_field.setVisibility(View.VISIBLE);
					return;
				}

				error_field.setVisibility(View.GONE);

				// submitText also picks the target list. Only to_blacklist_add_btn and
				// to_whitelist_add_btn save; any other id leaves the click without effect.
				if (submitText == R.string.to_blacklist_add_btn) {
					Boolean result = addToList(Constants.PermissionType.BLACK_LIST, number, name, null);

					// False from addToList (a failed save, or an area-code entry with no digits)
					// shows an error and keeps the dialog open. True also covers the case where
					// the save moved to the area-code dialog.
					if (!result && error_field != null) {
						error_field.setText(((Context) activity).getResources().getString(R.string.error_something_wrong));
						error_field.setVisibility(View.VISIBLE);
						return;
					}

					searchBox.setText("");
					needsReload = true;

					updateList();

					dialog.cancel();
				} else if (submitText == R.string.to_whitelist_add_btn) {
					Boolean result = addToList(Constants.PermissionType.WHITE_LIST, number, name, null);

					if (!result && error_field != null) {
						error_field.setText(((Context) activity).getResources().getString(R.string.error_something_wrong));
						error_field.setVisibility(View.VISIBLE);
						return;
					}

					searchBox.setText("");
					refreshContacts();

					dialog.cancel();
				}
			}
		};

		AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
		if (titleText > 0) {
			builder.setTitle(titleText);
		}

		if (cancelText > 0) {
			builder.setNegativeButton(cancelText, negativeButtonListener);
		}

		if (submitText > 0) {
			// Submit is attached as the neutral button. Both the keyboard Done action and the
			// replaced click handler below target BUTTON_NEUTRAL.
			builder.setNeutralButton(submitText, poz_btn_listener);
		}

		final AlertDialog dialog = builder.create();
		// The custom view is set with zero spacing on all sides before show.
		dialog.setView(dialog_view, 0, 0, 0, 0);
		dialog.show();

		// Pressing Done on the keyboard clicks the neutral button, so typed input goes through the
		// same validation as a tap.
		name_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
					handled = true;
				}
				return handled;
			}
		});

		// Keeps the soft keyboard visible while the dialog is open.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// The button exists only after show. Replacing its click handler bypasses the
		// AlertDialog's automatic dismiss, so the dialog closes only through dialog.cancel() on
		// success.
		Button btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				poz_btn_listener.onClick(dialog, AlertDialog.BUTTON_NEUTRAL);
			}
		});

		name_field.requestFocus();
	}

	@Override
	public void onDeleteRequested(View v) {
		// Maps the swiped row's view back to its list position so confirmDelete can read that row
		// from the adapter.
		confirmDelete(getListView().getPositionForView(v));
	}

	@Override
	public void onNotification(final NotificationManager.Event obj, Class<?> observedClass, final Object param) {
		// Notifications may arrive off the main thread, so all view work is posted to the UI
		// thread.
		Logger.debug(this, "Received update from " + observedClass.getSimpleName() + " on " + obj.toString());

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// DATA_SYNC_BEGIN only turns the syncing indicator on. DATA_SYNC_FINISH turns it
				// off and reloads, and any other subscribed event, such as DATA_SYNC_UPDATE, just
				// reloads.
				if (obj == NotificationManager.Event.DATA_SYNC_BEGIN) {
					getNavBar().setSyncing(true);
					return;
				} else if (obj == NotificationManager.Event.DATA_SYNC_FINISH) {
					getNavBar().setSyncing(false);
				}

				needsReload = true;
				updateList();// apply changes
			}
		});
	}

	@Override
	public void onNavBarButtonClick(CCANavBar.NavBarBtn btn) {
		super.onNavBarButtonClick(btn);

		if (btn == CCANavBar.NavBarBtn.BTN_PLUS) {
			View v = getView();

			RecentCallsAndMessagesPicker callsAndMsgPicker
					= v == null ? null : (RecentCallsAndMessagesPicker) v.findViewById(R.id.recent_calls_and_messages_picker);

			// For the rule lists, the recent calls and messages picker offers sources when the
			// layout has one. Otherwise the edit dialog opens empty straight away. The list-size
			// checks run before the dialog in both cases.
			if (filterOption.equals(FilterOptions.FO_ALLOWED)) {
				RecentCallsAndMessagesPicker.OnPickListener contactCb = new RecentCallsAndMessagesPicker.OnPickListener() {
					@Override
					public void onPicked(String phone, String name, boolean hasAreaCode) {
						if (!DialogUtils.canAddAllowed((MainActivity) activity, "ALLOWED_LIST_FULL")) {
							return;
						}

						showRuleEditDialog(
								R.string.cancel_btn, R.string.to_whitelist_add_btn, R.string.to_whitelist_title,
								phone, name, hasAreaCode);
					}
				};

				if (callsAndMsgPicker != null) {
					callsAndMsgPicker.show(getString(R.string.menu_item_to_allowedlist),
							EnumSet.allOf(RecentCallsAndMessagesPicker.Options.class), contactCb);
				} else {
					contactCb.onPicked(null, null, false);
				}

			} else if (filterOption.equals(FilterOptions.FO_BLOCKED)) {
				RecentCallsAndMessagesPicker.OnPickListener contactCb = new RecentCallsAndMessagesPicker.OnPickListener() {
					@Override
					public void onPicked(String phone, String name, boolean hasAreaCode) {
						if (!DialogUtils.canAddBlocked((MainActivity) activity, "BLOCKED_LIST_FULL")) {
							return;
						}

						showRuleEditDialog(
								R.string.cancel_btn, R.string.to_blacklist_add_btn, R.string.to_blacklist_title,
								phone, name, hasAreaCode);
					}
				};

				if (callsAndMsgPicker != null) {
					callsAndMsgPicker.show(getString(R.string.menu_item_to_blocklist),
							EnumSet.allOf(RecentCallsAndMessagesPicker.Options.class), contactCb);
				} else {
					contactCb.onPicked(null, null, false);
				}

			} else if (filterOption.equals(FilterOptions.FO_ALL)) {
				// The full contact list hands off to the system contact editor. The text goes in
				// as the number when its normalized form is digits only, and as the name
				// otherwise.
				if (searchBox != null && !TextUtils.isEmpty(searchBox.getText().toString().trim())) {
					String nominatedNumber = searchBox.getText().toString();
					String numberOnly = AppContext.phoneParser.normalize(nominatedNumber);
					boolean isNumber = TextUtils.isDigitsOnly(numberOnly);

					if (isNumber) {
						BrowserUtils.addContact(activity, nominatedNumber, null);
					} else {// Is name
						BrowserUtils.addContact(activity, null, nominatedNumber);
					}

				} else {// No number or name give general panel
					BrowserUtils.addContact(activity, null, null);
				}
			}
		} else if (btn == CCANavBar.NavBarBtn.BTN_MORE) {
			Logger.info(this, "Clicked MORE");
			// Before Honeycomb there is no PopupMenu, so the context menu of the more button is
			// opened instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				showMoreMenu(getView());
			} else {
				activity.openContextMenu(this.getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
			}
		}
	}

	@Override
	public void setupNavBar(CCANavBar navBar) {
		filterBar = navBar.getFilter();
		// The filter offers blocked, allowed and contacts in that order. Legacy mode hides the
		// filter and shows a title.
		filterBar.addOption(R.string.filter_blocked, FilterOptions.FO_BLOCKED)
				.addOption(R.string.filter_allowed, FilterOptions.FO_ALLOWED)
				.addOption(R.string.filter_contacts, FilterOptions.FO_ALL);

		if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
			filterBar.setVisibility(View.GONE);

			navBar.showTitle();
		}

		// The nav bar gets only the more button with contacts_menu. The menus check
		// hasButton(BTN_PLUS) to decide whether to show their own add item.
		navBar.setButtons(EnumSet.of(CCANavBar.NavBarBtn.BTN_MORE), R.menu.contacts_menu);

		this.navBar = navBar;
	}

	@Override
	public void showHelpOverlay(HelpOverlayViewContainer helpOverlayView) {
		super.showHelpOverlay(helpOverlayView);

		// Hints are laid out against the root view, with the fragment container as fallback.
		ViewGroup v = (ViewGroup) getView().getRootView();
		if (v == null) {
			v = (ViewGroup) getView().findViewById(R.id.fragment_container);
		}

		// Show the add button in the search box
		if (TextUtils.isEmpty(searchBox.getText()) || !listAdapter.isEmpty()) {
			Drawable addButtonDrawable = activity.getResources().getDrawable(R.drawable.ic_content_add_circle_outline);

			int height = addButtonDrawable.getIntrinsicHeight();
			addButtonDrawable.setBounds(0, 0, addButtonDrawable.getIntrinsicWidth(), height);

			searchBox.setCompoundDrawables(null, null, addButtonDrawable, null);
		}

		final HelpOverlayView overlayView = helpOverlayView.getOverlay();

		CCANavBarFilter filterContainerView = getNavBar().getFilter();

		// Each hint is anchored to a view with a direction and two offsets. The plus-button text
		// depends on whether contacts or rules are shown.
		overlayView.addHint(getNavBar().findButton(CCANavBar.NavBarBtn.BTN_PLUS), getString(
				filterOption == FilterOptions.FO_ALL ? R.string.help_add_contacts : R.string.help_add_rules), v,
				HelpOverlayView.Direction.SOUTH, 8, 48);

		overlayView.addAlignedHint(getView().findViewById(R.id.searchTxtBox), getString(R.string.help_search_form), v,
				HelpOverlayView.Direction.SOUTH, 0, 32, 5);

		overlayView.addHint(filterContainerView, getString(R.string.help_filters), v, HelpOverlayView.Direction.SOUTH_WEST,
				4, 16);

		overlayView.addHint(getView().findViewById(R.id.plusPlaceholder), getString(R.string.help_search_form_add_new), v,
				HelpOverlayView.Direction.SOUTH, 0, 2);

		// The more-info hint points at the first visible row and is added only when the list has
		// rows and that row view exists.
		if (listAdapter != null && !listAdapter.isEmpty()) {
			int i = getListView().getFirstVisiblePosition();
			ViewGroup listItemView = (ViewGroup) getListItemView(i);
			if (listItemView != null) {
				overlayView.addHint(listItemView.findViewById(R.id.next_arrow), getString(R.string.help_contact_more_info), v,
						HelpOverlayView.Direction.SOUTH, -90, 16);
			}
		}

		final HelpOverlayView view = helpOverlayView.getOverlay();

		// Loads the help page that matches the current filter.
		switch (filterOption) {
		case FO_ALL:
			view.loadPage("contacts-all.html");
			break;
		case FO_ALLOWED:
			view.loadPage("contacts-allowed.html");
			break;
		case FO_BLOCKED:
			view.loadPage("contacts-blocked.html");
			break;
		}

		helpOverlayView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFilterChanged(Object item, boolean fromUserInput) {
		// Order matters: the filter is stored before updatePermissionState and updateList read it.
		// The search box is cleared so the new filter starts unfiltered, and the list scrolls back
		// to the top.
		if (getView() != null) {
			DialogUtils.hideKeyboard(activity, getView());
		}

		super.onFilterChanged(item, fromUserInput);
		needsReload = true;
		filterOption = (FilterOptions) item;
		updatePermissionState();
		searchBox.setText("");

		if (getView() != null) {
			getListView().setSelection(0);
		}

		updateList();
	}

	/**
	 * Handles a click on an item of the context or popup menu
	 * 
	 * @param item clicked
	 * @return true if handler did handle click event
	 */
	public boolean handleContextItem(MenuItem item) {
		Logger.debug(this, "clicked item: " + item.getTitle());

		View view = getView();
		if (view != null) {
			DialogUtils.hideKeyboard(activity, view);
		}

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.settings: {
			// Settings is reached by forwarding a menu key-up to the activity with a null event.
			activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
			return true;
		}

		case R.id.dial: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			if (info == null) {
				return true;
			}

			// The row comes from the adapter position in the menu info. The pseudo column decides
			// whether it is a device contact or a plain rule.
			Cursor c = (Cursor) getListAdapter().getItem(info.position);
			Boolean pseudoContact = c.getInt(c.getColumnIndex(ContactLookup.PSEUDO_CONTACT_COLUMN)) > 0;

			// For a rule, the full entry is loaded by key. Its number is the target, or its name
			// when it has no number. Legacy mode dials directly; otherwise the app's dialer opens
			// with the target under "PhoneNumber".
			if (!pseudoContact) {
				BlacklistEntry2 e = new BlacklistEntry2().fromCursor(c);
				e = e.load(e.getKey());
				String target = null;

				if (e.number != null) {
					Logger.debug(this, "Phone from address: " + e.number);
					target = e.number.toString();

					if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
						BrowserUtils.dialNumber(getActivity(), e.number);
						return true;
					}
				} else {
					Logger.debug(this, "Phone from name: " + e.name);
					target = e.name;
				}

				// Request CCA's dialer
				Bundle extras = new Bundle();
				extras.putString("PhoneNumber", target);
				((MainActivity) activity).openFragment(this, DialerFragment.class, extras);

			} else {
				ContactLookup e = new ContactLookup().fromCursor(c);
				performAction(e, DialogActions.DA_DIAL);
			}

			return true;
		}

		case R.id.send_message: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			if (info == null) {
				return true;
			}

			Cursor c = (Cursor) getListAdapter().getItem(info.position);
			Boolean pseudoContact = c.getInt(c.getColumnIndex(ContactLookup.PSEUDO_CONTACT_COLUMN)) > 0;

			// Same resolution as dial: the rule's number, or its name when there is none, goes to
			// ComposeActivity as an sms: uri.
			if (!pseudoContact) {
				BlacklistEntry2 e = (new BlacklistEntry2()).fromCursor(c);
				e = e.load(e.getKey());
				String target = null;

				if (e.number != null) {
					Logger.debug(this, "Phone from address: " + e.number);
					target = e.number.toString();
				} else {
					Logger.debug(this, "Phone from name: " + e.name);
					target = e.name;
				}

				Intent intent = new Intent(activity, ComposeActivity.class);
				intent.setAction(android.content.Intent.ACTION_SEND);
				intent.setData(Uri.fromParts("sms", target, null));
				startActivity(intent);

			} else {
				ContactLookup e = (new ContactLookup()).fromCursor(c);
				performAction(e, DialogActions.DA_SEND_MESSAGE);
			}

			return true;
		}

		case R.id.lookup: {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			if (info == null) {
				return true;
			}

			Cursor c = (Cursor) getListAdapter().getItem(info.position);
			Boolean pseudoContact = c.getInt(c.getColumnIndex(ContactLookup.PSEUDO_CONTACT_COLUMN)) > 0;

			// Same resolution as dial, and the target opens in LookupFragment under its lookup
			// key.
			if (!pseudoContact) {
				BlacklistEntry2 e = (new BlacklistEntry2()).fromCursor(c);
				e = (new BlacklistEntry2()).load(e.getKey());
				String target = null;

				if (e.number != null) {
					Logger.debug(this, "Phone from address: " + e.number);
					target = e.number.toString();
				} else {
					Logger.debug(this, "Phone from name: " + e.name);
					target = e.name;
				}

				Bundle extras = new Bundle();
				extras.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, target);
				((MainActivity) activity).openFragment(this, LookupFragment.class, extras);
			} else {
				ContactLookup e = (new ContactLookup()).fromCursor(c);
				performAction(e, DialogActions.DA_LOOKUP);
			}

			return true;
		}

		case R.id.sort_by: {
			// Flips the sort preference and reloads. Both menus label this item with the order the
			// user can switch to.
			Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.set(!Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean());
			refreshContacts();
			return true;
		}

		case R.id.help: {
			showHelp();

			return true;
		}

		case R.id.add_contact_top_level: {
			// The only handled item that does not return true: it falls to the end, which returns
			// false on Honeycomb and later and defers to super on older versions.
			onNavBarButtonClick(CCANavBar.NavBarBtn.BTN_PLUS);

			break;
		}

		case R.id.delete: {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			if (info == null) {
				return true;
			}

			confirmDelete(info.position);

			return true;
		}

		default:
			break;
		}

		// On Honeycomb and later, unhandled items return false to the popup. Older versions pass
		// them to the superclass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Subscribes to data sync events and reloads the list
	 */
	public void registerObservers() {
		// Listens for the three sync events sent from PermissionHelper. The indicator is then set
		// from the current sync state, so it is right even if DATA_SYNC_BEGIN was missed.
		NotificationManager.subscribe(this, EnumSet.of(NotificationManager.Event.DATA_SYNC_BEGIN, NotificationManager.Event.DATA_SYNC_UPDATE,
				NotificationManager.Event.DATA_SYNC_FINISH), PermissionHelper.class);

		getNavBar().setSyncing(PermissionHelper.isSyncing());

		// No reload is requested while the help overlay should be shown.
		needsReload = !shouldShowHelp();

		updateList();
	}

	/**
	 * Used to create menu
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showMoreMenu(View _v) {
		// The popup is anchored to the nav bar's more button and routed through
		// MoreMenuClickListener.
		PopupMenu popup = new PopupMenu(activity, getNavBar().findButton(CCANavBar.NavBarBtn.BTN_MORE));
		MenuInflater inflater = popup.getMenuInflater();
		popup.setOnMenuItemClickListener(new MoreMenuClickListener());
		inflater.inflate(R.menu.contacts_menu, popup.getMenu());

		MenuItem addContact = popup.getMenu().findItem(R.id.add_contact_top_level);
		// The add item is shown only when the nav bar has no plus button. Its title follows the
		// filter: add contact, add to blocklist or add to allowlist.
		if (addContact != null && !getNavBar().hasButton(CCANavBar.NavBarBtn.BTN_PLUS)) {
			addContact.setVisible(true);
			addContact.setTitle(
					filterOption == FilterOptions.FO_ALL ? R.string.menu_item_add_contact
							: filterOption == FilterOptions.FO_BLOCKED ? R.string.menu_item_to_blocklist : R.string.menu_item_to_allowlist);
		}

		MenuItem sortBy = popup.getMenu().findItem(R.id.sort_by);
		if (sortBy != null) {
			// The sort item is labelled with the order the user would switch to.
			sortBy.setTitle(Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean()
					? R.string.menu_item_sort_by_firstname
					: R.string.menu_item_sort_by_lastname);
		}

		popup.show();
	}

	@Override
	public void onActivate() {
		super.onActivate();

		// With an empty search, any add icon left in the box is removed before observers are
		// registered and the list reloads.
		if (TextUtils.isEmpty(searchBox.getText())) {
			searchBox.setCompoundDrawables(null, null, null, null);
		}

		registerObservers();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// By default all non-negative group ids are chosen, or the only id if there is just one.
		// For example, ids {-1, 3, 5} give an array of length 2 and store "3;5".
		if (Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.getString().isEmpty()) {
			// By default choose all non-negative group ids (or the only one)
			Integer[] initValArr = new Integer[(ContactGroups.getGroupIds().length > 1
					? ContactGroups.getGroupIds().length - 1 : 1)];
			int idx = 0;
			for (int entryVal : ContactGroups.getGroupIds()) {
				if (entryVal >= 0 || ContactGroups.getGroupIds().length == 1) {
					initValArr[idx++] = entryVal;
				}
			}

			Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.set(TextUtils
					.join(";", initValArr));
		}

		// The adapter starts with no cursor; updateList supplies data through swapData.
		listAdapter = new ContactsAdapter(getActivity(), R.layout.contacts_listitem, null, this);
		setListAdapter(listAdapter);

		Bundle state = restoreState(savedInstanceState);

		// Selects the restored filter in the bar and puts the pending search text back. This needs
		// searchBox set in onCreateView and filterBar set in setupNavBar.
		filterBar.select(filterOption);
		searchBox.setText(pendingFilterText);

		if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
			// Legacy mode has no contacts view, so the title names the allowed list for everything
			// except FO_BLOCKED.
			getNavBar().setTitle(filterOption == FilterOptions.FO_BLOCKED ? R.string.legacy_blocked_list : R.string.legacy_allowed_list);
		}
		updateList();

		if (state != null && state.getBoolean(EXTRA_OPEN_ADD_DIALOG)) {
			state.remove(EXTRA_OPEN_ADD_DIALOG);

			onNavBarButtonClick(CCANavBar.NavBarBtn.BTN_PLUS);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handleContextItem(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host is stored only when it is already attached.
		if (activity != null) {
			stateHost = (StateHost) activity;
		}

		Bundle state = restoreState(savedInstanceState);

		// Blocked is the default filter; a saved index overrides it.
		filterOption = FilterOptions.FO_BLOCKED;

		if (state != null) {
			filterOption = FilterOptions.values()[state.getInt(EXTRA_FILTER_INDEX, FilterOptions.FO_BLOCKED.ordinal())];
			String filterText = state.getString(EXTRA_FILTER_TEXT);
			if (filterText != null) {
				pendingFilterText = filterText;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = activity.getMenuInflater();

		// A long press on the list gets the per-item menu. Other views, such as the more button,
		// get the screen menu with the same add and sort item rules as showMoreMenu.
		if (v.getId() == getListView().getId()) {
			inflater.inflate(R.menu.contacts_list_menu, menu);
		} else {
			inflater.inflate(R.menu.contacts_menu, menu);

			MenuItem addContact = menu.findItem(R.id.add_contact_top_level);
			if (addContact != null && !getNavBar().hasButton(CCANavBar.NavBarBtn.BTN_PLUS)) {
				addContact.setVisible(true);
				addContact.setTitle(
						filterOption == FilterOptions.FO_ALL ? R.string.menu_item_add_contact
								: filterOption == FilterOptions.FO_BLOCKED ? R.string.menu_item_to_blocklist
										: R.string.menu_item_to_allowlist);
			}

			MenuItem sortBy = menu.findItem(R.id.sort_by);
			if (sortBy != null) {
				sortBy.setTitle(Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean()
						? R.string.menu_item_sort_by_firstname
						: R.string.menu_item_sort_by_lastname);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.contacts_main, container, false);

		searchBox = (EditText) contentView.findViewById(R.id.searchTxtBox);
		// Formats phone input as it is typed in the search box.
		searchBox.addTextChangedListener(new android.telephony.PhoneNumberFormattingTextWatcher());

		return contentView;
	}

	@Override
	public void onDestroyView() {
		// The state is saved into the host before the view is torn down, so the filter and search
		// text survive the view being rebuilt.
		Bundle savedState = new Bundle();
		onSaveInstanceState(savedState);
		stateHost.saveState(stateKey, savedState);

		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's cursor is moved to the clicked row before reading it. Pseudo contacts open
		// ContactFragment, and plain rules open ContactTNFragment with the RULE type ordinal.
		Cursor c = listAdapter.getCursor();

		c.moveToPosition(position);

		ContactLookup e = new ContactLookup().fromCursor(c);
		Boolean pseudoContact = c.getInt(c.getColumnIndex(ContactLookup.PSEUDO_CONTACT_COLUMN)) > 0;

		Bundle extras = new Bundle();
		if (pseudoContact) {

			extras.putLong(ContactFragment.EXTRA_CONTACT_ID, e.id);
			((MainActivity) activity).openFragment(this, ContactFragment.class, extras);
		} else {
			extras.putLong(ContactTNFragment.EXTRA_ID_KEY, e.id);
			extras.putInt(ContactTNFragment.EXTRA_TYPE_KEY, ContactTNFragment.Type.RULE.ordinal());
			((MainActivity) activity).openFragment(this, ContactTNFragment.class, extras);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops sync notifications while paused; onResume subscribes again through
		// registerObservers.
		NotificationManager.unsubscribe(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		View everClearView = getView();

		if (everClearView == null) {
			return;
		}

		// Makes the content and the empty view visible, refreshes the permission prompt and
		// subscribes again before the delayed work runs.
		everClearView.findViewById(R.id.contacts_fragment).setVisibility(View.VISIBLE);
		everClearView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

		updatePermissionState();
		registerObservers();

		// Runs 50 ms later: it shows help if due, applies a pending widget request, then reloads.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				if (shouldShowHelp()) {
					showHelp();
				}

				// Widget action 2 opens the blocked list and 3 the allowed list. The preference is
				// reset to -1 so each request is applied only once.
				switch (Preferences.Option.INTERNAL_WIDGET_ACTION.getInt()) {
				case 2:// Show the blocked list
					filterBar.select(FilterOptions.FO_BLOCKED);

					Preferences.Option.INTERNAL_WIDGET_ACTION.set(-1);
					break;
				case 3:// Show the allowed list
					filterBar.select(FilterOptions.FO_ALLOWED);

					Preferences.Option.INTERNAL_WIDGET_ACTION.set(-1);
					break;
				}

				needsReload = !shouldShowHelp();

				if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
					// Legacy mode has no full contact view, so FO_ALL is mapped to FO_ALLOWED
					// before the title is set.
					if (filterOption == FilterOptions.FO_ALL) {
						filterOption = FilterOptions.FO_ALLOWED;
					}

					getNavBar().setTitle(filterOption == FilterOptions.FO_BLOCKED ? R.string.legacy_blocked_list : R.string.legacy_allowed_list);
				}

				updateList();
			}
		}, 50);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// Saves the filter ordinal and the current search text, or pendingFilterText when the
			// search box is unavailable.
			outState.putInt(EXTRA_FILTER_INDEX, filterOption.ordinal());

			String searchInput = searchBox == null || searchBox.getText() == null ? pendingFilterText : searchBox.getText().toString();

			outState.putString(EXTRA_FILTER_TEXT, searchInput);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registers the list for long-press menus and adds swipe-to-delete using the row's front
		// and delete view ids. The empty view is shown whenever the adapter has no rows.
		registerForContextMenu(getListView());

		swipeListener = new SwipeTouchListener(getListView(), R.id.front, R.id.delete);

		getListView().setOnTouchListener(swipeListener);
		getListView().setEmptyView(view.findViewById(android.R.id.empty));

		if (searchBox != null) {
			// Every keystroke in the search box requests a reload, so search results follow the
			// text live.
			searchBox.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s) {
					// Don't care
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Don't care
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
 // Query after user key-in
					needsReload = true;
					updateList();
				}
			});

			searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Do not fire it on focus gain
					if (!hasFocus) {
						DialogUtils.hideKeyboard(activity, getView());
					}
				}
			});
		}

		// If no contact groups exist, hide the interface
		if (!ContactGroups.hasGroups()) {
			// The group row and its click handler exist only when contact groups exist. A tap
			// opens GroupsFragment with empty extras.
			view.findViewById(R.id.groups).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.groups).setVisibility(View.VISIBLE);

			view.findViewById(R.id.groups).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle extras = new Bundle();
					((MainActivity) activity).openFragment(this, GroupsFragment.class, extras);
				}
			});
		}
	}

}
