/*
 * Shows the saved favorite contacts in a list backed by a cursor from Contact.queryAll, and turns
 * row buttons, popup or context menus and nav-bar buttons into calls, SMS, contact screens,
 * exports and removals. A contact chosen in the picker (request code CONTACT_LIST) comes back as
 * an ACTIVITY_RESULT_RECEIVED notification and goes to handleContactPick, which stores a new
 * favorite; data-update notifications then reload the cursor. The selected row position is shared
 * between the fragment field and the adapter: it is restored in onCreateView and onViewCreated and
 * saved in onSaveInstanceState. Observers are registered in refreshData, which runs from onResume
 * or onRefresh, and removed in onPause and unregisterObservers, so notifications are handled only
 * between those calls. Calling or messaging a favorite with no stored number goes through
 * handleFavoriteAction, which uses the contact's only number or asks for one.
 */
package com.zentatix.android.everycallcontrol;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.cca.core.CallControlFileProvider;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BrowserUtils;
import unnamed.CallLogExporter;
import unnamed.Contact;
import unnamed.ContactInfo;
import unnamed.ContactLookup;
import unnamed.DialogUtils;
import unnamed.FavoritesAdapter;
import unnamed.Logger;
import unnamed.PermissionHelper;

public class FavoritesFragment extends BaseFragment implements NotificationManager.Observer, FavoritesAdapter.ActionListener {

    /**
     * Key under which the saved state bundle is handed to MainActivity.saveFragmentState; it is
     * built from the class's simple name.
     */
    private static final String stateKey = FavoritesFragment.class.getSimpleName() + "_state";
    /**
     * Bundle key for the selected list position, written in onSaveInstanceState and read back in
     * both onCreateView and onViewCreated.
     */
    private static final String selectedPositionExtra = FavoritesFragment.class.getName() + ".EXTRA_SELECTED_POSITION";
    // Request code of the contact picker
    private static final int CONTACT_LIST = 10022;
    /**
     * Holds the favorites cursor; it is created in onViewCreated, and reloadCursor, onResume and
     * the menu handlers read it without a null check, so they expect the view to exist already.
     */
    private FavoritesAdapter adapter;
    /**
     * Selected row, -1 for none; copied into adapter.selectedPosition whenever the adapter is
     * built or its cursor is reloaded.
     */
    private int selectedPosition = -1;
    /**
     * Last popup shown, kept so that the next showPopupMenu call and onPause can dismiss it.
     */
    private PopupMenu popupMenu = null;

