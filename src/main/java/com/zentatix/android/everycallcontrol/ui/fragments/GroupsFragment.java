/*
 * Fills a ListView with the group ids returned by ContactGroups, shown through GroupsAdapter. A
 * tap reads the group id from the row's view holder, hands it to ContactsFragment through
 * MainActivity.showFragment, and records it in selectedId. onSaveInstanceState writes selectedId
 * out under the "Contacts List" key.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.BaseFragment;
import unnamed.GroupsAdapter;
import unnamed.ContactGroups;
import com.seltavio.cca.ui.CCANavBar;
import unnamed.LogHelper;

/**
 * Lists the groups from ContactGroups and opens ContactsFragment for the tapped group.
 */
public class GroupsFragment extends BaseFragment {

	public Activity activity;
	public GroupsAdapter adapter;
	/**
	 * Stays -1 until a row is tapped; the long group id is narrowed to int when stored.
	 */
	public int selectedId = -1;

	@Override
	public void setupToolbar() {
		CCANavBar helpMenu = getNavBar();
		helpMenu
				.setTitle(getText(R.string.groups).toString())
				.apply();
	}

	@Override
	public void onNavBarButton(CCANavBar.NavBarBtn helpButton) {
		String message;

		switch (helpButton) {
			case BTN_PLUS:
				message = "Clicked PLUS";
				break;
			case BTN_MORE:
				message = "Clicked MORE";
				break;
			default:
				return;
		}

		LogHelper.logDebug(this, message);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.groups_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listContacts = (ListView) view.findViewById(android.R.id.list);
		// The ids are copied into a new ArrayList that the adapter receives.
		ArrayList groups = new ArrayList<>(Arrays.asList(ContactGroups.getGroupIds()));
		adapter = new GroupsAdapter(activity, R.layout.group_listitem, groups);
		listContacts.setAdapter(adapter);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//Carica il gruppo
		Bundle arg = new Bundle();
		// This relies on each row's tag being a GroupsAdapter.GroupViewHolder carrying the group id.
		arg.putLong(ContactsFragment.extraGroupKey, ((GroupsAdapter.GroupViewHolder) v.getTag()).groupId);
		((MainActivity) activity).showFragment(this, ContactsFragment.class, arg);
		// The same tag is read again to keep the tapped id for onSaveInstanceState.
		selectedId = (int) ((GroupsAdapter.GroupViewHolder) v.getTag()).groupId;
	}

	@Override
	public void onStart() {
		super.onStart();
		ContactGroups.getGroupIds();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the last tapped group id, or -1 if no row was tapped.
		outState.putInt("Contacts List", selectedId);
	}

}
