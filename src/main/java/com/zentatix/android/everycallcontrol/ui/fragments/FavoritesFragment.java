/*
 * Shows the stored favorite contacts in a list and lets the user call, message, remove, export or
 * open them, and add new ones from the system contact picker. Row actions arrive through
 * onItemAction. The overflow button and each row's extra panel open a popup menu, or a context
 * menu below API 11, and both kinds of menu end in handleMenuItem. When a favorite has no stored
 * number, handleFavoriteAction reads the phone contact and either acts on its only number or opens
 * a dialog from showContactDialog, whose buttons come back through onDialogResult. While active,
 * the fragment listens on NotificationManager for data updates, sync progress and activity
 * results: it reloads the adapter's cursor on updates and adds picked contacts as favorites. The
 * selected row position lives in selectedPosition and is handed to MainActivity inside the saved
 * state bundle.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.seltavio.cca.core.CallControlFileProvider;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;

import com.seltavio.cca.ui.CCANavBar;
import unnamed.LogHelper;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BaseFragment;
import unnamed.ContactInfo;
import unnamed.Contact;
import unnamed.ContactLookup;
import unnamed.CallLogExporter;
import unnamed.DialogUtils;
import unnamed.FavoritesAdapter;
import unnamed.BrowserUtils;
import unnamed.PermissionHelper;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.sys.permissions.Permission;
import unnamed.AppContext;

/**
 * Acts as the adapter's action listener for row buttons and as a NotificationManager listener
 * while registered between loadData and onPause or onDeactivated.
 */
public class FavoritesFragment extends BaseFragment implements FavoritesAdapter.ActionListener, NotificationManager.EventListener {
    /**
     * Key under which onSaveInstanceState hands its bundle to MainActivity.putBundle, so the state
     * is kept outside the system's own saved state.
     */
    public static final String STATE_KEY = FavoritesFragment.class.getSimpleName() + "_state";
    public static final String EXTRA_SELECTED_POSITION = FavoritesFragment.class.getName() + ".EXTRA_SELECTED_POSITION";
    public FavoritesAdapter adapter;

    /**
     * Row position to reapply to the adapter after a reload or restore; -1 means no row is
     * selected.
     */
    public int selectedPosition = -1;
    /**
     * The currently shown popup, kept so that a new popup or onPause can dismiss it first.
     */
    public PopupMenu popupMenu = null;

