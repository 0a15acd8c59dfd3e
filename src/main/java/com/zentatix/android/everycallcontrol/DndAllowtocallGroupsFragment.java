/*
 * Lists contact groups for the allow-to-call setting inside a list fragment. onCreateView builds a
 * GroupsListAdapter only when there is at least one group id, and onViewCreated attaches it to the
 * list. Back pops this fragment off the back stack.
 */
package com.zentatix.android.everycallcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltavio.cca.ui.CCANavBar;

import unnamed.GroupsListAdapter;
import unnamed.ContactGroups;
import unnamed.BaseListFragment;

public class DndAllowtocallGroupsFragment extends BaseListFragment {

    private GroupsListAdapter groupsAdapter;

    public DndAllowtocallGroupsFragment() {
        super();
    }
    
    public void setupNavBar(CCANavBar navBar) {
        navBar.setTitle(R.string.allow_to_call_title).showBackButton();
    }

    public void onBackClick(CCANavBar.NavBarBtn btn) {
        getFragmentManager().popBackStack();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View res = inflater.inflate(R.layout.dnd_allow_to_call_groups_main, container, false);

        // Reset on every view creation, so with no group ids the list gets a null adapter instead
        // of a stale one.
        groupsAdapter = null;
        if(ContactGroups.getGroupIds().length > 0) {
            groupsAdapter = new GroupsListAdapter(context);
        }
        
        return res;
    }

    /**
     * Empty, so no list state is saved across recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set once the view exists, because the list view it feeds is only available after
        // creation.
        setListAdapter(groupsAdapter);
    }
}
