/*
 * Shows one contact's phone numbers and lets the user choose whether the contact's calls and
 * messages are blocked or allowed, and which block action applies. onViewCreated loads the
 * contact, records its state key and registers for data-update events. onStart reloads the contact
 * and calls populatePhones, which builds one row per number and sets the three switches before
 * bindListeners attaches their handlers. Switch and context-menu handlers change the shared
 * contact object in place. onStop calls saveChanges, which stores the contact only when it differs
 * from the snapshot taken when the screen was filled, and then clears the contact.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import com.seltavio.cca.core.configuration.Constants;
import com.zentatix.android.everycallcontrol.MessagesFragment;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.seltavio.cca.core.sync.ServerSync;
import unnamed.BaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import unnamed.Contact;
import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BlacklistEntry2;
import com.seltavio.cca.core.configuration.Constants.BlockMode;
import unnamed.CallActions;
import unnamed.ContactInfo;
import unnamed.ContactInfo.ContactDetail;
import unnamed.BrowserUtils;
import unnamed.ContactLookup;
import unnamed.DialogUtils;
import unnamed.MessageAppInfo;
import com.seltavio.cca.core.input.TelephoneNumber;
import androidx.core.content.res.ResourcesCompat;
import com.seltavio.cca.core.configuration.Constants.ContentType;
import com.seltavio.cca.core.observer.NotificationManager.Event;
import com.seltavio.cca.core.observer.NotificationManager.EventListener;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;

@SuppressWarnings({"unused", "java:S1155"})
public class ContactFragment extends BaseFragment implements
		EventListener {

	// Argument key for the contact id, prefixed with this class's fully qualified name;
	// onViewCreated and onStart read it.
	public static final String extraIdKey = ContactFragment.class.getName() + "EXTRA_ID";

	// Set in onAttach and used for resources, the content resolver, dialogs and navigation.
	public Activity activity = null;

	public LinearLayout phonesList;
	public View blockingButton;
	public Dialog dialog;

	public ImageView contactImage;
	public TextView nameView;
	public TextView companyView;
	public CompoundButton allowAllSwitch, noCallSwitch, noMessagesSwitch;

	// Zero means the id has not yet been read from the arguments; onViewCreated and onStart read
	// extraIdKey only while it is zero.
	public long contactId = 0;
	// Each number's black-list state from populatePhones is ORed in here, and the switch handlers
	// combine it with the list type to decide whether the blocked mask shows.
	public boolean anyBlocked = false;
	// This field, listType and phoneTypeKey hold the values populatePhones read from the contact;
	// saveChanges compares the contact against them to detect edits.
	public BlockMode blockAction = BlockMode.DEFAULT;
	public ContactLookup contact;
	// State key taken in onViewCreated; if the contact's key differs later, saveChanges stores the
	// contact.
	public String contactKey;
	public Constants.PermissionType listType;
	public Integer phoneTypeKey = -1;

	// Only the number's string form reaches DialogUtils.composeMessage; the boolean argument is
	// not passed on.
	public final void logCallEntry(TelephoneNumber phone, boolean includeContactId) {
		DialogUtils.composeMessage(phone.toString());
	}

	// The cast requires the host activity to be a MainActivity, otherwise it throws
	// ClassCastException.
	public final void openFragment(Class<?> clazz, Bundle args) {
		((MainActivity) activity).showFragment(this, clazz, args);
	}

	// Rebuilds the whole screen from contact: one inflated row per number, the photo, the name,
	// the block-action text and the three switches. It runs from onStart and, through refresh,
	// after data updates.
	public void populatePhones() {
		final View v = getView();
		if (v == null)
			return;

		// Without phone details nothing can be shown, so the fragment removes itself from the back
		// stack.
		if (contact == null || contact.getDetails() == null || contact.getDetails().phones == null) {
			getFragmentManager().popBackStack();
			return;
		}

		ContactDetail[] phones = contact.getDetails().phones;

		final int count = phones.length;
		final long raw_id = contact.id;

		ContentResolver cr = activity.getContentResolver();

		final boolean inSystemBlacklist = contact.isInSystemBlacklist();

		// This test reads the contact's stored block action, so an unsupported action is reset
		// on every pass, the first one included.
		if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() &&
				((!AppContext.isSpamDefault() &&
						(contact.blockAction != BlockMode.IGNORE && contact.blockAction != BlockMode.DEFAULT))
						|| (AppContext.isSpamDefault() && contact.blockAction == BlockMode.PICKUP_HANGUP && Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean() == false))) {
			contact.blockAction = BlockMode.DEFAULT;
		}
		// Snapshot for saveChanges, taken after any reset above so an adjusted action counts as
		// the baseline.
		blockAction = contact.blockAction;
		listType = contact.listType;
		// Stores the channel set as the mask from ContentType.toMask, so saveChanges can compare
		// one integer instead of the set.
		phoneTypeKey = ContentType.toMask(contact.channels);

		Collection<String> starredNumbers;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows from an earlier pass are removed, so a refresh does not append a second copy of
		// each number.
		if (phonesList.getChildCount() > 0) {
			phonesList.removeAllViews();
		}

		// Collects every number that Contact.findByContact returns for this contact; rows whose
		// number is in this list show the starred icon.
		starredNumbers = new ArrayList<>();
		Contact adaptersContainer = new Contact();
		Cursor c = adaptersContainer.findByContact(contact.id);
		if (c != null && c.moveToFirst()) {
			do {
				adaptersContainer.fromCursor(c);
				String starredNumber = adaptersContainer.getNumber();
				if (starredNumber != null) {
					starredNumbers.add(starredNumber);
				}
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		for (int i = 0; i < count; i++) {

			ContactDetail entry = phones[i];

			View view = inflater.inflate(R.layout.phone_item, phonesList, false);

			if (view == null) {
				continue;
			}
			// Each number is checked separately. Any black-list row makes it blocked and any
			// white-list row makes it allowed, so one number can be both.
			BlacklistEntry2 blockItem = new BlacklistEntry2();
			boolean blocked = false;
			boolean allowed = false;
			// Update blocked status
			Cursor c1 = blockItem.query(entry.getPhoneNumber());
			if (c1 != null && c1.moveToFirst()) {
				do {
					blockItem = blockItem.fromCursor(c1);
					if (blocked || blockItem.listType == Constants.PermissionType.BLACK_LIST)
						blocked = true;
					if (allowed || blockItem.listType == Constants.PermissionType.WHITE_LIST)
						allowed = true;
				} while (c1.moveToNext());
			}
			if (c1 != null)
				c1.close();

			// Once a number is blocked, anyBlocked stays true for the rest of the pass.
			anyBlocked |= blocked;

			// Create ViewHolder to access the fields
			ViewHolder vh = new ViewHolder();
			vh.phoneEntry = entry;
			vh.number = entry.getPhoneNumber().toString();
			vh.starredIcon = view.findViewById(R.id.imageStarred);
			if (starredNumbers.contains(entry.getPhoneNumber().toString()))
				vh.starredIcon.setVisibility(View.VISIBLE);
			else
				vh.starredIcon.setVisibility(View.INVISIBLE);

			vh.blocked = blocked;
			vh.numberView = view.findViewById(R.id.phone_number);
			vh.numberView.setText(entry.getPhoneNumber().getFormatted());

			vh.typeView = view.findViewById(R.id.phone_type);
			vh.typeView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(entry.type));

			view.setTag(vh);

			// A number on both lists is drawn in dark yellow, a number only on the black list in
			// light red; unblocked numbers keep the layout colors.
			if (blocked) {
				//noinspection deprecation
				vh.numberView.setTextColor(activity.getResources().getColor(
						allowed ? R.color.dark_yellow : R.color.light_red));

				//noinspection deprecation
				vh.typeView.setTextColor(activity.getResources().getColor(
						allowed ? R.color.dark_yellow : R.color.light_red));
			}

			// Falls back to the entry's own string when the view has no text.
			String phoneStr = vh.numberView.getText() != null
					? vh.numberView.getText().toString() : vh.phoneEntry.toString();
			// blocked is reassigned inside the loop, so the lambda needs this final copy.
			final boolean numberBlocked = blocked;
			view.findViewById(R.id.textImg).setTag(phoneStr);
			view.findViewById(R.id.textImg).setOnClickListener(v1 -> onTextClick(entry, numberBlocked, v1));
			view.findViewById(R.id.phoneImg).setTag(vh.numberView.getText()
					.toString());
			view.findViewById(R.id.phoneImg).setOnClickListener(
					v12 -> onPhoneClick(entry, v12));

			// Bind clicks
			view.setOnClickListener(this::onItemClick);

			if (inSystemBlacklist) {
				// Hide "next" arrowheads if contact is in system blacklist
				View nextArrow = view.findViewById(R.id.next_arrow);
				if (nextArrow != null) {
					nextArrow.setVisibility(View.INVISIBLE);
				}
			}

			phonesList.addView(view);

			// Draw .divider if <phone_item> is not last item.
			if (i < count - 1) {
				inflater.inflate(R.layout.divider, phonesList);
			}
		}

		Uri contactImageUri = contact.getPhotoUri();

		if (contactImageUri == null) {
			contactImage.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
					R.drawable.ic_contact_placeholder, null));


		} else {
			// Clearing first makes the ImageView load the URI again even when it equals the one it
			// already shows, so an updated photo appears.
			contactImage.setImageURI(null);
			contactImage.setImageURI(contactImageUri);
		}

		setBlockedMask(contact.isBlocked());

		if (TextUtils.isEmpty(contact.name)) {
			nameView.setText(R.string.contact_no_name);
		} else {
			nameView.setText(contact.name);
		}
		companyView.setVisibility(View.GONE);

		((TextView) v.findViewById(R.id.how_to_block_text)).setText(getString((blockAction.getDescriptionRes()).intValue()));
		final View inSystemBlacklistNotification = v.findViewById(R.id.inSystemBlacklistNotification);
		// On a repeated pass the handlers from bindListeners are still attached, so they are
		// removed here before setChecked runs.
		noCallSwitch = v.findViewById(R.id.switchNoCall);
		noMessagesSwitch = v.findViewById(R.id.switchNoMessages);
		allowAllSwitch = v.findViewById(R.id.switchAllowAll);
		allowAllSwitch.setOnCheckedChangeListener(null);
		noCallSwitch.setOnCheckedChangeListener(null);
		noMessagesSwitch.setOnCheckedChangeListener(null);

		// Update allow all, block call state and block sms state
		if (inSystemBlacklist) {
			allowAllSwitch.setChecked(false);
			inSystemBlacklistNotification.setVisibility(View.VISIBLE);
			inSystemBlacklistNotification.setOnClickListener(this::onContactLinkClick);
			blockingButton.setVisibility(View.GONE);
		} else {
			inSystemBlacklistNotification.setVisibility(View.GONE);
			allowAllSwitch.setChecked(listType == Constants.PermissionType.WHITE_LIST);

			// Example: a BLACK_LIST contact with channels {SMS} gets no-call off and no-messages
			// on; any other list type leaves both off.
			noCallSwitch.setChecked(listType == Constants.PermissionType.BLACK_LIST && contact.channels.contains(ContentType.CALL));

			noMessagesSwitch.setChecked(listType == Constants.PermissionType.BLACK_LIST
					&& (contact.channels.contains(ContentType.SMS) || contact.channels.contains(ContentType.MMS)));
		}

		// Listeners are attached after the checked states are set, so those setChecked calls do
		// not reach the handlers.
		bindListeners();
	}

	// Forwards the number and its blocked flag to logCallEntry.
	public final void onTextClick(final ContactDetail entry, boolean blocked,
							 View v) {
		logCallEntry(entry.getPhoneNumber(), blocked);
	}

	// Opens the dialer with the number through BrowserUtils.dial.
	public final void onPhoneClick(final ContactDetail entry, View v) {
		BrowserUtils.dial(activity,
				entry.getPhoneNumber().toString());
	}


	// Opens ContactTNFragment for the tapped number in CONTACT mode with the contact id; nothing
	// opens when the contact is in the system blacklist.
	public final void onItemClick(View view) {
		ViewHolder vh = (ViewHolder) view.getTag();

		ContactDetail phone = null;
		if (vh != null)
			phone = vh.phoneEntry;
		view.setPressed(true);

		if (contact != null && !contact.isInSystemBlacklist()) {
			Bundle args = new Bundle();
			args.putString(ContactTNFragment.extraPhoneNumber,
					phone.getPhoneNumber().toString());
			args.putLong(ContactTNFragment.extraId,
					contact.id);
			args.putInt(ContactTNFragment.extraType,
					ContactTNFragment.Mode.CONTACT.ordinal());
			openFragment(ContactTNFragment.class, args);
		}
	}

	// Opens the system contact screen when the details carry a contact URI.
	public final void onContactLinkClick(View view) {
		if (contact == null || contact.getDetails().contactUri == null) {
			return;
		}

		BrowserUtils.viewContact(getActivity(),
				contact.getDetails().contactUri);
	}

	// Called on the UI thread from onEvent to rebuild the screen.
	public final void refresh() {
		populatePhones();
	}

	// Positive button of the dialog from onContextItemSelected: turns on the custom call screen,
	// sets PICKUP_HANGUP and shows that action's description.
	public final void onMakeDefaultConfirmed(DialogInterface dialog, int id) {
		DialogUtils.setCustomCallScreenEnabled(true);
		contact.blockAction = BlockMode.PICKUP_HANGUP;
		View v = getView();
		if (v != null) {
			((TextView) v.findViewById(R.id.how_to_block_text))
					.setText(contact.blockAction.getDescriptionRes().intValue());
		}
	}


	public final void onAskPermissionClick(View v) {
		Permission.GROUP_CONTACTS.request(this);
	}

	// Changes the contact's channel set in place. Example: channels {CALL, SMS, MMS} and the
	// switch turned off leave {CALL}; the set is not empty, so the list type becomes BLACK_LIST if
	// no-call is checked and stays unchanged otherwise. Allow-all is enabled only while both block
	// switches are off.
	public final void onSmsCheckChanged(CompoundButton button, boolean isChecked) {
		EnumSet<ContentType> types = contact.channels;
		allowAllSwitch.setEnabled(!isChecked && !noCallSwitch.isChecked());

		if (isChecked) {
			types.addAll(EnumSet.of(ContentType.SMS, ContentType.MMS));

			contact.listType = Constants.PermissionType.BLACK_LIST;
		} else {
			types.removeAll(EnumSet.of(ContentType.SMS, ContentType.MMS));

			if (types.isEmpty())
				contact.listType = Constants.PermissionType.UNSPECIFIED;
			else if (noCallSwitch.isChecked())
				contact.listType = Constants.PermissionType.BLACK_LIST;
		}

		contact.channels = types;
		// The mask shows when any number is black-listed or the contact itself is on the black
		// list.
		setBlockedMask(anyBlocked
				|| contact.listType.equals(Constants.PermissionType.BLACK_LIST));

		// Hides or shows the message-blocking note according to the default message app.
		updateMessageBlocking();
	}


	// Opens the menu registered for blockingButton in onViewCreated and built in
	// onCreateContextMenu.
	public final void onBlockingButtonClick(View v) {
		activity.openContextMenu(blockingButton);
	}

	// Checking gives WHITE_LIST with every channel; unchecking gives UNSPECIFIED with none. The
	// mask is hidden on the white list and otherwise follows anyBlocked, since the list type is
	// then UNSPECIFIED.
	public final void onAllowAllChanged(CompoundButton button, boolean isChecked) {
		noCallSwitch.setEnabled(!isChecked);
		noMessagesSwitch.setEnabled(!isChecked);

		contact.listType = isChecked ? Constants.PermissionType.WHITE_LIST
				: Constants.PermissionType.UNSPECIFIED;
		contact.channels = isChecked ? EnumSet.allOf(ContentType.class) : EnumSet
				.noneOf(ContentType.class);
		setBlockedMask(!contact.listType
				.equals(Constants.PermissionType.WHITE_LIST)
				&& (anyBlocked
				|| contact.listType.equals(Constants.PermissionType.BLACK_LIST)));
	}


	// Same rules as onSmsCheckChanged, applied to the CALL channel and checked against the message
	// switch.
	public final void onNoCallChanged(CompoundButton button, boolean isChecked) {
		EnumSet<ContentType> types = contact.channels;
		allowAllSwitch.setEnabled(!isChecked && !noMessagesSwitch.isChecked());

		if (isChecked) {
			types.add(ContentType.CALL);

			contact.listType = Constants.PermissionType.BLACK_LIST;
		} else {
			types.remove(ContentType.CALL);

			if (types.isEmpty())
				contact.listType = Constants.PermissionType.UNSPECIFIED;
			else if (noMessagesSwitch.isChecked())
				contact.listType = Constants.PermissionType.BLACK_LIST;
		}

		contact.channels = types;
		setBlockedMask(anyBlocked
				|| contact.listType.equals(Constants.PermissionType.BLACK_LIST));
	}

	// Needs a loaded contact for the title; adds the edit menu and its click handler.
	@Override
	public void setupToolbar() {
		super.setupToolbar();

		getNavBar().showTitleWithBack(contact.name, this::onBackClick);
		Toolbar toolbar = getToolbar();
		toolbar.inflateMenu(R.menu.contact_edit_menu);
		toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
	}

	public final void onBackClick(View v) {
		activity.onBackPressed();
	}

	// For the edit item, uses the details' contact URI, falls back to one built from the id, and
	// reports the click as handled even when neither gives a URI.
	public final boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.edit_contact_btn) {
			Uri contactUri = null;
			if (contact != null
					&& contact.getDetails() != null)
				contactUri = contact.getDetails().contactUri;

			if (contactUri == null && contact != null)
				contactUri = ContactInfo.getContactUri(contact.id);
			if (contactUri != null) {
				BrowserUtils.editContact(activity, contactUri);
			}
			return true;
		} else {
			return false;
		}
	}

	// Accepts only a ContactLookup with the same id as the one on screen, replaces the field with
	// it and rebuilds the views with runOnUiThread, so the rebuild runs on the main thread
	// whatever thread sends the event.
	@Override
	public void onEvent(Event t, Class<?> type, Object object) {

		if (object instanceof ContactLookup) {

			final ContactLookup record = (ContactLookup) object;
			if (contact == null
					|| contact.id != record.id)
				return;
			contact = record;
			activity.runOnUiThread(this::refresh);
		}
	}

	// Loads only when no contact is held yet.
	public final void reloadContact(String uriOrId) {
		loadContact(uriOrId, false);
	}

	// Without force, an already loaded contact is kept. getDetails is called right after loading
	// so the details are read before the views use them.
	public final void loadContact(String uriOrId, boolean force) {
		if (contact != null && !force)
			return;

		contact = new ContactLookup().load(uriOrId);

		// Load related lookup record
		contact.getDetails();
	}

	// Saves when the state key changed or the list type, block action or channel mask differ from
	// the snapshot. Example: turning on no-call moves UNSPECIFIED to BLACK_LIST, so the contact is
	// saved if isValid passes; a sync request is made just before the save.
	public void saveChanges() {
		if ((contact == null || !contactKey
				.equals(contact.getStateKey()) || !(listType == contact.listType
				&& blockAction == contact.blockAction
				&& (phoneTypeKey == ContentType.toMask(contact.channels))))
		) {
			if (contact != null && contact.isValid()) {
				ServerSync.requestSync();
				contact.save();
			}
		}
	}

	// Needs the fragment view, so it is called only while the view exists.
	public final void setBlockedMask(boolean blocked) {
		View maskView = getView().findViewById(R.id.blocked_mask);
		maskView.setVisibility(blocked ? View.VISIBLE : View.INVISIBLE);
	}

	// Allow-all is enabled only while neither block switch is checked, and the block switches only
	// while allow-all is off. Handlers are attached after these states are set.
	public final void bindListeners() {
		allowAllSwitch.setEnabled(!noMessagesSwitch.isChecked() &&
				!noCallSwitch.isChecked());
		noCallSwitch.setEnabled(!allowAllSwitch.isChecked());
		noMessagesSwitch.setEnabled(!allowAllSwitch.isChecked());

		allowAllSwitch.setOnCheckedChangeListener(this::onAllowAllChanged);
		noCallSwitch.setOnCheckedChangeListener(this::onNoCallChanged);
		noMessagesSwitch.setOnCheckedChangeListener(this::onSmsCheckChanged);
		blockingButton.setOnClickListener(this::onBlockingButtonClick);
	}

	// The note is hidden when the default message app preference names an app that
	// MessageAppInfo.find returns as supported and not disabled; an empty preference or an unknown
	// app leaves it visible.
	public final void updateMessageBlocking() {
		View view = getView().findViewById(R.id.message_blocking);
		if (view == null)
			return;

		boolean supportCallScreen = false;

		MessageAppInfo messageAppInfo = null;
		if (!Preferences.Option.INTERNAL_DEFAULT_MESSAGE_APP.getString().isEmpty()) {
			messageAppInfo = MessageAppInfo.find(Preferences.Option.INTERNAL_DEFAULT_MESSAGE_APP.getString());
		}
		if (messageAppInfo != null && messageAppInfo.isSupported()
				&& !messageAppInfo.isDisabled())
			supportCallScreen = true;

		view.setVisibility(supportCallScreen ? View.GONE : View.VISIBLE);
	}

	// Stored before super.onAttach so the field is set from the first callback.
	@Override
	public void onAttach(Activity newActivity) {
		activity = newActivity;
		super.onAttach(activity);
	}

	// Maps the chosen menu item to a block action, then checks it. Example: with disconnect
	// unavailable and spam not default, choosing VOICE_MAIL under voicemail restrictions shows the
	// voicemail warning, and choosing PICKUP_HANGUP shows the block-mode warning; both reset the
	// action to DEFAULT.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.drop:
				contact.blockAction = BlockMode.PICKUP_HANGUP;
				break;
			case R.id.ignore:
				contact.blockAction = BlockMode.IGNORE;
				break;
			case R.id.sendToVoicemail:
				contact.blockAction = BlockMode.VOICE_MAIL;
				break;
			case R.id.bydefault:
				contact.blockAction = BlockMode.DEFAULT;
				break;
		}

		// All three branches test the menu choice above, which is held in contact.blockAction.
		if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean()
				&& AppContext.isVoicemailRestricted()
				&& !AppContext.canSendToVoicemail()
				&& !AppContext.isSpamDefault()
				&& contact.blockAction == BlockMode.VOICE_MAIL) {

			dialog = DialogUtils.showVoiceMailWarning(activity, DialogInterface::cancel);

			contact.blockAction = BlockMode.DEFAULT;

		} else if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() && !AppContext.isSpamDefault()
				&& contact.blockAction != BlockMode.IGNORE && contact.blockAction != BlockMode.DEFAULT) {

			dialog = DialogUtils.showBlockModeWarning(activity, contact.blockAction,
					DialogInterface::cancel);

			contact.blockAction = BlockMode.DEFAULT;

		} else if (AppContext.isSpamDefault()
				&& !Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean()
				&& contact.blockAction == BlockMode.PICKUP_HANGUP
				&& Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean() == false) {

			dialog = DialogUtils.createBuilder(activity)
					.setMessage(R.string.custom_call_screen_text)
					.setPositiveButton(R.string.make_default_dialer_warn_positive_button,
							this::onMakeDefaultConfirmed)
					.setNegativeButton(R.string.cancel_btn, (d, id) -> d.cancel())
					.setCancelable(true).create();
			dialog.show();
			// Returns before the description text is updated. onMakeDefaultConfirmed sets the
			// contact's action and updates the text itself.
			return true;
		}

		View v = getView();
		if (v != null) {
			((TextView) v.findViewById(R.id.how_to_block_text))
					.setText(contact.blockAction.getDescriptionRes().intValue());
		}
		return true;
	}

	// Hides menu items for actions CallActions.getSupported does not list; this method does not
	// hide the default item.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		activity.getMenuInflater().inflate(R.menu.contact_filter_context_menu, menu);

		Collection<BlockMode> supported = CallActions.getSupported();

		if (!supported.contains(BlockMode.PICKUP_HANGUP)) {
			MenuItem item = menu.findItem(R.id.drop);
			item.setVisible(false);
		}

		if (!supported.contains(BlockMode.IGNORE)) {
			MenuItem item = menu.findItem(R.id.ignore);
			item.setVisible(false);
		}

		if (!supported.contains(BlockMode.VOICE_MAIL)) {
			MenuItem item = menu.findItem(R.id.sendToVoicemail);
			item.setVisible(false);
		}
	}

	// Tints the contact mask with the global background color.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_main, container, false);

		if (v != null) {
			ImageView contactMask = v.findViewById(R.id.contact_mask);
			contactMask.setColorFilter(AppContext
					.getContext().getResources().getColor(R.color.global_background_color));
		}
		return v;
	}

	// Dismisses any open warning dialog so it does not outlive the fragment.
	@Override
	public void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		super.onDestroy();
	}


	// Matches the register call in onViewCreated.
	@Override
	public void onDestroyView() {
		NotificationManager.unregister(this);

		super.onDestroyView();
	}

	// Resets the permission prompt, reloads the contact with force and, without contacts
	// permission, replaces the main container with an HTML hint from assets and a button that
	// requests access. The rows are not rebuilt here.
	@Override
	public void onResume() {
		super.onResume();

		View v = getView();
		if (v != null) {
			((TextView) v.findViewById(R.id.empty)).setGravity(Gravity.CENTER);

			v.findViewById(R.id.ask_for_permission_title).setVisibility(View.GONE);
			v.findViewById(R.id.ask_for_permission_btn).setVisibility(View.GONE);

			v.findViewById(R.id.main_container).setVisibility(View.VISIBLE);

			// Forced so that changes made elsewhere while the screen was stopped are read again.
			loadContact(contactId + "", true);

			if (Permission.GROUP_CONTACTS.isGranted()) {

				v.findViewById(R.id.empty).setVisibility(View.GONE);

			} else {

				View emptyView = v.findViewById(R.id.empty);
				if (emptyView != null) {
					String permissionsHint = DialogUtils.readAsset("permissions/contacts_perms.html", activity);
					((TextView) emptyView).setText(Html.fromHtml(permissionsHint));
					((TextView) emptyView).setGravity(Gravity.LEFT);

					Button askButton = v.findViewById(R.id.ask_for_permission_btn);
					askButton.setOnClickListener(this::onAskPermissionClick);
					askButton.setVisibility(View.VISIBLE);

					v.findViewById(R.id.main_container).setVisibility(View.GONE);

					v.findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
				}
			}
		}

	}


	// After onStop has cleared the contact, this reload reads it again; when onViewCreated just
	// loaded it, the reload does nothing.
	@Override
	public void onStart() {
		super.onStart();

		if (getView() == null)
			return;

		// Arguments are read only while no id is set.
		if (0 == contactId) {
			contactId = getArguments().getLong(extraIdKey, 0);
		}

		reloadContact(contactId + "");

		if (contact == null) {
			getFragmentManager().popBackStack();
			return;
		}

		View messageBlockingView = getView().findViewById(R.id.message_blocking);
		if (messageBlockingView != null) {
			updateMessageBlocking();

			messageBlockingView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainActivity) activity).showFragment(this, MessagesFragment.class, null, true, true);
				}
			});
		}
		populatePhones();
	}


	// Saves before the contact is cleared, because saveChanges compares it against the snapshot.
	@Override
	public void onStop() {
		saveChanges();
		super.onStop();
		// Clearing the contact makes the next onStart load it again instead of keeping the old
		// object.
		contact = null;
	}


	// Loads the contact and records its state key before the views are looked up; if nothing
	// loads, the fragment pops itself. The contact-menu and event registrations depend on the
	// views found here.
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (0 == contactId) {
			contactId = getArguments().getLong(extraIdKey, 0);
		}

		reloadContact(contactId + "");

		if (contact == null) {
			getFragmentManager().popBackStack();
			return;
		}

		contactKey = contact.getStateKey();

		super.onViewCreated(view, savedInstanceState);

		phonesList = view.findViewById(R.id.phones_list);
		blockingButton = view.findViewById(R.id.blocking_block);
		contactImage = view.findViewById(R.id.contact_image);
		nameView = view.findViewById(R.id.contact_name);
		companyView = view.findViewById(R.id.contact_company);

		registerForContextMenu(blockingButton);

		NotificationManager.register(this, EnumSet.of(Event.DATA_UPDATE), ContactLookup.class);
	}


	// Stored as each phone row's tag, so click handlers can reach the row's number and views.
	public static class ViewHolder {
		public ContactDetail phoneEntry;
		public String number;
		public ImageView starredIcon;
		public boolean blocked;
		public TextView numberView;
		public TextView typeView;
	}

}
