/*
 * Picker screen for the contact groups used by the do-not-disturb allow-to-call setting. The list
 * gets a GroupsAdapter only when ContactGroups reports at least one group id. Otherwise a null
 * adapter is set, and the list shows no rows. No instance state is saved.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentatix.android.everycallcontrol.R;
import unnamed.BaseFragment;

import unnamed.ContactGroups;
import unnamed.GroupsAdapter;

public class DndAllowtocallGroupsFragment extends BaseFragment {

    public GroupsAdapter adapter;

    private void onBackClicked(View view) {
        this.activity.onBackPressed();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getString(R.string.allow_to_call_title), this::onBackClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dnd_allow_to_call_groups_main, container, false);
        // Reset every time the view is built, so an adapter from an earlier view is never reused.
        adapter = null;

        // A count of zero or less counts as no groups.
        boolean noGroups = ContactGroups.getGroupIds().length <= 0;

        if (!noGroups) {
            adapter = new GroupsAdapter(activity);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the adapter chosen there, possibly null, is applied to the
        // list.
        setListAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
