/*
 * Shows one contact's phone numbers and lets the user set that contact's call and message blocking
 * rules, saving any change when the fragment stops. The contact id comes from the fragment
 * arguments. onViewCreated and onStart load a ContactLookup into the shared contact field, and
 * refreshView rebuilds the phone rows and sets the three switches from it. The switch listeners
 * and the block-mode context menu edit that same contact object in place. saveIfChanged compares
 * it against the saved* snapshot fields and saves only on a difference. Data-update notifications
 * for the same contact id replace the contact and redraw the screen on the UI thread.
 */
package com.zentatix.android.everycallcontrol;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.cca.core.configuration.Constants.BlockMode;
import com.seltavio.cca.core.configuration.Constants.ContentType;
import com.seltavio.cca.core.configuration.Constants.PermissionType;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import unnamed.CallActions;
import unnamed.ContactInfo;
import unnamed.ContactLookup;
import unnamed.Contact;
import unnamed.BlacklistEntry2;
import unnamed.Logger;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BrowserUtils;
import unnamed.DialogUtils;

public class ContactFragment extends BaseFragment implements NotificationManager.Observer{
    /**
     * Argument key holding the contact id as a long, read by onViewCreated and onStart; prefixing
     * it with the class name keeps it apart from other extras in the same Bundle.
     */
    public static final String EXTRA_CONTACT_ID = ContactFragment.class.getName()+"EXTRA_ID";

    private ImageView contactImage;
    private LinearLayout phonesList;
    private CompoundButton noCallSwitch;
    private CompoundButton noMessagesSwitch;
    private CompoundButton allowAllSwitch;
    private TextView contactNameView;
    private TextView companyView;
    protected View blockButton;

    /**
     * Key of the contact as first loaded in onViewCreated; saveIfChanged compares it with
     * contact.buildKey(true) to detect edits to the contact's identity data.
     */
    private String savedKey;

    /**
     * Contact being shown and edited; null until loaded, set back to null in onStop, and replaced
     * by onNotification when an update with the same id arrives. The switch listeners and
     * onContextItemSelected write into it directly.
     */
    private ContactLookup contact;