    /**
     * Mode 0 only reports that there are no numbers; mode 1 changes the stored number with Save,
     * Cancel and Details buttons; mode 2 lists numbers to call or text; mode 3 offers a lookup. If
     * no lookup is passed, the contact's Android id is resolved here, and isCall matters only in
     * mode 2.
     */
    private void showPhoneChoiceDialog(int mode, Contact contact, ContactLookup lookup, boolean isCall) {
        if (lookup == null && contact != null) {
            lookup = new ContactLookup().lookup(String.valueOf(contact.androidId));
        }

        Contact finalContact = contact;
        ContactLookup finalLookup = lookup;
        // details is null when the lookup or its contact info is missing; items then stays null
        // and the dialog lists nothing.
        ContactInfo.ContactDetail[] details = lookup == null || lookup.getContactInfo() == null ? null : lookup.getContactInfo().details;
        CharSequence[] items = details != null ? new CharSequence[details.length] : null;
        int index = -1;
        if (details != null) {
            int i = 0;
            for (ContactInfo.ContactDetail detail : details) {
                items[i] = detail.toString();
                // Preselects the entry whose id equals the contact's stored selectedDetailId; if
                // none matches, index stays -1 and no entry is checked.
                if (finalContact.selectedDetailId != null && detail.id == finalContact.selectedDetailId) {
                    index = i;
                }
                i++;
            }
        }

        // Button listener shared by modes 1 and 3; it passes the mode on so handleDialogClick can
        // tell the two dialogs apart.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleDialogClick(dialog, mode, which, finalContact, finalLookup);
            }
        };

        AlertDialog.Builder builder = DialogUtils.createBuilder(hostActivity);
        switch (mode) {
            case 0:
                builder.setMessage(R.string.favorite_no_phones).setPositiveButton(android.R.string.ok, null);
                break;
            case 1: {
                builder.setTitle(R.string.favorite_change_phones).setPositiveButton(R.string.save, listener)
                        .setNegativeButton(R.string.dialog_btn_cancel, listener).setNeutralButton(R.string.details, listener);
                // No listener is set on the list itself: the checked entry is read only when Save
                // is pressed, through the dialog's list view in handleDialogClick.
                builder.setSingleChoiceItems(items, index, null);
                break;
            }
            case 2: {
                builder.setTitle(isCall ? R.string.favorite_choose_number : R.string.favorite_choose_number_sms);
                final ContactInfo.ContactDetail[] finalDetails = details;
                // For the tapped number, a Contact row is queried by that detail's id; when one
                // exists, the current favorite is deleted and the queried row is used instead. The
                // chosen detail is then stored, saved and used at once to dial or to send an SMS.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no details there is nothing to pick, so the tap does nothing.
                        if (finalDetails == null) {
                            return;
                        }
                        Cursor cursor = new Contact().queryDetail(finalDetails[which].getDetailId());
                        Contact contact = finalContact;
                        if (cursor != null && cursor.moveToFirst()) {
                            finalContact.delete();
                            contact = new Contact().fromCursor(cursor);
                        }
                        // The cursor is closed whether or not a row was found.
                        if (cursor != null) {
                            cursor.close();
                        }
                        contact.setDetail(finalDetails[which]);
                        contact.save();
                        if (isCall) {
                            dial(contact.getPhone());
                        } else {
                            sendSms(contact.getPhone(), contact.isSmsEnabled());
                        }
                    }
                });
                break;
            }
            case 3: {
                builder.setTitle(R.string.lookup_title).
                    setMessage(getString(R.string.lookup_dialog_msg, "")).
                    setPositiveButton(R.string.lookup_btn, listener).
                    setNegativeButton(R.string.cancel_btn, null);
                break;
            }
        }

        builder.create().show();
    }

    /**
     * Opens ContactFragment for an Android contact id through MainActivity; it is used by the
     * Details button and by the details menu entry.
     */
    private void openContact(long contactId) {
        Bundle args = new Bundle();
        args.putLong(ContactFragment.EXTRA_CONTACT_ID, contactId);
        ((MainActivity) hostActivity).openFragment(this, ContactFragment.class, args);
    }

    /**
     * Mode 1: Save stores the checked detail on the favorite, Details opens the contact, and
     * Cancel does nothing. Mode 3: the positive button opens LookupFragment with an empty phone
     * number.
     */
    private void handleDialogClick(DialogInterface dialog, int mode, int which, Contact contact, ContactLookup lookup) {
        switch (mode) {
            case 1: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ListView listView = ((AlertDialog) dialog).getListView();
                    // A value of -1 means no entry is checked, for example when Save is pressed
                    // with no preselection; nothing is saved then.
                    int checked = listView == null ? -1 : listView.getCheckedItemPosition();
                    if (checked < 0) {
                        break;
                    }
                    // checked indexes the same details array the dialog items were built from,
                    // because this lookup is the one passed to showPhoneChoiceDialog.
                    ContactInfo.ContactDetail detail = lookup.getContactInfo().details[checked];
                    Logger.info(this, "SELECTED: " + detail);
                    contact.setDetail(detail);
                    contact.save();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    openContact(contact.androidId);
                }
                break;
            }
            case 3: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Bundle extras = new Bundle();
                    extras.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
                    ((MainActivity) hostActivity).openFragment(this, LookupFragment.class, extras);
                }
            }
        }
    }

    /**
     * Reads _ID and DISPLAY_NAME of the picked contact and resolves its id with ContactLookup. A
     * new favorite is linked to the lookup and saved only when the lookup returns the same id and
     * no favorite with that Android id exists yet. A missing Uri is logged; a null Intent or an
     * empty cursor saves nothing.
     */
    private void handleContactPick(Intent data) {
        if (data == null) {
            return;
        }
        final Uri contactUri = data.getData();
        if (contactUri == null) {
            Logger.error(this, "Contact picker returned result but no Uri given");
            return;
        }
        final String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = hostActivity.getContentResolver().query(contactUri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            ContactLookup lookup = new ContactLookup().lookup(String.valueOf(id));
            // A lookup that resolves to a different contact id is ignored, so nothing is saved.
            if (lookup.contactId == id) {
                Contact contact = new Contact();
                Cursor contacts = contact.queryByAndroidId(id);
                // A count of zero means the contact is not yet a favorite; picking one that is
                // already in the list does not add it twice.
                if (contacts != null && contacts.getCount() == 0) {
                    contact.linkLookup(lookup);
                    contact.save();
                }
                if (contacts != null) {
                    contacts.close();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Hands the number to BrowserUtils.openUri; a null or empty number, or a detached fragment,
     * does nothing.
     */
    private void dial(String number) {
        if (hostActivity == null || TextUtils.isEmpty(number)) {
            return;
        }
        BrowserUtils.openUri((Context) hostActivity, number);
    }

    /**
     * Starts ComposeActivity with ACTION_SEND and an sms: Uri built from the number; it returns
     * early on a missing activity or an empty number.
     */
    private void sendSms(String number, boolean smsChatEnabled) {
        if (hostActivity == null || TextUtils.isEmpty(number)) {
            return;
        }
        Intent smsIntent = new Intent(hostActivity, ComposeActivity.class);
        smsIntent.setAction(Intent.ACTION_SEND);
        smsIntent.setData(Uri.fromParts("sms", number, null));
        startActivity(smsIntent);
    }

    /**
     * Looks up the contact's numbers by Android id. With zero numbers it shows the mode 0 message.
     * With exactly one, it stores that number, saves it and dials or texts it at once. With two or
     * more, it opens the mode 2 chooser. If no contact info is found, it logs an error and stops.
     */
    private void handleFavoriteAction(Contact contact, boolean isCall) {
        ContactLookup lookup = new ContactLookup().lookup(String.valueOf(contact.androidId));
        ContactInfo info = lookup.getContactInfo();
        if (info == null) {
            Logger.error(this, "Android contact cannot be found for favorite selected");
            return;
        }
        if (info.details.length == 0) {
            showPhoneChoiceDialog(0, contact, lookup, isCall);
            return;
        }
        if (info.details.length == 1) {
            contact.setDetail(info.details[0]);
            contact.save();
            if (isCall) {
                dial(contact.getPhone());
            } else {
                sendSms(contact.getPhone(), contact.isSmsEnabled());
            }
            return;
        }
        showPhoneChoiceDialog(2, contact, lookup, isCall);
    }

    private void refreshData(boolean force) {
        // The busy state follows PermissionHelper.isInitialized.
        getStateHost().setBusy(PermissionHelper.isInitialized());
        // Subscribes to the four events from PermissionHelper and Contact.
        NotificationManager.register(this, EnumSet.of(
            NotificationManager.Event.DATA_UPDATE,
            NotificationManager.Event.DATA_SYNC_BEGIN,
            NotificationManager.Event.DATA_SYNC_FINISH,
            NotificationManager.Event.ACTIVITY_RESULT_RECEIVED
        ), PermissionHelper.class, Contact.class, null);
        // A forced refresh sends a DATA_UPDATE to this fragment, which reloads the cursor on the
        // UI thread.
        if (force) {
            onNotification(NotificationManager.Event.DATA_UPDATE, null, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void dismissPopupMenu() {
        // PopupMenu exists only from API 11; below that the context menu is used and there is no
        // popup to dismiss.
        if (popupMenu != null && Build.VERSION.SDK_INT >= 11) {
            popupMenu.dismiss();
        }
    }

    /**
     * Without contacts permission the current cursor is kept. Otherwise a fresh queryAll cursor
     * replaces it (CursorAdapter.changeCursor closes the old one), and the selection is applied
     * again.
     */
    private void reloadCursor() {
        if (!Permission.GROUP_CONTACTS.isGranted()) {
            return;
        }
        Cursor cursor = new Contact().queryAll();
        adapter.changeCursor(cursor);
        adapter.selectedPosition = selectedPosition;
    }

    /**
     * Besides the base observers, this also detaches the fragment from NotificationManager.
     */
    @Override
    public void unregisterObservers() {
        super.unregisterObservers();
        NotificationManager.unregister(this);
    }

    /**
     * Callback for a list row's buttons. more_btn opens the row menu anchored at that row's extra
     * panel. Every other action loads the favorite by row id: call_btn dials the stored number or
     * resolves one through handleFavoriteAction, and any other id opens the change-number dialog.
     */
    @Override
    public void onItemAction(long rowId, long actionErrno) {
        if (actionErrno == R.id.more_btn) {
            View container = getItemView(adapter.selectedPosition);
            View column = container.findViewById(R.id.extra_panel);
            Object tag = column.getTag();
            // Tagging the extra panel with its own id lets showPopupMenu and onCreateContextMenu,
            // which search the view tree for that tag, show the row menu instead of the favorites
            // menu. The old tag is put back once the menu has been opened.
            column.setTag(Integer.valueOf(R.id.extra_panel));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                showPopupMenu(column);
            } else {
                hostActivity.openContextMenu(column);
            }
            column.setTag(tag);
            return;
        }
        Contact contact = new Contact().findById(rowId + "");
        // A missing favorite or a row id below 1 means there is nothing to act on.
        if (contact == null || contact.rowId < 1) {
            return;
        }
        if (actionErrno == R.id.call_btn) {
            if (contact.getPhone() != null) {
                dial(contact.getPhone());
            } else {
                handleFavoriteAction(contact, true);
            }
        } else {
            showPhoneChoiceDialog(1, contact, null, false);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showPopupMenu(View button) {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        if (getView().findViewWithTag(R.id.extra_panel) != null) {
            popupMenu = new PopupMenu(hostActivity, button);
        } else {
            popupMenu = new PopupMenu(hostActivity, getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
        }
        MenuInflater inflater = popupMenu.getMenuInflater();
        popupMenu.setOnMenuItemClickListener(new PopupItemClickListener());

        if (getView().findViewWithTag(R.id.extra_panel) != null) {
            inflater.inflate(R.menu.recent_calls_additional_menu, popupMenu.getMenu());
            Menu menu = popupMenu.getMenu();
            MenuItem item;
            if ((item = menu.findItem(R.id.block_it)) != null) item.setVisible(false);
            if ((item = menu.findItem(R.id.lookup)) != null) item.setVisible(false);
            if ((item = menu.findItem(R.id.add_contact)) != null) item.setVisible(false);
            if ((item = menu.findItem(R.id.report)) != null) item.setVisible(false);
            if ((item = menu.findItem(R.id.allow_it)) != null) item.setVisible(false);
            MenuItem detailsItem = popupMenu.getMenu().findItem(R.id.details);
            if (detailsItem != null) {
                SpannableString s = new SpannableString(detailsItem.getTitle().toString());
                // Colors the whole Details title with the image_bg color.
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.image_bg)), 0, s.length(), 0);
                detailsItem.setTitle(s);
            }
            // Uses reflection to reach the popup's private mPopup helper and call
            // setForceShowIcon(true) so icons appear. Any failure is printed, and the menu is
            // shown without icons.
            try {
                for (Field field : popupMenu.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", Boolean.TYPE);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            inflater.inflate(R.menu.favorites_menu, popupMenu.getMenu());
        }
        popupMenu.show();
    }

    @Override
    public void onNotification(final NotificationManager.Event event, Class<?> eventClass, final Object data) {
        Logger.verbose(this, "Received " + event.toString());
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event == NotificationManager.Event.ACTIVITY_RESULT_RECEIVED) {
                    NotificationManager.ActivityResult result = (NotificationManager.ActivityResult)data;
                    if (result.resultCode == Activity.RESULT_OK && result.requestCode == CONTACT_LIST) {
                        handleContactPick(result.data);
                    }
                } else if (event == NotificationManager.Event.DATA_SYNC_BEGIN) {
                    getStateHost().setBusy(true);
                } else if (event == NotificationManager.Event.DATA_SYNC_FINISH) {
                    getStateHost().setBusy(false);
                } else {
                    reloadCursor();
                }
            }
        });
    }

    @Override
    public void onNavBarButton(CCANavBar.NavBarBtn btn) {
        switch (btn) {
            case BTN_PLUS: {
                launchContactPicker();
                break;
            }
            case BTN_MORE: {
                if (getView() == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    showPopupMenu(getView());
                } else {
                    hostActivity.openContextMenu(getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
                }
                break;
            }
        }
    }

    @Override
    public void configureNavBar(CCANavBar bar) {
        // Only Plus and More are shown, with favorites_menu as the More menu.
        bar.setButtons(EnumSet.of(CCANavBar.NavBarBtn.BTN_PLUS, CCANavBar.NavBarBtn.BTN_MORE), R.menu.favorites_menu).apply();
    }

    @Override
    public void showHelpOverlay(HelpOverlayViewContainer helpOverlayViewContainer) {
        super.showHelpOverlay(helpOverlayViewContainer);
        ViewGroup item = null;
        if (adapter != null && !adapter.isEmpty()) {
            item = (ViewGroup)getItemView(getListView().getFirstVisiblePosition());
        }
        ViewGroup vg = (ViewGroup)getView().getRootView();
        if (vg == null) {
            vg = (ViewGroup)getView().findViewById(R.id.fragment_container);
        }
        HelpOverlayView ol = helpOverlayViewContainer.newOverlayView();
        ol.addHint(getStateHost().findNavButton(CCANavBar.NavBarBtn.BTN_PLUS), getString(R.string.help_add_fav_btn), vg, HelpOverlayView.Direction.WEST, 8, 0);
        if (item != null) {
            ol.addPanelHint(item.findViewById(R.id.extra_panel), getString(R.string.help_info_panel), vg, HelpOverlayView.Direction.WEST, 16, 0, 16);
            ol = helpOverlayViewContainer.newOverlayView();
            ol.addHint(getStateHost().findNavButton(CCANavBar.NavBarBtn.BTN_PLUS), getString(R.string.help_add_fav_btn), vg, HelpOverlayView.Direction.WEST, 8, 0);
        }
        ol.setPage("favorites.html");
        helpOverlayViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by the popup and context menus. The call, details, message and remove entries take
     * the contact from the row view at adapter.selectedPosition and skip rows with a row id below
     * 1. Handled items return true, and saveList returns false while storage permission is being
     * requested.
     */
    public boolean handleMenuItem(MenuItem item) {
        Contact contact;
        View v;
        Bundle extras = new Bundle();
        switch (item.getItemId()) {
            case R.id.call:
                if (hostActivity == null) {
                    return true;
                }
                v = getItemView(adapter.selectedPosition);
                if (v == null) {
                    return true;
                }
                contact = ((FavoritesAdapter)adapter).getContactAt(v);
                if (contact != null && contact.rowId >= 1) {
                    if (TextUtils.isEmpty(contact.getPhone())) {
                        handleFavoriteAction(contact, true);
                    } else {
                        dial(contact.getPhone());
                    }
                }
                return true;
            case R.id.to_blacklist:
                extras.putInt(ContactsFragment.EXTRA_FILTER_INDEX, ContactsFragment.FilterOptions.FO_BLOCKED.ordinal());
                ((MainActivity) hostActivity).openFragment(this, ContactsFragment.class, extras);
                return true;
            case R.id.to_allowedlist:
                extras.putInt(ContactsFragment.EXTRA_FILTER_INDEX, ContactsFragment.FilterOptions.FO_ALLOWED.ordinal());
                ((MainActivity) hostActivity).openFragment(this, ContactsFragment.class, extras);
                return true;
            case R.id.details:
                v = getItemView(adapter.selectedPosition);
                if (v == null) {
                    return true;
                }
                contact = ((FavoritesAdapter)adapter).getContactAt(v);
                if (contact != null && contact.rowId >= 1) {
                    openContact(contact.androidId);
                }
                return true;
            case R.id.message:
                if (hostActivity == null) {
                    return true;
                }
                v = getItemView(adapter.selectedPosition);
                if (v == null) {
                    return true;
                }
                contact = ((FavoritesAdapter)adapter).getContactAt(v);
                if (contact != null && contact.rowId >= 1) {
                    if (TextUtils.isEmpty(contact.getPhone())) {
                        handleFavoriteAction(contact, false);
                    } else {
                        sendSms(contact.getPhone(), contact.isSmsEnabled());
                    }
                }
                return true;
            case R.id.lookup_favorite:
                extras.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
                ((MainActivity) hostActivity).openFragment(this, LookupFragment.class, extras);
                return true;
            case R.id.remove:
                v = getItemView(adapter.selectedPosition);
                if (v == null) {
                    return true;
                }
                contact = ((FavoritesAdapter)adapter).getContactAt(v);
                if (contact != null && contact.rowId >= 1) {
                    contact.delete();
                }
                return true;
            case R.id.settings:
                // Forwards a Menu key-up to the activity.
                hostActivity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
                return true;
            case R.id.saveList:
                // When requestIfDenied returns true, the export is skipped and false is returned.
                if (Permission.GROUP_STORAGE.requestIfDenied(this)) {
                    return false;
                }
                // Writes favorites-list.csv from the list's cursor and shares its Uri. An empty
                // list, a file that could not be created or a failed export shows a toast instead.
                File saveToFile = CallControlFileProvider.createFile("favorites-list.csv");
                if (!adapter.isEmpty() && saveToFile != null && CallLogExporter.exportContacts(hostActivity, saveToFile, ((CursorAdapter)getListAdapter()).getCursor())) {
                    BrowserUtils.sendShare(hostActivity, hostActivity.getString(R.string.export_favorites_list_subject), hostActivity.getString(R.string.export_favorites_list_message), CallControlFileProvider.getUri(saveToFile));
                } else {
                    Toast.makeText(hostActivity, hostActivity.getString(R.string.export_favorites_list_exception), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.help:
                showHelp();
                return true;
            default:
                // On API 11 and up, unknown ids return false; below that, the base context-menu
                // handling decides.
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && super.onContextItemSelected(item));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With legacy mode on and setup not done, legacy mode is turned off through MainActivity.
        if (Preferences.Option.GENERAL_USE_LEGACY_MODE.isEnabled() && !AppContext.isSetupDone()) {
            ((MainActivity) hostActivity).disableLegacyMode();
        }
    }

    /**
     * Posted to the UI thread before startActivityForResult. The result comes back as an
     * ACTIVITY_RESULT_RECEIVED notification, and request code CONTACT_LIST is how onNotification
     * recognizes it.
     */
    public void launchContactPicker() {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(intent, CONTACT_LIST);
            }
        });
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Pull-to-refresh always forces a reload.
        refreshData(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Closes any context menu still open, then picks the menu with the same extra_panel tag
        // test as showPopupMenu.
        hostActivity.closeContextMenu();
        MenuInflater inflater = hostActivity.getMenuInflater();
        if (getView().findViewWithTag(R.id.extra_panel) != null) {
            inflater.inflate(R.menu.recent_calls_additional_menu, menu);
            MenuItem item;
            if ((item = menu.findItem(R.id.block_it)) != null) item.setVisible(false);
            if ((item = menu.findItem(R.id.lookup)) != null) item.setVisible(false);
            if ((item = menu.findItem(R.id.add_contact)) != null) item.setVisible(false);
            if ((item = menu.findItem(R.id.report)) != null) item.setVisible(false);
            if ((item = menu.findItem(R.id.allow_it)) != null) item.setVisible(false);
        } else {
            inflater.inflate(R.menu.favorites_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorites_main, container, false);
        if (savedInstanceState != null) {
            // Restores the selection early; onViewCreated may replace it with the value from
            // restoreState.
            selectedPosition = savedInstanceState.getInt(selectedPositionExtra, -1);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        dismissPopupMenu();
        // Saving into a new Bundle passes the current selection to MainActivity.saveFragmentState
        // before the fragment stops receiving notifications.
        onSaveInstanceState(new Bundle());
        NotificationManager.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // With legacy mode on and setup not done, legacy mode is turned off and no refresh
        // happens. Otherwise refreshData runs, forcing a reload only while help is not shown. With
        // contacts permission, the normal empty text is shown and the list reloads. Without it,
        // the help overlay is hidden, a permission explanation and request button are shown, and
        // the list is cleared.
        super.onResume();
        if (Preferences.Option.GENERAL_USE_LEGACY_MODE.isEnabled() && !AppContext.isSetupDone()) {
            ((MainActivity) hostActivity).disableLegacyMode();
        } else {
            refreshData(! isHelpShown());
        }
        View view = getView();
        if (view == null) {
            return;
        }
        if (Permission.GROUP_CONTACTS.isGranted()) {
            ((TextView)view.findViewById(R.id.empty)).setText(R.string.msg_listEmpty);
            ((TextView)view.findViewById(R.id.empty)).setGravity(Gravity.CENTER);
            view.findViewById(R.id.ask_for_permission_btn).setVisibility(View.GONE);
            view.findViewById(R.id.ask_for_permission_title).setVisibility(View.GONE);
            reloadCursor();
        } else {
            if (isHelpShown()) {
                View overlay = view.getRootView().findViewById(R.id.help_overlay_container);
                if (overlay != null) {
                    overlay.setVisibility(View.GONE);
                }
            }
            View emptyView = view.findViewById(R.id.empty);
            if (emptyView != null) {
                TextView tv = (TextView)emptyView;
                tv.setText(Html.fromHtml(DialogUtils.loadHtml("permissions/contacts_perms.html", hostActivity)));
                tv.setGravity(Gravity.LEFT);
                Button v = (Button)view.findViewById(R.id.ask_for_permission_btn);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Permission.GROUP_CONTACTS.request(FavoritesFragment.this);
                    }
                });
                v.setVisibility(View.VISIBLE);
                view.findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
                // A null cursor empties the list while permission is missing.
                adapter.changeCursor(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A null bundle saves nothing.
        if (savedInstanceState == null) {
            return;
        }
        if (adapter != null) {
            savedInstanceState.putInt(selectedPositionExtra, adapter.selectedPosition);
        }
        ((MainActivity) hostActivity).saveFragmentState(stateKey, savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The selection from restoreState takes precedence over the value read in onCreateView; -1
        // is used if neither bundle holds one.
        Cursor cursor = new Contact().queryAll();
        adapter = new FavoritesAdapter(hostActivity, cursor, this);
        setListAdapter(adapter);

        Bundle saved = restoreState(savedInstanceState);
        if (saved != null) {
            selectedPosition = saved.getInt(selectedPositionExtra, -1);
        }
        adapter.selectedPosition = selectedPosition;

        // Registers the list so the pre-API-11 menu path can open context menus on it.
        registerForContextMenu(getListView());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return handleMenuItem(item);
        }
    }
}
