/*
 * Edits two do-not-disturb options, allowing explicitly listed numbers and allowing contacts or
 * contact groups, through two switches backed by DnD. onStart loads the switches from DnD and
 * wires their listeners. The groups switch writes its setting at once. onPause writes both
 * switches again, then compares DnD's normalized sync key with the snapshot taken when the view
 * was first built. Any difference requests a server sync and posts a change notification. When
 * contact groups are enabled, a row opens the group picker; otherwise the switch simply allows all
 * contacts.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.seltavio.cca.core.sync.ServerSync;
import unnamed.BaseFragment;

import com.seltavio.cca.core.data.DnD;
import unnamed.ContactGroups;
import unnamed.NumberFormatter;
import com.seltavio.cca.core.observer.NotificationManager;

public class DndAllowtocallFragment extends BaseFragment {

    /**
     * Normalized sync key taken at first open. It stays null until onCreateView runs.
     */
    public String initialSetting = null;

    public final void openGroupsPicker(View view) {
        ((MainActivity) activity).showFragment(this, DndAllowtocallGroupsFragment.class, new Bundle());
    }

    public final void onBackClicked(View view) {
        this.activity.onBackPressed();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getString(R.string.allow_to_call_title), this::onBackClicked);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dnd_allow_to_call_main, container, false);
        String allowedNumber = DnD.getSyncKey();
        // Normalized snapshot of the stored number. onPause compares against it to decide whether
        // to sync. It is taken once, as the screen first opens, so the groups chosen in the picker
        // (whose return builds this view again) count as a change too.
        if (initialSetting == null)
            initialSetting = allowedNumber;
        // Both the snapshot and the value in onPause are normalized, so formatting differences
        // alone do not count as a change.
        if (initialSetting != null) {
            initialSetting = NumberFormatter.normalize(initialSetting);
        }
        
        return view;
    }

    /**
     * Writes nothing and skips super. The switches are reloaded from DnD in onStart instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onPause() {
        super.onPause();

        CompoundButton allow = (CompoundButton) getView().findViewById(R.id.explicity_allowed);
        // The explicit-allow switch is written on every pause, whether or not it changed.
        DnD.setAllowExplicit(allow.isChecked());

        CompoundButton allowContacts = (CompoundButton) getView().findViewById(R.id.explicity_groups);
        boolean enabled = allowContacts.isChecked();

        // In groups mode, checking keeps the stored group ids or, if none are stored, takes every
        // id from ContactGroups. For example, stored [] and available [4, 7] give [4, 7].
        // Unchecking stores an empty array. Without groups, only a flag is set.
        if (ContactGroups.isEnabled()) {
            if (enabled) {
                DnD.setGroupIds(DnD.getGroupIds().length > 0 ? DnD.getGroupIds() : ContactGroups.getGroupIds());
            } else {
                DnD.setGroupIds(new Integer[0]);
            }

            DnD.setUseGroups(enabled);
        } else {
            DnD.setGroupsEnabled(enabled);
        }

        String newSetting = DnD.getSyncKey();
        if (newSetting != null) {
            newSetting = NumberFormatter.normalize(newSetting);
        }
        // A null snapshot always counts as a change. Otherwise a sync is requested only when the
        // normalized keys differ.
        if (initialSetting == null || !initialSetting.equals(newSetting)) {
            ServerSync.requestSync();
            NotificationManager.post(this, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        CompoundButton allow = (CompoundButton) getView().findViewById(R.id.explicity_allowed);
        allow.setChecked(DnD.isAllowedExplicitly());
        // The listener only re-applies the checked state. The value is saved to DnD in onPause.
        allow.setOnCheckedChangeListener((buttonView, isChecked) -> buttonView.setChecked(isChecked));

        CompoundButton groups = (CompoundButton) getView().findViewById(R.id.explicity_groups);
        // The switch shows on if either contacts or groups are allowed.
        groups.setChecked(DnD.isContactsAllowed() || DnD.isGroupsAllowed());
        // Group settings are written as soon as the switch changes, with the same rules that
        // onPause applies again.
        groups.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.setChecked(isChecked);

            if (ContactGroups.isEnabled()) {
                if (isChecked) {
                    DnD.setGroupIds(DnD.getGroupIds().length > 0 ? DnD.getGroupIds() : ContactGroups.getGroupIds());
                } else {
                    DnD.setGroupIds(new Integer[0]);
                }
                DnD.setUseGroups(isChecked);
            } else {
                DnD.setGroupsEnabled(isChecked);
            }
        });

        if (ContactGroups.isEnabled()) {
            // In groups mode the selection row opens DndAllowtocallGroupsFragment.
            getView().findViewById(R.id.explicity_groups_sel).setOnClickListener(this::openGroupsPicker);
        } else {
            TextView contactsText = (TextView) getView().findViewById(R.id.groups_checkbox_title);
            contactsText.setText(R.string.contacts);
            contactsText.setOnClickListener(view -> groups.setChecked(!groups.isChecked()));
            // Without groups, the title reads as contacts and tapping it toggles the switch. The
            // next arrow is hidden but, being INVISIBLE, keeps its space.
            getView().findViewById(R.id.next_view).setVisibility(View.INVISIBLE);
        }

        getView().invalidate();
    }
}
