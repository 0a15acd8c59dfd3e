/*
 * Lists the contacts that carry white-list rules in a RecyclerView, showing a blank image, header
 * and description only when the list is empty. The list is queried once in onCreateView and again
 * on every RULE_CHANGED event. onResume registers for that event and reloads at once, and onPause
 * unregisters, so updates arrive only while the page is resumed. Taps go to DialogUtils: the
 * primary action opens the contact, the secondary shows its actions.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.callfilter;

import com.seltavio.cca.core.configuration.Constants;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import unnamed.BaseFragment;

import java.util.EnumSet;
import java.util.Objects;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.ContactListAdapter;
import unnamed.ContactLookup;
import unnamed.DialogUtils;
import com.seltavio.cca.core.observer.NotificationManager;

public class AllowedListFragment extends BaseFragment implements NotificationManager.EventListener {

    public View blankImage;
    public View header;
    public View description;
    public RecyclerView recyclerView;
    /**
     * Built in onCreateView; onEvent only swaps its data, so onEvent must not run before
     * onCreateView.
     */
    public ContactListAdapter adapter;

    public AllowedListFragment() {
        // Required empty public constructor
    }

    public static AllowedListFragment newInstance() {
        return new AllowedListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allowed_list, container, false);

        // Read every time the list is built, so a changed preference takes effect on the next
        // reload.
        @SuppressWarnings("Annotator")
        boolean shouldDisplayAlias = Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean();

        // The query and withRules both use WHITE_LIST, so only allowed entries are shown with
        // their rules.
        adapter = new ContactListAdapter(ContactListAdapter.withRules(new ContactLookup().query(Constants.PermissionType.WHITE_LIST, null, null, true, false, shouldDisplayAlias), Constants.PermissionType.WHITE_LIST),
                new ContactListAdapter.Listener() {
                    @Override
                    public void onPrimaryAction(ContactLookup record) {
                        DialogUtils.openContact(record, AllowedListFragment.this.activity);
                    }

                    @Override
                    public void onSecondaryAction(ContactLookup record) {
                        DialogUtils.showActions(record, AllowedListFragment.this.activity);
                    }
                });

        recyclerView = view.findViewById(R.id.recyclerAllowedView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        blankImage = view.findViewById(R.id.blank_allowed_image);
        header = view.findViewById(R.id.header_allowed);
        description = view.findViewById(R.id.description_allowed);

        // Must come after the adapter is set and the three empty-state views are found, since
        // updateEmptyViews reads all of them.
        updateEmptyViews();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the register call in onResume, which reloads the list.
        NotificationManager.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        NotificationManager.register(this, EnumSet.of(NotificationManager.Event.RULE_CHANGED));
        // Rule changes made while the page was not in front are shown now.
        onEvent(NotificationManager.Event.RULE_CHANGED, getClass(), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each of the three views is visible only when the adapter has zero items; for example, with 3
     * contacts all three become GONE. requireNonNull throws if the RecyclerView has no adapter,
     * which onCreateView sets.
     */
    public final void updateEmptyViews() {
        blankImage.setVisibility(Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() != 0 ? View.GONE : View.VISIBLE);
        header.setVisibility(Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() != 0 ? View.GONE : View.VISIBLE);
        description.setVisibility(Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onEvent(NotificationManager.Event eventType, Class<?> invoker, Object extras) {
        @SuppressWarnings("Annotator")
        boolean shouldDisplayAlias = Preferences.Option.INTERNAL_SHOULD_SORT_BY_LASTNAME.getBoolean();

        // Repeats the query from onCreateView and swaps the result into the existing adapter, then
        // the empty state is recomputed.
        adapter.swapData(ContactListAdapter.withRules(new ContactLookup().query(Constants.PermissionType.WHITE_LIST, null, null, true, false, shouldDisplayAlias), Constants.PermissionType.WHITE_LIST));
        updateEmptyViews();
    }
}
