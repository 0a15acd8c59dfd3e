/*
 * Shows the contact group ids from ContactGroups.getGroupIds in a GroupsAdapter list; tapping a
 * row opens ContactsFragment filtered by that row's group id through MainActivity. The activity
 * captured in onAttach is used both for the adapter and for navigation. Nav-bar buttons only log
 * their clicks.
 */
package com.zentatix.android.everycallcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seltavio.cca.ui.CCANavBar;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.BaseFragment;
import unnamed.ContactGroups;
import unnamed.GroupsAdapter;
import unnamed.Logger;

/**
 * Lists the contact groups; selecting a group opens its contacts.
 */
public class GroupsFragment extends BaseFragment {

    private static final String TAG = "GroupsFragment";

    /**
     * Set in onAttach; used to build the adapter and cast to MainActivity for navigation.
     */
    Activity activity;

    /**
     * Holds the group id of the last tapped row, -1 until a row is tapped.
     */
    int selectedPosition = -1;

    private GroupsAdapter groupsAdapter;

    @Override
    public void onNavBarButton(final CCANavBar.NavBarBtn btn) {
        switch (btn) {
            case BTN_PLUS: {
                Logger.debug(this, "Clicked PLUS");
                break;
            }
            case BTN_MORE: {
                Logger.debug(this, "Clicked MORE");
                break;
            }
        }
    }

    @Override
    public void configureNavBar(CCANavBar bar) {
        bar.setTitle(getText(R.string.groups).toString())
                .apply();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.groups_main, container, false);

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Bundle extras = new Bundle();
        // The group id is read from the GroupViewHolder stored in the row's tag.
        extras.putLong(ContactsFragment.EXTRA_GROUP, ((GroupsAdapter.GroupViewHolder) v.getTag()).groupId);
        ((MainActivity) activity).openFragment(this, ContactsFragment.class, extras);
        // The cast narrows the long group id to an int.
        selectedPosition = (int) ((GroupsAdapter.GroupViewHolder) v.getTag()).groupId;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key "Contacts List".
        outState.putInt("Contacts List", selectedPosition);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The return value is not used; the list contents come from the call in onViewCreated.
        ContactGroups.getGroupIds();

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is set directly on the android.R.id.list view.
        ListView grps = (ListView) view.findViewById(android.R.id.list);

        ArrayList<String> groupsArray = new ArrayList<String> (Arrays.asList(ContactGroups.getGroupIds()));
        groupsAdapter = new GroupsAdapter(activity, R.layout.group_listitem, groupsArray);
        grps.setAdapter(groupsAdapter);
    }



}