    /**
     * Rebuilds every part of the screen from contact and pops this fragment off the back stack
     * when the contact or its phone list is missing. It also records the snapshot that
     * saveIfChanged uses to detect edits.
     */
    protected void refreshView() {
        Logger.log(this, "initState");

        final View v = getView();
        // With no view, such as before onCreateView or after onDestroyView, there is nothing to
        // draw, and the snapshot below is left as it was.
        if (v == null) return;

        if (null == contact || null == contact.getContactInfo() || null == contact.getContactInfo().phones) {
            getFragmentManager().popBackStack();
            return;
        }

        ContactInfo.ContactDetail[] phones = contact.getContactInfo().phones;
        final int phonesCount = phones.length;
        long contactId = contact.id;
        ContentResolver contentResolver = activity.getContentResolver();
        final boolean inSystemBlacklist = contact.isInSystemBlacklist();

        // Baseline for saveIfChanged, taken before any switch listener is attached. A refresh
        // triggered by a notification resets the baseline to the newly received contact.
        savedBlockMode = contact.blockMode;
        savedPermission = contact.permissionType;
        savedContentType = ContentType.toMask(contact.contentTypes);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Old rows are removed first, so repeated refreshes from onStart and notifications don't
        // append duplicate rows.
        if (phonesList.getChildCount() > 0) {
            phonesList.removeAllViews();
        }

        // Numbers returned by Contact.query for this contact id; a row shows its star only when
        // its number string appears in this list.
        ArrayList<String> sortedPhones = new ArrayList<>();

        final Contact contactUtils = new Contact();
        // A null or empty cursor leaves the list empty, so no row shows a star.
        Cursor curNumbers = contactUtils.query(contact.id);
        if (curNumbers != null && curNumbers.moveToFirst())
            do {
                contactUtils.read(curNumbers);
                String phoneNumber = contactUtils.getNumber();
                if (phoneNumber != null) {
                    sortedPhones.add(phoneNumber);
                }
            } while (curNumbers.moveToNext());

        // The cursor is closed whether or not it had rows.
        if (curNumbers != null) {
            curNumbers.close();
        }

        // One row per phone detail, with a divider after each row except the last: three phones
        // give row, divider, row, divider, row.
        for (int i = 0; i < phonesCount; i++) {
            final ContactInfo.ContactDetail detail = phones[i];
            View phoneItem = inflater.inflate(R.layout.phone_item, phonesList, false);
            if (null == phoneItem) continue;
            boolean containsBlocked = false;
            boolean containsAllowed = false;
//            mark number as blocked
            BlacklistEntry2 content = new BlacklistEntry2();
            // Every blacklist entry for this number is scanned, so one number can match both a
            // BLACK_LIST and a WHITE_LIST entry.
            Cursor cursor = content.query(detail.getNumber());
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    content = content.fromCursor(cursor);
                    containsBlocked |= content.permissionType == PermissionType.BLACK_LIST;
                    containsAllowed |= content.permissionType == PermissionType.WHITE_LIST;
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // Set only to true here; it keeps the blocked mask up in the switch listeners when any
            // number is black-listed.
            anyBlocked |= containsBlocked;

            final PhoneItemHolder holder = new PhoneItemHolder();
            holder.phone = detail;
            holder.name = detail.name;
            holder.starView = (ImageView) phoneItem.findViewById(R.id.imageStarred);
            holder.starView.setVisibility(sortedPhones.contains(detail.getNumber().toString()) ? View.VISIBLE : View.INVISIBLE);
            holder.blocked = containsBlocked;
            holder.numberView = (TextView) phoneItem.findViewById(R.id.phone_number);
            holder.numberView.setText(detail.getNumber().toDisplayString());
            holder.typeView = (TextView) phoneItem.findViewById(R.id.phone_type);
            holder.typeView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(detail.type));
            phoneItem.setTag(holder);

            // A number with only a black-list entry turns light red; one with both black- and
            // white-list entries turns dark yellow; a number with no black-list entry keeps the
            // layout's colour.
            if (containsBlocked) {
                holder.numberView.setTextColor(activity.getResources().getColor(containsAllowed ? R.color.dark_yellow : R.color.light_red));
                holder.typeView.setTextColor(activity.getResources().getColor(containsAllowed ? R.color.dark_yellow : R.color.light_red));
            }

            // Falls back to the phone detail's own string when the number view has no text; the
            // SMS icon's tag carries this value.
            String text = holder.numberView.getText() != null ? holder.numberView.getText().toString() : holder.phone.toString();

            View textImg =  phoneItem.findViewById(R.id.textImg);
            textImg.setTag(text);
            // Copied into a final local so the anonymous listener below can capture this row's
            // value.
            final boolean blocked = containsBlocked;
            textImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendSms(detail.getNumber(), blocked);
                }
            });

            View phone_imgView =  phoneItem.findViewById(R.id.phoneImg);
            phone_imgView.setTag(holder.numberView.getText().toString());
            phone_imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserUtils.openPhoneNumber(activity, detail.getNumber().toString());
                }
            });

            // Opens the per-number rule screen with the number, the contact id and the CONTACT
            // type ordinal. contact is read when the click happens, and the handler does nothing
            // for a contact in the system blacklist.
            phoneItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneItemHolder holder = (PhoneItemHolder) v.getTag();
                    ContactInfo.ContactDetail detail = holder != null ? holder.phone : null;
                    v.setPressed(true);
                    if (contact == null || contact.isInSystemBlacklist()) return;
                    Bundle args = new Bundle();
                    args.putString(ContactTNFragment.EXTRA_PHONE_NUMBER_KEY, detail.getNumber().toString());
                    args.putLong(ContactTNFragment.EXTRA_ID_KEY, contact.id);
                    args.putInt(ContactTNFragment.EXTRA_TYPE_KEY, ContactTNFragment.Type.CONTACT.ordinal());
                    navigateTo(ContactTNFragment.class, args);
                }
            });

            // The arrow is hidden because the row click handler returns early for
            // system-blacklisted contacts.
            if (inSystemBlacklist) {
                View arrow = phoneItem.findViewById(R.id.next_arrow);
                if (null != arrow) {
                    arrow.setVisibility(View.INVISIBLE);
                }
            }

            phonesList.addView(phoneItem);
            if (i < phonesCount - 1) {
                // Inflating with a root and no attach flag attaches the divider straight to
                // phonesList, so no addView call follows.
                View dividerView = inflater.inflate(R.layout.divider, phonesList);
            }
        }

        Uri thumbUri = contact.getPhotoUri();
        if (null == thumbUri) {
            contactImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.contact_image_placeholder));
        } else {
            // ImageView skips reloading when it is given the URI it already holds, so clearing it
            // first forces the same URI to be decoded again.
            contactImage.setImageURI(null);
            contactImage.setImageURI(thumbUri);
        }

        setBlockedMaskVisible(contact.isBlocked());

        if (TextUtils.isEmpty(contact.name)) {
            contactNameView.setText(R.string.contact_no_name);
        } else {
            contactNameView.setText(contact.name);
        }
        companyView.setVisibility(View.GONE);

        TextView howToBlockView = (TextView) v.findViewById(R.id.how_to_block_text);
        // Shows the description of the block mode just stored in savedBlockMode.
        howToBlockView.setText(getString(savedBlockMode.getDescriptionRes()));

        View inSystemBlacklistView = v.findViewById(R.id.inSystemBlacklistNotification);
        noCallSwitch = (CompoundButton) v.findViewById(R.id.switchNoCall);
        noMessagesSwitch = (CompoundButton)  v.findViewById(R.id.switchNoMessages);
        allowAllSwitch = (CompoundButton)  v.findViewById(R.id.switchAllowAll);
        // Listeners are detached before setChecked, so restoring the saved state doesn't fire the
        // handlers and rewrite contact; setupSwitches attaches them again at the end.
        allowAllSwitch.setOnCheckedChangeListener(null);
        noCallSwitch.setOnCheckedChangeListener(null);
        noMessagesSwitch.setOnCheckedChangeListener(null);

        // A system-blacklisted contact gets a notice that opens the contact entry, allow-all is
        // cleared, and the block-mode button is hidden.
        if (inSystemBlacklist) {
            allowAllSwitch.setChecked(false);
            inSystemBlacklistView.setVisibility(View.VISIBLE);
            inSystemBlacklistView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null == contact || null == contact.getContactInfo().contactUri) return;
                    BrowserUtils.openUri(getActivity(), contact.getContactInfo().contactUri);
                }
            });
            blockButton.setVisibility(View.GONE);
        } else {
            inSystemBlacklistView.setVisibility(View.GONE);
            // The switches follow the saved rule. For example, BLACK_LIST with {SMS} leaves
            // allow-all and no-calls off and turns no-messages on, while WHITE_LIST turns on only
            // allow-all.
            allowAllSwitch.setChecked(savedPermission == PermissionType.WHITE_LIST);
            noCallSwitch.setChecked(savedPermission == PermissionType.BLACK_LIST && contact.contentTypes.contains(ContentType.CALL));
            noMessagesSwitch.setChecked(savedPermission == PermissionType.BLACK_LIST && (contact.contentTypes.contains(ContentType.SMS) || contact.contentTypes.contains(ContentType.MMS)));
        }

        setupSwitches();
        return;
    }

    /**
     * Starts ComposeActivity with ACTION_SEND and an sms: URI built from the number.
     */
    private void sendSms(TelephoneNumber number, boolean blocked){
        Intent i = new Intent(activity, ComposeActivity.class);
        i.setAction(Intent.ACTION_SEND);
        Uri uri = Uri.fromParts("sms", number.toString(), null);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Loads only when no contact is held; loadContact with reload set to true always fetches a
     * fresh one.
     */
    private void reloadContact(String id) {
        loadContact(id, false);
    }

    /**
     * Replaces contact with a ContactLookup loaded from the id string when none is held or reload
     * is true; otherwise the current object and its pending edits are kept.
     */
    private void loadContact(String id, boolean reload) {
        if (null == contact || reload) {
            contact = new ContactLookup().load("" + id);
            if (null != contact) {
                contact.getContactInfo();
            }
        }
    }

    /**
     * Visibility of layer which is blocking content
     */
    private void setBlockedMaskVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the mask's layout space when it is hidden.
        getView().findViewById(R.id.blocked_mask).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The host activity must be MainActivity, because the cast below fails for any other activity.
     */
    private void navigateTo(Class<?> clazz, Bundle args) {
        ((MainActivity) activity).showFragment(this, clazz, args);
    }

    /**
     * The message-blocking notice is visible only when messaging is available and unrestricted and
     * the contact is BLACK_LIST with SMS or MMS. For example, BLACK_LIST with {CALL} gives an
     * empty intersection, so the notice is GONE.
     */
    private void updateBlockingVisibility() {
        View messageBlockingView = getView().findViewById(R.id.message_blocking);
        if (null == messageBlockingView) return;

        boolean on = AppContext.isMessagingAvailable() && !AppContext.isMessagingRestricted();

        int visibility = View.GONE;
        if (on) {
            // A null content set returns without changing the notice's current visibility.
            if (null == contact.contentTypes) return;
            // A fresh EnumSet is intersected, so contact.contentTypes itself is left unchanged.
            Set<ContentType> result = EnumSet.of(ContentType.SMS, ContentType.MMS);
            result.retainAll(contact.contentTypes);
            visibility = (contact.permissionType.equals(PermissionType.BLACK_LIST) && result.size() > 0) ? View.VISIBLE : View.GONE;
        }

        messageBlockingView.setVisibility(visibility);
    }

    /*==========================================================================================
    STATE
    ==========================================================================================*/

    private void setupSwitches() {
        // Allow-all can be used only while neither block switch is on, and each block switch only
        // while allow-all is off, so white-listing and black-listing exclude each other.
        allowAllSwitch.setEnabled(!noMessagesSwitch.isChecked() && !noCallSwitch.isChecked());
        noCallSwitch.setEnabled(!allowAllSwitch.isChecked());
        noMessagesSwitch.setEnabled(!allowAllSwitch.isChecked());

        // Turning allow-all on gives WHITE_LIST with every content type; turning it off gives
        // UNSPECIFIED with none. The mask shows only when the contact isn't white-listed and a
        // number is black-listed or the contact is BLACK_LIST.
        allowAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean b) {
                noCallSwitch.setEnabled(!b);
                noMessagesSwitch.setEnabled(!b);
                contact.permissionType = (b) ? PermissionType.WHITE_LIST : PermissionType.UNSPECIFIED;
                // New sets are assigned here, so later block-switch handlers mutate this fresh set
                // rather than the one loaded with the contact.
                contact.contentTypes = (b) ? EnumSet.allOf(ContentType.class) : EnumSet.noneOf(ContentType.class);
                setBlockedMaskVisible(!contact.permissionType.equals(PermissionType.WHITE_LIST) && (anyBlocked || contact.permissionType.equals(PermissionType.BLACK_LIST)));
            }
        });

        // Mutates contact.contentTypes in place. Turning it on adds CALL and sets BLACK_LIST.
        // Turning it off removes CALL, then sets UNSPECIFIED if nothing is left, or keeps
        // BLACK_LIST while no-messages is on. For example, {CALL, SMS, MMS} with no-calls turned
        // off becomes {SMS, MMS} with BLACK_LIST.
        noCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean b) {
                EnumSet<ContentType> result = contact.contentTypes;
                allowAllSwitch.setEnabled(!b && !noMessagesSwitch.isChecked());

                if (b) {
                    result.add(ContentType.CALL);
                    contact.permissionType = PermissionType.BLACK_LIST;
                } else {
                    result.remove(ContentType.CALL);
                    if (result.isEmpty()) {
                        contact.permissionType = PermissionType.UNSPECIFIED;
                    } else if (noMessagesSwitch.isChecked()) {
                        contact.permissionType = PermissionType.BLACK_LIST;
                    }
                }

                contact.contentTypes = result;
                setBlockedMaskVisible(anyBlocked || contact.permissionType.equals(PermissionType.BLACK_LIST));
                return;
            }
        });

        // Mirrors the no-calls handler but adds or removes SMS and MMS together, and also
        // refreshes the message-blocking notice, which depends on those two types.
        noMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean b) {
                EnumSet<ContentType> result = contact.contentTypes;
                allowAllSwitch.setEnabled(!b && !noCallSwitch.isChecked());
                if (b) {
                    result.addAll(EnumSet.of(ContentType.SMS, ContentType.MMS));
                    contact.permissionType = PermissionType.BLACK_LIST;
                } else {
                    result.removeAll(EnumSet.of(ContentType.SMS, ContentType.MMS));
                    if (result.isEmpty()) {
                        contact.permissionType = PermissionType.UNSPECIFIED;
                    } else if (noCallSwitch.isChecked()) {
                        contact.permissionType = PermissionType.BLACK_LIST;
                    }
                }

                contact.contentTypes = result;
                setBlockedMaskVisible(anyBlocked || contact.permissionType.equals(PermissionType.BLACK_LIST));
                updateBlockingVisibility();

                return;
            }
        });

        // The block button opens the context menu registered for it in onViewCreated; the chosen
        // item is handled by onContextItemSelected.
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openContextMenu(blockButton);
			}
		});
    }

    /**
     * True once refreshView finds a black-list entry for any of the contact's numbers; it keeps
     * the mask visible even when the contact itself isn't BLACK_LIST.
     */
    boolean anyBlocked = false;

    /**
     * Per-row data stored as the row view's tag, so the shared row click handler can recover the
     * phone detail from the clicked view.
     */
    class PhoneItemHolder{
        public ContactInfo.ContactDetail phone;
        public String name;
        public boolean blocked;
        public TextView numberView;
        public TextView typeView;
        public ImageView starView;
    }

    @Override
    public void onNotification(NotificationManager.Event id, Class<?> sender, Object data) {
        // Only ContactLookup updates with the current contact's id are taken; updates that arrive
        // while contact is null, such as after onStop, are ignored.
        if (!(data instanceof ContactLookup)) return;
        ContactLookup contact_ = (ContactLookup) data;
        if (null == contact || contact.id != contact_.id) return;
        contact = contact_;
        // refreshView touches views, so it is run on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    @Override
    public void onNavBarButton(CCANavBar.NavBarBtn button) {
        super.onNavBarButton(button);
        // BTN_CUSTOM, labelled by configureNavBar with the edit text, opens the contact's URI. It
        // prefers contactUri from the contact info, falls back to ContactInfo.getContactUri with
        // the id, and does nothing if both are null.
        switch (button) {
            case BTN_CUSTOM:
                Uri uri = null;
                if (null != contact && null != contact.getContactInfo()) {
                    uri = contact.getContactInfo().contactUri;
                }
                if (null == uri && null != contact) {
                    uri = ContactInfo.getContactUri(contact.id);
                }

                if (null == uri) return;
                BrowserUtils.openUri(activity, uri);
                return;
        }

    }

    @Override
    public void configureNavBar(CCANavBar navbar) {
        // The nav bar is left unconfigured until a contact is loaded.
        if (null == contact) return;

        String name = contact.name;
        navbar.setTitle(name).showCustomButton()
                .setCustomButtonText(getText(R.string.edit_btn).toString());
    }

    /**
     * Returns early when the key, permission, block mode and content-type mask all equal the
     * snapshot. Otherwise, for a valid contact, it requests a server sync and then saves.
     */
    protected void saveIfChanged() {
        if (null != contact && savedKey.equals(contact.buildKey(true))
                && savedPermission == contact.permissionType
                && savedBlockMode == contact.blockMode
                && savedContentType == ContentType.toMask(contact.contentTypes)) {
            return;
        }

        if (null != contact && contact.isValid()) {
            ServerSync.requestSync();
            contact.save();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity is kept in a field that the rest of the fragment uses instead of
        // getActivity().
        this.activity = activity;
        super.onAttach(activity);
    }

    Activity activity = null;
    /**
     * Zero means the id has not yet been read from the arguments; onViewCreated and onStart read
     * it only while it is still zero.
     */
    private long contactId = 0;
    private PermissionType savedPermission;
    /**
     * DEFAULT until refreshView stores the contact's real block mode.
     */
    private BlockMode savedBlockMode = BlockMode.DEFAULT;
    /**
     * -1 until refreshView stores the contact's content-type mask.
     */
    private Integer savedContentType = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Maps the chosen menu item to a block mode; an unknown item leaves the mode as it was.
        // blockMode is part of the saveIfChanged comparison, so the choice is stored when the
        // fragment stops.
        switch (item.getItemId()) {
        case R.id.bydefault:
            contact.blockMode = BlockMode.DEFAULT;
            break;
        case R.id.drop:
            contact.blockMode = BlockMode.PICKUP_HANGUP;
            break;
        case R.id.ignore:
            contact.blockMode = BlockMode.IGNORE;
            break;
        case R.id.sendToVoicemail:
            contact.blockMode = BlockMode.VOICE_MAIL;
            break;
        default:
        }

        // Disconnect may be required while neither the stored option nor the device supports it.
        // If so, and the chosen mode is neither IGNORE nor DEFAULT, the mode falls back to
        // DEFAULT and a dialog is shown.
        boolean isDisconnectCallAvailable = Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean();
        if (AppContext.isCallDisconnectRequired()
            && !isDisconnectCallAvailable
            && !AppContext.isCallDisconnectSupported()
            && contact.blockMode != BlockMode.IGNORE && contact.blockMode != BlockMode.DEFAULT) {
            contact.blockMode = BlockMode.DEFAULT;

            DialogUtils.showDisconnectUnavailableDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        // The description follows the final mode, including the fallback to DEFAULT above.
        TextView howToBlockView = (TextView) getView().findViewById(R.id.how_to_block_text);
        howToBlockView.setText(contact.blockMode.getDescriptionRes());
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflates the block-mode menu and hides each mode that CallActions.getSupported() leaves
        // out; the default item is never hidden.
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.contact_filter_context_menu, menu);

        Set<BlockMode> supportedActions = CallActions.getSupported();

        if (!supportedActions.contains(BlockMode.PICKUP_HANGUP)) {
            menu.findItem(R.id.drop).setVisible(false);
        }

        if (!supportedActions.contains(BlockMode.IGNORE)) {
            menu.findItem(R.id.ignore).setVisible(false);
        }

        if (!supportedActions.contains(BlockMode.VOICE_MAIL)) {
            menu.findItem(R.id.sendToVoicemail).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_main, container, false);
        if (v != null) {
            // Tints the contact mask with the global background colour.
            ImageView mask = ((ImageView) v.findViewById(R.id.contact_mask));
            mask.setColorFilter(AppContext.getContext().getResources().getColor(R.color.global_background_color));
        }


        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the observer added in onViewCreated, so no refresh runs after the view is
        // gone.
        com.seltavio.cca.core.observer.NotificationManager.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Shows the main content by default and forces a fresh load of the contact. If the
        // contacts permission is not granted, it replaces the content with an HTML explanation
        // read from assets and a button that requests the permission.
        super.onResume();

        final View view = getView();
        if (view == null) {
            return;
        }

        TextView emptyView = (TextView) view.findViewById(R.id.empty);
        emptyView.setGravity(Gravity.CENTER);
        view.findViewById(R.id.ask_for_permission_title).setVisibility(View.GONE);
        view.findViewById(R.id.ask_for_permission_btn).setVisibility(View.GONE);
        view.findViewById(R.id.main_container).setVisibility(View.VISIBLE);

        // reload set to true fetches the contact again even when one is already held, and this
        // happens before the permission check.
        loadContact("" + contactId, true);
        boolean hasPermission = Permission.GROUP_CONTACTS.isGranted();
        if (hasPermission) {
            view.findViewById(R.id.empty).setVisibility(View.GONE);
            return;
        }

        final View emptyStateView = view.findViewById(R.id.empty);
        if (null == emptyStateView) {
            return;
        }
        String message = DialogUtils.readAsset("permissions/contacts_perms.html", activity);

        TextView emptyTextView = (TextView)emptyStateView;
        emptyTextView.setText(Html.fromHtml(message));
        emptyTextView.setGravity(Gravity.LEFT);

        // The button asks for the contacts permission with this fragment as the requester.
        Button button = (Button) view.findViewById(R.id.ask_for_permission_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Permission.GROUP_CONTACTS.request(ContactFragment.this);
            }
        });
        button.setVisibility(View.VISIBLE);

        view.findViewById(R.id.main_container).setVisibility(View.GONE);
        view.findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        // Loads the contact if none is held, pops back when it can't be loaded, links the
        // message-blocking notice to MoreSettingsFragment, and then redraws.
        super.onStart();

        if (getView() == null) {
            return;
        }

        if (0 == contactId) {
            contactId = getArguments().getLong(EXTRA_CONTACT_ID, 0);
        }

        // onStop clears contact, so each restart fetches a fresh contact here.
        reloadContact("" + contactId);

        if (null == contact) {
            getFragmentManager().popBackStack();
            return;
        }

        View messageBlockingView = getView().findViewById(R.id.message_blocking);
        if (null != messageBlockingView) {
            updateBlockingVisibility();

            messageBlockingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)activity).showFragment(ContactFragment.this, MoreSettingsFragment.class, null);
                }
            });
        }

        refreshView();
    }

    @Override
    public void onStop() {
        // Saves before contact is cleared; clearing it afterwards also makes onNotification ignore
        // updates while the fragment is stopped.
        saveIfChanged();
        super.onStop();
        contact = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before onStart, so the first load and savedKey come from here.
        if (0 == contactId) {
            contactId = getArguments().getLong(EXTRA_CONTACT_ID, 0);
        }
        reloadContact("" + contactId);
        if (null == contact) {
            getFragmentManager().popBackStack();
            return;
        }
        // The key is captured before any listener can edit the contact, giving saveIfChanged its
        // baseline.
        savedKey = contact.getKey();
        super.onViewCreated(view, savedInstanceState);

        phonesList = ((LinearLayout) view.findViewById(R.id.phones_list));
        blockButton = view.findViewById(R.id.blocking_block);
        contactImage = (ImageView) view.findViewById(R.id.contact_image);
        contactNameView = (TextView) view.findViewById(R.id.contact_name);
        companyView = (TextView) view.findViewById(R.id.contact_company);
        // Registering is what lets openContextMenu(blockButton) show the block-mode menu.
        registerForContextMenu(blockButton);

        Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
        boolean isPremiumService = true;
        if (!isPremiumService) {
            view.findViewById(R.id.rule_block_section).setVisibility(View.GONE);
        }

        // Subscribes to DATA_UPDATE events from ContactLookup; onNotification filters them by
        // contact id, and onDestroyView unregisters.
        NotificationManager.register(this, EnumSet.of(NotificationManager.Event.DATA_UPDATE), ContactLookup.class);
    }
}