    /**
     * Shows a contact dialog depending on the state of contact.
     *
     * @param kind of dialog to show: 0 no phone numbers, 1 change phone number, 2 choose number, 3 lookup
     * @param favoriteRecord the dialog is shown for
     * @param contact for the dialog, may be null in which case the favorite record will be used as foundation
     * @param isCall whether the chosen number is to be called or messaged
     */
    public final void showContactDialog(final int kind, final Contact favoriteRecord, ContactLookup contact, final boolean isCall) {
        //check if we have Android contact object given
        if(contact == null && favoriteRecord != null) {
            //Doesn't matter if null or not we make up a contact based on the details in the favorite record
            contact = new ContactLookup();
            //In case Android contact cannot be found we'd still like to call/sms/presence etc. so we put a dummy android contact
            contact.load(String.valueOf(favoriteRecord.contactId));
        }

        //Prepare the dialog
        final ContactInfo.ContactDetail[] phoneNumbers = contact == null || contact.getDetails() == null ? null : contact.getDetails().phones;
        // Labels for the phone list; they stay null when the contact has no details, so the list
        // dialogs then show no items.
        CharSequence[] strNumbers = phoneNumbers != null ? new CharSequence[phoneNumbers.length] : null;
        int selectedIndex = -1;
        // Preselects the number already stored on the favorite by matching phone ids; with no
        // match selectedIndex stays -1 and no item starts checked.
        if(phoneNumbers != null) for (int i = 0, l = phoneNumbers.length; i < l; i++) {
            strNumbers[i] = phoneNumbers[i].toString();
            if(favoriteRecord.phoneId != null && phoneNumbers[i].id == favoriteRecord.phoneId)
                selectedIndex = i;
        }
        // Final copy of the possibly rebuilt contact, so the anonymous listener can pass it to
        // onDialogResult.
        final ContactLookup android_contact = contact;
        // setup the click listener to handle all possible dialogs' button presses
        final DialogInterface.OnClickListener clickLsnr = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FavoritesFragment.this.onDialogResult(dialog, kind, which, favoriteRecord, android_contact);
            }
        };
        //Setup the dialog itself
        AlertDialog.Builder b = DialogUtils.createBuilder(activity);
        switch (kind) {
            //Handle the case when no phone number exists in the contact
            case 0:
                b.setMessage(R.string.favorite_no_phones)
                        .setPositiveButton(android.R.string.ok, null);
                break;
            //Handle the case when phone number has to be selected from the list
            case 1:
                b.setTitle(R.string.favorite_change_phones)
                        .setPositiveButton(R.string.save, clickLsnr)
                        .setNegativeButton(R.string.dialog_btn_cancel, clickLsnr)
                        .setNeutralButton(R.string.details, clickLsnr);
                // The single-choice list has no listener of its own: onDialogResult reads the
                // checked row from the dialog's list view when Save is pressed.
                b.setSingleChoiceItems(strNumbers, selectedIndex, null);
                break;
            case 2:
                b.setTitle(isCall ? R.string.favorite_choose_number : R.string.favorite_choose_number_sms);
                final ContactInfo.ContactDetail[] numbers = phoneNumbers;
                b.setItems(strNumbers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(numbers == null)
                            return;
                        // If a stored record already exists for the chosen number, the favorite
                        // record is deleted and that existing record is updated and used instead,
                        // so one number does not end up in two records.
                        Cursor possibleDBRecord = new Contact().findByNumber(numbers[which].getPhoneNumber());
                        Contact toCallFrom = favoriteRecord;
                        if(possibleDBRecord != null && possibleDBRecord.moveToFirst()) {
                            favoriteRecord.delete();
                            toCallFrom = new Contact();
                            toCallFrom.fromCursor(possibleDBRecord);
                        }
                        if(possibleDBRecord != null)
                            possibleDBRecord.close();
                        // The record is saved before calling or messaging, so the list shows the
                        // completed record when the user returns.
                        toCallFrom.setPhoneNumber(numbers[which]);
                        toCallFrom.save();
                        //we do this so favorite is completed before viewing in hope
                        //that returning back to this fragment won't have incomplete record
                        if(isCall)
                            callNumber(toCallFrom.getNumber());
                        else
                            sendMessage(toCallFrom.getNumber(), toCallFrom.isMms());
                    }
                });
                break;
            case 3:
                // The lookup dialog fills an empty number into its message, and its positive
                // button leads to onDialogResult case 3, which opens LookupFragment with an empty
                // number.
                b.setTitle(R.string.lookup_title)
                        .setMessage(getString(R.string.lookup_dialog_msg, ""))
                        .setPositiveButton(R.string.lookup_btn, clickLsnr)
                        .setNegativeButton(R.string.cancel_btn, null);
                break;
        }
        b.create().show();
    }

    /**
     * Opens the contact details screen through MainActivity, passing the phone contact id under
     * ContactFragment.extraIdKey.
     */
    public final void openContact(long cid) {
        Bundle args = new Bundle();
        args.putLong(ContactFragment.extraIdKey, cid);
        ((MainActivity)activity).showFragment(this, ContactFragment.class, args);
    }

    @Override
    public void onItemAction(long id, long viewId) {
        // A tap on a row's extra panel opens the item menu for the row the adapter marks as
        // selected; any other view id acts on the favorite with the given id.
        if(viewId == R.id.extra_panel) {
            View view = getListItemView(this.adapter.selectedPosition);
            View v = view.findViewById(R.id.extra_panel);
            final Object tag = v.getTag();
            // The panel is tagged with its own id for a moment, so that showContextPopup and
            // onCreateContextMenu find it through findViewWithTag and build the per-item menu
            // instead of the list menu.
            v.setTag(R.id.extra_panel);
            if(Build.VERSION.SDK_INT >= 11)
                showContextPopup(v);
            else{
                activity.openContextMenu(v);
            }
            // Restoring the old tag makes later menus from the nav bar's More button fall back to
            // the list menu.
            v.setTag(tag);
        } else {
            //figure out the contact for a given favorite record
            Contact favoriteRecord = new Contact();
            favoriteRecord.loadById(id + "");
            //no valid record for the favorite
            if(favoriteRecord.id < 1)
                return;
            // Call uses the stored number when there is one; otherwise handleFavoriteAction
            // resolves a number from the phone contact. Any other view opens the change-number
            // dialog, kind 1.
            if(R.id.call == viewId) {
                if(favoriteRecord.getNumber() != null)
                    callNumber(favoriteRecord.getNumber());
                else
                    handleFavoriteAction(favoriteRecord, true);
            } else {
                //let the user choose the phone number of the favorite
                showContactDialog(1, favoriteRecord, null, false);
            }

        }
    }

    /**
     * Handles button presses from showContactDialog; code is the dialog kind and retCode is the
     * DialogInterface button constant. Kinds 0 and 2 never reach here, because their buttons or
     * items have their own handling.
     */
    public final void onDialogResult(DialogInterface dialog, int code, int retCode, Contact favoriteRecord, ContactLookup contact) {
        switch (code) {
            case 1:
                if(AlertDialog.BUTTON_POSITIVE == retCode) {
                    AlertDialog aDialog = (AlertDialog) dialog;
                    int checkedPosition = aDialog.getListView().getCheckedItemPosition();
                    // A negative position means no number was checked, so Save leaves the record
                    // unchanged. Cancel falls through every branch and does nothing.
                    if(checkedPosition < 0)
                        break;
                    ContactInfo.ContactDetail number = contact.getDetails().phones[checkedPosition];
                    LogHelper.logDebug(this, "SELECTED: " + number);
                    favoriteRecord.setPhoneNumber(number);
                    favoriteRecord.save();
                } else if(AlertDialog.BUTTON_NEUTRAL == retCode) {
                    //button "Details"
                    openContact(favoriteRecord.contactId);
                }
                break;
            // Kind 3 (lookup): only the positive button opens LookupFragment, with an empty number
            // for the user to fill in.
            case 3:
                if(AlertDialog.BUTTON_POSITIVE == retCode) {
                    Bundle args = new Bundle();
                    args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
                    ((MainActivity)activity).showFragment(this, LookupFragment.class, args);
                }
                break;
        }
    }

    /**
     * Handles the picker result routed from onEvent. It reads the picked contact's id from the
     * returned Uri and adds a favorite for it unless one already exists.
     */
    public final void onContactPicked(Intent result) {
        if(result == null)
            return;
        Uri uri = result.getData();
        if (uri == null) {
            LogHelper.logError(this, "Contact picker returned result but no Uri given");
            return;
        }
        // Query the content uri
        Cursor cursor = this.activity.getContentResolver().query(uri, new String[]{
                ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME,
        }, null, null, null);
        // Only the first row of the query is used; the cursor is closed below on every path where
        // it is non-null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Get the contact id from the Uri
                int idColumn = cursor.getColumnIndex(ContactsContract.Data._ID);
                long id = cursor.getLong(idColumn);
                //name
                int nameColumn = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                String name = cursor.getString(nameColumn);
                //get real contact object
                ContactLookup c = new ContactLookup();
                c.load(String.valueOf(id));
                // The id of the loaded contact must equal the picked id; a mismatch means the
                // phone contact could not be loaded, and nothing is stored.
                if (c.id == id) {
                    //only one favorite of each contact is supported, so if we already have one we won't add the second one
                    Contact fd = new Contact();
                    Cursor existingFavorites = fd.findByContact(id);
                    // A favorite is saved only when the lookup returns a cursor with zero rows.
                    // For example, picking a contact that already has a favorite gives a count of
                    // 1, so no second record is added; a null cursor also adds nothing.
                    if (existingFavorites != null && existingFavorites.getCount() == 0) {
                        fd.setContact(c);
                        fd.save();
                    }
                    if (existingFavorites != null)
                        existingFavorites.close();
                }
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Resolves a number for a favorite that has none, branching on how many phones the phone
     * contact has. With 0 it shows dialog kind 0, with 1 it stores that number and calls or
     * messages at once, and with 2 or more it shows chooser kind 2. A missing contact is only
     * logged.
     */
    public final void handleFavoriteAction(Contact favoriteRecord, boolean isCall) {
        //so we have not favorite but a universal contact for that, maybe it wasn't set
        ContactLookup contact = new ContactLookup();
        contact.load(String.valueOf(favoriteRecord.contactId));
        ContactInfo cdetails = contact.getDetails();
        if(cdetails == null) {
            //there is no such Android contact, only log it
            LogHelper.logError(this, "Android contact cannot be found for favorite selected");
        } else if(cdetails.phones.length == 0) {
            //there is an android contact but it is without phone numbers
            showContactDialog(0, favoriteRecord, contact, isCall);
        } else if(cdetails.phones.length == 1) {
            //there are phone numbers in android contact and there is only one phone number, shoot it!
            favoriteRecord.setPhoneNumber(cdetails.phones[0]);
            favoriteRecord.save();
            //call or message the contact
            if(isCall)
                callNumber(favoriteRecord.getNumber());
            else
                sendMessage(favoriteRecord.getNumber(), favoriteRecord.isMms());
        } else {
            //there are several phone numbers in Android contact, show the fancy selection dialog
            showContactDialog(2, favoriteRecord, contact, isCall);
        }
    }

    @Override
    public void onShowHelp(HelpOverlayViewContainer overlay) {
        super.onShowHelp(overlay);

        //note there may be no records in the list and then no header so
        //adapter must be null or not contain any records
        final CursorAdapter a = this.adapter;
        ViewGroup box = null;
        // The row hint needs a real row view, so it is only used when the adapter has records; the
        // first visible row is taken as the example.
        if(a != null && !a.isEmpty()) {
            //1. get the view for the record at the first visible position
            box = (ViewGroup)getListItemView(getListView().getFirstVisiblePosition());
        }

        //2. show the overlay
        HelpOverlayView hovr = overlay.addOverlay();

        // Hints are placed relative to the root view, falling back to the fragment container when
        // there is none.
        ViewGroup root = (ViewGroup)this.getView().getRootView();
        if(root == null)
            root = (ViewGroup)this.getView().findViewById(R.id.fragment_container);

        FavoritesFragment _this = this;
        hovr.addHint(_this.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_PLUS), getString(R.string.help_add_fav_btn), root, HelpOverlayView.Direction.WEST, 8, 0);
        // With a row present, a second overlay page is added that repeats the plus-button hint.
        // hovr now points to that page, so the help page below is loaded into it rather than into
        // the first one.
        if(box != null) {
            hovr.addHint(box.findViewById(R.id.extra_panel), getString(R.string.help_info_panel), root, HelpOverlayView.Direction.WEST, 16, 0, 16);
            hovr = overlay.addOverlay();
            hovr.addHint(_this.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_PLUS), getString(R.string.help_add_fav_btn), root, HelpOverlayView.Direction.WEST, 8, 0);
        }
        // Loads the page's help text; the overlay container is made visible only after all hints
        // are added.
        hovr.loadPage("favorites.html");

        overlay.setVisibility(View.VISIBLE);
    }


    /**
     * Does nothing without an attached activity or with a null or empty number; otherwise it hands
     * the number to BrowserUtils.dial.
     */
    public final void callNumber(String number) {
        if(this.activity == null || TextUtils.isEmpty(number))
            return;
        BrowserUtils.dial(activity, number);
    }

    /**
     * Returns early without an activity or a number; otherwise it opens message composing for the
     * number through DialogUtils.
     */
    public final void sendMessage(String number, boolean isMMS) {
        if(this.activity == null || TextUtils.isEmpty(number))
            return;
        DialogUtils.composeMessage(number);
    }

    @Override
    public void onEvent(final NotificationManager.Event type, Class<?> dataClass, final Object payload) {
        String action = "Received " + type.toString();
        // Events may arrive off the main thread, so all handling, including UI and adapter
        // changes, is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(type == NotificationManager.Event.ACTIVITY_RESULT_RECEIVED) {
                    NotificationManager.ActivityResult result = (NotificationManager.ActivityResult) payload;
                    if (Activity.RESULT_OK == result.resultCode) {
                        // 10022 is the request code pickContact starts the picker with; only a
                        // successful result for that code is treated as a picked contact.
                        if (10022 == result.requestCode)
                            onContactPicked(result.data);
                    }
                } else if(type == NotificationManager.Event.DATA_SYNC_BEGIN) {
                    getNavBar().setProgress(true);
                } else if(type == NotificationManager.Event.DATA_SYNC_FINISH) {
                    getNavBar().setProgress(false);
                } else {
                    // Every other registered event, namely DATA_UPDATE, reloads the list; loadData
                    // sends one directly with null class and payload to force a refresh.
                    reloadData();
                }
            }
        });
    }

    @Override
    public void setupToolbar() {
        CCANavBar builder = getNavBar();
        // The nav bar shows the plus button (add a favorite) and the More button, backed by the
        // favorites menu.
        builder.setButtons(EnumSet.of(CCANavBar.NavBarBtn.BTN_PLUS, CCANavBar.NavBarBtn.BTN_MORE), R.menu.favorites_menu);
        builder.apply();
    }

    /**
     * Shows the sync progress state, then registers for data updates, sync begin and end, and
     * activity results. Called from onActivated and onResume; registration is undone in onPause
     * and onDeactivated.
     */
    public final void loadData(boolean forceReload) {
        getNavBar().setProgress(PermissionHelper.isSyncing());

        NotificationManager.register(this, EnumSet.of(NotificationManager.Event.DATA_UPDATE,
                                    NotificationManager.Event.DATA_SYNC_BEGIN,
                                    NotificationManager.Event.DATA_SYNC_FINISH,
                                    NotificationManager.Event.ACTIVITY_RESULT_RECEIVED),
                                    PermissionHelper.class, Contact.class, null);

        // A forced reload runs the DATA_UPDATE path of onEvent, so the reload happens on the UI
        // thread.
        if(forceReload) {
            onEvent(NotificationManager.Event.DATA_UPDATE, null, null);
        }
    }

    /**
     * Shared handler for popup and context menu items; it returns true when the item is consumed.
     * The row actions call, message, remove and details work on the row at
     * adapter.selectedPosition, and do nothing when that view or a record with an id of at least 1
     * is missing.
     */
    public boolean handleMenuItem(MenuItem item) {
        Bundle args = new Bundle();
        View view;
        Contact favoriteRecord;

        switch (item.getItemId()) {
            case R.id.call:
                if(this.activity == null)
                    return true;
                //Figure out a favorite
                view = getListItemView(this.adapter.selectedPosition);
                if(null == view)
                    return true;
                favoriteRecord = this.adapter.getContactAt(view);
                if(favoriteRecord != null && favoriteRecord.id >= 1) {
                    // A favorite without a stored number goes through handleFavoriteAction to pick
                    // or ask for one; one with a number is dialed directly.
                    if(android.text.TextUtils.isEmpty(favoriteRecord.getNumber())) {
                        handleFavoriteAction(favoriteRecord, true);
                    } else {
                        callNumber(favoriteRecord.getNumber());
                    }
                }
                return true;
            case R.id.message:
                if(this.activity == null)
                    return true;
                //Figure out a favorite
                view = getListItemView(this.adapter.selectedPosition);
                if(null == view)
                    return true;
                favoriteRecord = this.adapter.getContactAt(view);
                if(favoriteRecord != null && favoriteRecord.id >= 1) {
                    if(android.text.TextUtils.isEmpty(favoriteRecord.getNumber())) {
                        handleFavoriteAction(favoriteRecord, false);
                    } else {
                        sendMessage(favoriteRecord.getNumber(), favoriteRecord.isMms());
                    }
                }
                return true;
            // Deleting the record here does not reload the list itself.
            case R.id.remove:
                //Figure out a favorite
                view = getListItemView(this.adapter.selectedPosition);
                if(null == view)
                    return true;
                favoriteRecord = this.adapter.getContactAt(view);
                if(favoriteRecord != null && favoriteRecord.id >= 1)
                    favoriteRecord.delete();
                return true;
            // Exports the list as CSV. When the storage permission request call returns true, the
            // item is reported as not handled and nothing is exported this time.
            case R.id.saveList:
                //currently supported only csv
                if(Permission.GROUP_STORAGE.request(this))
                    return false;
                File target = CallControlFileProvider.getFile("favorites-list.csv");
                // An empty list, no target file or a failed export all show the same error toast;
                // otherwise the file is offered to other apps through the file provider's content
                // Uri.
                if(adapter.isEmpty() || target == null || !CallLogExporter.exportContacts(activity, target, ((CursorAdapter) getListAdapter()).getCursor())) {
                    //show the toast
                    Toast.makeText(activity, activity.getString(R.string.export_favorites_list_exception), Toast.LENGTH_SHORT).show();
                } else {
                    //get email client on board
                    BrowserUtils.shareFile(activity, activity.getString(R.string.export_favorites_list_subject), activity.getString(R.string.export_favorites_list_message), CallControlFileProvider.getUri(target));
                }
                return true;
            case R.id.to_blacklist:
                // Opens the contacts list filtered to blocked entries, passing the filter as its
                // enum ordinal.
                args.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_BLOCKED.ordinal());
                ((MainActivity)activity).showFragment(this, ContactsFragment.class, args);
                return true;

            case R.id.to_allowedlist:
                args.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_ALLOWED.ordinal());
                ((MainActivity)activity).showFragment(this, ContactsFragment.class, args);
                return true;
            case R.id.lookup_favorite:
                //show lookup dialog with "enter phone number here"
                args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
                ((MainActivity)activity).showFragment(this, LookupFragment.class, args);
                return true;
            case R.id.details:
                view = getListItemView(this.adapter.selectedPosition);
                if(null == view)
                    return true;
                favoriteRecord = this.adapter.getContactAt(view);
                if(favoriteRecord != null && favoriteRecord.id >= 1)
                    openContact(favoriteRecord.contactId);
                return true;
            case R.id.help:
                showHelp();
                return true;
            case R.id.settings:
                // Settings is reached by forwarding a menu key-up to the activity with a null
                // event.
                activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
                return true;

            default:
                // Unknown items go to the superclass only below API 11, where the context menu
                // path is used; from API 11 on they are reported as not handled.
                return Build.VERSION.SDK_INT < 11 && super.onContextItemSelected(item);
        }
    }

    @Override
    public void onNavBarButton(CCANavBar.NavBarBtn button) {
        // Plus starts the contact picker; More opens the popup anchored per showContextPopup, or
        // below API 11 the context menu of the nav bar's More button. More needs the fragment view
        // and does nothing before it exists.
        switch(button) {
            case BTN_PLUS:
                pickContact();
                break;
            case BTN_MORE:
                if(this.getView() == null)
                    break;
                if(Build.VERSION.SDK_INT >= 11)
                    showContextPopup(this.getView());
                else
                    activity.openContextMenu(this.getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
                break;
        }
    }

    @TargetApi(11)
    public void showContextPopup(View view) {
        if(popupMenu != null)
            popupMenu.dismiss();

        // A view tagged with the extra_panel id, set briefly by onItemAction, means the menu is
        // for a single row: it is anchored at that panel and filled with item actions. Otherwise
        // it is the list menu anchored at More.
        if(this.getView().findViewWithTag(R.id.extra_panel) != null)
            popupMenu = new PopupMenu(activity, view);
        else
            popupMenu = new PopupMenu(activity, this.getView().findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));

        MenuInflater inflater = popupMenu.getMenuInflater();
        popupMenu.setOnMenuItemClickListener(new MenuClickListener());

        if(this.getView().findViewWithTag(R.id.extra_panel) != null) {
            inflater.inflate(R.menu.recent_calls_additional_menu, popupMenu.getMenu());
            //config view for selected item
            Menu m = popupMenu.getMenu();
            // The shared item menu comes from the recent-calls screen, so entries that do not
            // apply to favorites are hidden; each lookup is null-checked in case the item is
            // absent.
            MenuItem it = m.findItem(R.id.block_it);
            if(it != null)
                it.setVisible(false);
            it = m.findItem(R.id.lookup);
            if(it != null)
                it.setVisible(false);
            it = m.findItem(R.id.add_contact);
            if(it != null)
                it.setVisible(false);
            it = m.findItem(R.id.report);
            if(it != null)
                it.setVisible(false);
            it = m.findItem(R.id.allow_it);
            if(it != null)
                it.setVisible(false);
            it = popupMenu.getMenu().findItem(R.id.details);
            if (it != null) {
                // The Details title is tinted with the image_bg color by wrapping it in a span
                // over the whole text.
                SpannableString s = new SpannableString(it.getTitle().toString());
                s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.image_bg)), 0, s.length(), 0);
                it.setTitle(s);
            }
            try {
                // Reaches the popup's private "mPopup" helper by reflection and calls
                // setForceShowIcon(true) so item icons are drawn. If this fails, the stack trace
                // is printed and the menu is still shown, without icons.
                Field[] fields = popupMenu.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> clazz = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = clazz.getMethod("setForceShowIcon", boolean.class);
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
    public void onActivated() {
        super.onActivated();
        // Activation always forces a reload, after registering for events.
        loadData(true);
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();
        // Stops event delivery while the fragment is not the active one.
        NotificationManager.unregister(this);
    }

    /**
     * Without the contacts permission the current cursor is left as it is. Otherwise all records
     * are queried again; CursorAdapter.changeCursor closes the previous cursor.
     */
    public final void reloadData() {
        if(!Permission.GROUP_CONTACTS.isGranted())
            return;
        adapter.changeCursor(new Contact().queryAll());
        // Reapplies the remembered selection, because the adapter's own value is not tied to the
        // new cursor.
        adapter.selectedPosition = selectedPosition;
    }

    @TargetApi(11)
    public final void dismissPopup() {
        // PopupMenu exists only from API 11, so the dismiss call is guarded by the version.
        if(popupMenu != null && Build.VERSION.SDK_INT >= 11)
            popupMenu.dismiss();
    }

    public void pickContact() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                // The result comes back to the activity with request code 10022 and reaches
                // onEvent as ACTIVITY_RESULT_RECEIVED, where it is passed to onContactPicked.
                activity.startActivityForResult(intent, 10022);
            }
        });
    }

    /**
     * Sends popup item clicks to the same handleMenuItem used by the context menu.
     */
    @TargetApi(11)
    public class MenuClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return handleMenuItem(item);
        }
    }

    //Fragment methods
    //Interface: context menu items click processing
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu clicks (below API 11) share the popup's handler.
        return handleMenuItem(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Any context menu already open is closed before this one is filled.
        activity.closeContextMenu();

        MenuInflater inflater = activity.getMenuInflater();
        // Same choice as in showContextPopup: the per-item menu, with non-favorite entries hidden,
        // when the extra panel is tagged, and the list menu otherwise; no icon forcing or title
        // tint here.
        if(this.getView().findViewWithTag(R.id.extra_panel) != null) {
            inflater.inflate(R.menu.recent_calls_additional_menu, menu);
            //config view for selected item
            MenuItem it = menu.findItem(R.id.block_it);
            if(it != null)
                it.setVisible(false);
            it = menu.findItem(R.id.lookup);
            if(it != null)
                it.setVisible(false);
            it = menu.findItem(R.id.add_contact);
            if(it != null)
                it.setVisible(false);
            it = menu.findItem(R.id.report);
            if(it != null)
                it.setVisible(false);
            it = menu.findItem(R.id.allow_it);
            if(it != null)
                it.setVisible(false);
        } else {
            inflater.inflate(R.menu.favorites_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorites_main, container, false);

        if(savedInstanceState != null) {
            // The first restore of the selection; onViewCreated may overwrite it from the bundle
            // returned by restoreState.
            selectedPosition = savedInstanceState.getInt(EXTRA_SELECTED_POSITION, -1);
        }

        return view;
    }

    @Override
    public void onPause() {
        dismissPopup();
        // Saving into a fresh bundle still passes the selection to MainActivity.putBundle under
        // STATE_KEY, so it is kept even when the system saves no state.
        Bundle bundle = new Bundle();
        // onSaveInstanceState here forwards the current selection to MainActivity.
        onSaveInstanceState(bundle);
        // Unregistering here pairs with the registration in loadData, which onResume repeats.
        NotificationManager.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //in legacy mode without ad-free the main activity takes over, otherwise load the data
        if(Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && !AppContext.isAdFree())
            ((MainActivity)activity).showFullScreenAd();
        else
            loadData(!this.isHelpShown());

        View view = getView();
        if(view == null)
            return;
        // With the contacts permission the plain empty-list text is shown, the permission prompt
        // is hidden and the list is reloaded.
        if(Permission.GROUP_CONTACTS.isGranted()) {
            ((TextView)view.findViewById(R.id.empty)).setText(R.string.msg_listEmpty);
            ((TextView)view.findViewById(R.id.empty)).setGravity(Gravity.CENTER);
            view.findViewById(R.id.ask_for_permission_btn).setVisibility(View.GONE);
            view.findViewById(R.id.ask_for_permission_title).setVisibility(View.GONE);
            reloadData();
        } else {
            //without the permission hide the help overlay if it is shown
            if(isHelpShown()) {
                View help_container = view.getRootView().findViewById(R.id.help_overlay_container);
                if (help_container != null)
                    help_container.setVisibility(View.GONE);
            }
            //show the disclaimer and the permission button, then make sure the adapter is empty
            View emptyView = view.findViewById(R.id.empty);
            if(emptyView != null) {
                TextView empty = (TextView)emptyView;
                empty.setText(Html.fromHtml(DialogUtils.readAsset("permissions/contacts_perms.html", activity)));
                empty.setGravity(Gravity.LEFT);
                Button askBtn = (Button)view.findViewById(R.id.ask_for_permission_btn);
                askBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Permission.GROUP_CONTACTS.request(FavoritesFragment.this);
                    }
                });
                askBtn.setVisibility(View.VISIBLE);
                view.findViewById(R.id.ask_for_permission_title).setVisibility(View.VISIBLE);
                // Clearing the cursor empties the list, so no favorites are shown without the
                // permission.
                adapter.changeCursor(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null bundle stores nothing and skips the superclass call.
        if(outState == null)
            return;
        // The adapter's current selection is saved, not the field, so a row chosen since the last
        // reload is kept.
        if(null != adapter)
            outState.putInt(EXTRA_SELECTED_POSITION, adapter.selectedPosition);
        ((MainActivity)activity).putBundle(STATE_KEY, outState);
        // The same bundle object is handed to MainActivity before the superclass adds its own
        // entries to it.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // In legacy mode without the ad-free option the activity shows its full-screen ad;
        // onResume checks the same condition and then skips loading data.
        super.onStart();
        //legacy mode without ad-free is handed over to the main activity
        if(Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean() && !AppContext.isAdFree())
            ((MainActivity)activity).showFullScreenAd();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with a cursor over all stored records, before any permission check;
        // reloadData replaces this cursor later.
        final Cursor cursor = new Contact().queryAll();

        this.adapter = new FavoritesAdapter(activity, cursor, this);
        this.setListAdapter(adapter);

        // restoreState may supply a bundle even when savedInstanceState is null, for example the
        // one handed to MainActivity under STATE_KEY; a selection found there overrides the one
        // read in onCreateView.
        Bundle b = this.restoreState(savedInstanceState);
        if(b != null) {
            //Restore selected favorite
            selectedPosition = b.getInt(EXTRA_SELECTED_POSITION, -1);
        }

        adapter.selectedPosition = selectedPosition;
        // Registers the list for the context menu used below API 11.
        registerForContextMenu(this.getListView());
    }
}
