/*
 * Shows the phone's contacts in a RecyclerView, or only the numbers on the blocked or allowed list
 * when an EXTRA_FILTER argument is given. refreshContacts does the loading and runs only while
 * needsReload is set and the view exists. It first reads every contact to build an alphabet index
 * string, then loads the cursor for the rows shown. startListening, called from onResume,
 * subscribes to sync and rule-change events and forces a reload. Events are passed to the UI
 * thread, where any event except the start of a sync reloads the list. onPause unsubscribes.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import unnamed.BaseFragment;

import java.util.Arrays;
import java.util.EnumSet;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BrowserUtils;
import unnamed.ContactLookup;
import unnamed.ContactsAdapter;
import unnamed.ItemClickListener;
import unnamed.LogHelper;
import unnamed.BlacklistEntry2;
import unnamed.StateHost;
import unnamed.PermissionHelper;
import unnamed.ActionPopup;
import unnamed.ActionType;
import com.seltavio.cca.core.observer.NotificationManager;

public class ContactsFragment extends BaseFragment implements NotificationManager.EventListener,
                                                             ItemClickListener<ContactLookup> {

    /**
     * Key under which onDestroyView hands the saved state bundle to the host StateHost.
     */
    public static final String stateKey = ContactsFragment.class.getSimpleName() + "_state";
    public static final String extraGroupKey = ContactsFragment.class.getName() + ".EXTRA_GROUP";
    /**
     * Argument: ordinal of the FilterOption to show; without it all contacts show.
     */
    public static final String EXTRA_FILTER = ContactsFragment.class.getName() + ".EXTRA_FILTER";
    /**
     * Boolean argument: the popup that adds a number to a list opens once over the screen.
     */
    public static final String EXTRA_OPEN_ADD_DIALOG = ContactsFragment.class.getName() + ".EXTRA_OPEN_ADD_DIALOG";

    /**
     * Shows only the numbers of one list instead of all contacts.
     */
    public enum FilterOption {
        /**
         * onCreate looks these constants up by ordinal, so reordering them changes which list a
         * stored argument selects.
         */
        FO_BLOCKED(Constants.PermissionType.BLACK_LIST),
        FO_ALLOWED(Constants.PermissionType.WHITE_LIST);

        public final Constants.PermissionType listType;

        FilterOption(Constants.PermissionType listType) {
            this.listType = listType;
        }
    }

    /**
     * Null means no filter, and refreshContacts then passes a null list type to the row query.
     */
    public FilterOption filterOption = null;
    /**
     * Gate for refreshContacts: callers set it before calling, and it is cleared only after the
     * adapter has received new rows.
     */
    public boolean needsReload = false;
    public StateHost stateHost;
    public ContactsAdapter adapter;

    @Override
    public boolean shouldKeepState() {
        return false;
    }

    public void startListening() {
        // Listens for the start, progress and end of a data sync and for rule changes, from
        // PermissionHelper and BlacklistEntry2.
        NotificationManager.register(this,
                EnumSet.of(NotificationManager.Event.DATA_SYNC_BEGIN, NotificationManager.Event.DATA_SYNC_UPDATE,
                        NotificationManager.Event.DATA_SYNC_FINISH, NotificationManager.Event.RULE_CHANGED),
                PermissionHelper.class, BlacklistEntry2.class);

        // Events that came while unregistered after onPause were not received, so the list is
        // reloaded at once.
        needsReload = true;
        refreshContacts();
    }

    public final void onDataSyncEvent(NotificationManager.Event event) {
        // The start of a sync causes no reload; update, finish and rule-change events do.
        if (event == NotificationManager.Event.DATA_SYNC_BEGIN) {
            return;
        }

        needsReload = true;
        refreshContacts();
    }

    public final void clearWidgetAction() {
        // Reset a pending widget action of type 2 or 3
        Integer emptyAction = -1;

        // Only stored values 2 and 3 are reset to -1; any other value is left as it is.
        switch (Preferences.Option.INTERNAL_WIDGET_ACTION.getInt()) {
            case 2:
                Preferences.Option.INTERNAL_WIDGET_ACTION.set(emptyAction);
                break;
            case 3:
                Preferences.Option.INTERNAL_WIDGET_ACTION.set(emptyAction);
                break;
        }

        refreshContacts();
    }

    /* ItemClickListener begin */

    @Override
    public void onCallClicked(ContactLookup contact) {
        // A null item starts adding a new contact through BrowserUtils instead of opening a
        // screen.
        if (contact == null) {
            BrowserUtils.addContact(activity, "", "");
            return;
        }

        // Open contact if it's a native one
        boolean isNative = contact.isInContacts;
        Bundle data = new Bundle();

        // Address-book contacts open ContactFragment by id; any other entry opens
        // ContactTNFragment in RULE mode with the same id.
        if (isNative) {
            data.putLong(ContactFragment.extraIdKey, contact.id);
            ((MainActivity) activity).showFragment(this, ContactFragment.class, data);
        } else {
            // Open the rule screen for this contact
            data.putLong(ContactTNFragment.extraId, contact.id);
            data.putInt(ContactTNFragment.extraType, ContactTNFragment.Mode.RULE.ordinal());
            ((MainActivity) activity).showFragment(this, ContactTNFragment.class, data);
        }
    }

    /* ItemClickListener end */

    public final void refreshContacts() {
        View view = getView();
        // getView is non-null only after onCreateView has returned, and by then the adapter
        // exists, so past this check adapter is set.
        if (!needsReload || view == null) {
            return;
        }

        needsReload = true;
        boolean sortByLn = Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean();
        // This first cursor feeds only the alphabet index and is closed before the row query.
        Cursor cursor = new ContactLookup().query(null, null, null, true, true, sortByLn);

        String alphaIndex = null;

        if (cursor != null && cursor.moveToFirst()) {
            String[] alphaCursor = new String[cursor.getCount()];

            try {
                int index = 0;
                // The name column depends on the last-name sort preference, so the index follows
                // the order the list uses.
                final int columnIndex = ContactLookup.getNameColumnIndex(cursor, sortByLn);

                do {
                    alphaCursor[index++] = cursor.getString(columnIndex);
                } while (cursor.moveToNext());

                Arrays.sort(alphaCursor); // Make it sorted in ASC order
                // Names are joined with no separator. For example, "Bob" and "Ann" sort to "Ann",
                // "Bob" and give "AnnBob".
                alphaIndex = TextUtils.join("", alphaCursor);
            } catch (Throwable e) {
                LogHelper.logErrorWithTrace(this, "Error building alpha index", e);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        if (alphaIndex != null) {
            adapter.setAlphaIndex(alphaIndex);
        }

        // The second query returns the rows shown. It uses the filter's list type, or null for all
        // contacts.
        cursor = new ContactLookup().query(filterOption == null ? null : filterOption.listType, null, null, false, false, sortByLn);
        adapter.setContacts(cursor, true);
        needsReload = false;
    }

    /* EventBus start */

    @Override
    public void onEvent(NotificationManager.Event event, Class<?> type, Object object) {
        type.getSimpleName();
        event.toString();

        // Events may arrive off the main thread. refreshContacts touches the view and the adapter,
        // so it runs on the UI thread.
        activity.runOnUiThread(() -> onDataSyncEvent(event));
    }

    /* EventBus end */

    /* Fragment lifecycle begin */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(EXTRA_FILTER)) {
            // An ordinal outside the two constants throws ArrayIndexOutOfBoundsException.
            filterOption = FilterOption.values()[args.getInt(EXTRA_FILTER)];
        }
        if (activity != null) {
            // The host activity must implement StateHost, or this cast throws.
            stateHost = (StateHost) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_main, container, false);
        // The adapter starts with no cursor. refreshContacts later supplies both the index and the
        // rows.
        adapter = new ContactsAdapter(getActivity(), null, this);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.contacts_list);

        list.setHasFixedSize(true);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));

        needsReload = true;
        refreshContacts();

        return view;
    }

    @Override
    public void onDestroyView() {
        Bundle savedState = new Bundle();

        // The fragment's state is captured into a fresh bundle and stored on the host under
        // stateKey before the view goes away.
        onSaveInstanceState(savedState);

        stateHost.putBundle(stateKey, savedState);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        NotificationManager.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null == getView()) {
            return;
        }

        // Registers for events and reloads; this is undone by the unregister in onPause.
        startListening();
        // The flag is removed so the add popup opens only once for these arguments.
        Bundle args = getArguments();
        // The flag is read from the fragment's own arguments. Once removed, a later resume with
        // the same arguments does not show the popup again.
        if (args != null && args.getBoolean(EXTRA_OPEN_ADD_DIALOG)) {
            args.remove(EXTRA_OPEN_ADD_DIALOG);
            View view = getView();
            view.post(() -> new ActionPopup(activity, view, ActionType.PHOHE_NUMBER).show());
        }
        // After 50 ms this clears a pending widget action and refreshes. needsReload was already
        // cleared by startListening, so that refresh does nothing unless an event set it in
        // between.
        new Handler().postDelayed(this::clearWidgetAction, 50);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /* Fragment lifecycle end */
}
