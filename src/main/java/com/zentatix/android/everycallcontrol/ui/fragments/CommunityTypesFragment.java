/*
 * Lets the user choose community block-reason types, either app-wide through a preference or for
 * one CCHDevice named by the "CCHDEVICE_ID" argument. onViewCreated loads that device when an id
 * is present, builds the adapter from the block reason ids and records the starting selection
 * string. onPause compares the current string with that snapshot and, only when it changed, reruns
 * rules and requests a server sync in app-wide mode, or clears the device's sync flags and
 * broadcasts a need-sync intent in device mode. The nav bar's custom button resets the selection
 * to an empty string.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.sync.ServerSync;

import java.util.ArrayList;

import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;

import unnamed.BaseFragment;
import unnamed.BlockReason;
import unnamed.CommunityTypesAdapter;
import com.seltavio.cca.core.CCAService;
import unnamed.Hasher;
import com.seltavio.cca.core.observer.NotificationManager;
import unnamed.AppContext;

public class CommunityTypesFragment extends BaseFragment {

    public CommunityTypesAdapter typesAdapter;

    /**
     * Null until onViewCreated, so onPause before that triggers no sync.
     */
    public String initialSelection = null;
    /**
     * Null means app-wide mode; set only when the arguments carry a non-empty device id.
     */
    public CCHDevice communityGroup = null;

    @Override
    public void setupToolbar() {
        CCANavBar builder = getNavBar();
        builder = builder.setTitle(getText(R.string.community_types).toString());
        builder.apply();
        // The custom item is added after apply and shows up as BTN_CUSTOM in onNavBarButton.
        builder.addItem(getText(R.string.community_types_selectall).toString());
    }

    @Override
    public void onNavBarButton(CCANavBar.NavBarBtn button) {
        switch (button) {
            // Writes an empty selection to the store for the current mode and redraws the list to
            // match.
            case BTN_CUSTOM:
                if (communityGroup == null) {
                    Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.set("");
                } else {
                    communityGroup.setExcludedCommunityTypes("");
                    communityGroup.save();
                }
                if (typesAdapter != null) {
                    typesAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.groups_main, container, false);
        return v;
    }

    @Override
    public void onPause() {
    	super.onPause();

    	// Read from the same source as initialSelection, so the comparison is like for like.
    	String selection = null;
    	if (communityGroup == null) {
    		selection = Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString();
    	} else {
    		selection = communityGroup.excludedCommunityTypes;
    	}
    	if (initialSelection != null && selection != null && !initialSelection.equals(selection)) {
    		if (communityGroup == null) {
    			AppContext.onRulesChanged();
        		NotificationManager.post(this, null);
        		ServerSync.requestSync();
        	} else {
    			// The cleared sync flags are saved before the broadcast carrying the device's row
    			// id.
    			communityGroup.syncStatus.clearFlags();
        		communityGroup.save();
        		Intent 	needSyncIntent = new Intent("com.seltavio.cch.intent.ACTION_CCH_NEED_SYNC");
	        	needSyncIntent.putExtra(CCAService.EXTRA_DEVICE_ID, communityGroup.rowId);
	            AppContext.sendBroadcast(needSyncIntent);
        	}
    	}
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    	ListView lv = (ListView)view.findViewById(android.R.id.list);
    	// check if we are displaying for main app or for device group
		Bundle args = restoreState(savedInstanceState);
		if (args != null) {
			String communityId = args.getString("CCHDEVICE_ID");
			if (communityId != null && !communityId.isEmpty()) {
				communityGroup = new CCHDevice();
				communityGroup.loadById(communityId);
			}
		}
		// prepare data for adapter
		ArrayList<Integer> slots = new ArrayList<Integer>();
		// Slots follow the order Hasher.toArray gives the block reason table.
		for (BlockReason type : Hasher.toArray(Preferences.getBlockReasons(), BlockReason.class)) {
			slots.add(type.id);
		}
    	typesAdapter = new CommunityTypesAdapter(activity, R.layout.groups_main, slots, communityGroup);
    	lv.setAdapter(typesAdapter);
    	// Taken after the adapter is built; onPause compares against this.
    	initialSelection = communityGroup == null ? Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString() : communityGroup.excludedCommunityTypes;
	}
    
}
