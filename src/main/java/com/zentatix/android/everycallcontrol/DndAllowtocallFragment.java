/*
 * Edits do-not-disturb "allow to call" settings with two checkboxes: explicitly allowed callers,
 * and contact groups (or plain contacts when the device has no groups). onCreateView hashes the
 * current DnD state. onStart loads both checkboxes from DnD and wires their listeners, and the
 * groups checkbox writes to DnD as soon as it changes. onPause writes both values back and hashes
 * the state again; if it differs from the snapshot, it requests a server sync and notifies
 * observers. With groups present, a row opens the groups sub-fragment; otherwise the row is
 * relabelled "contacts" and its next arrow is hidden.
 */
package com.zentatix.android.everycallcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.seltavio.cca.core.data.DnD;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.ui.CCANavBar;

import unnamed.ContactGroups;
import unnamed.Hasher;
import unnamed.BaseFragment;

public class DndAllowtocallFragment extends BaseFragment {

    /**
     * Hash of the DnD state taken when the view is created. It stays null when there is no state,
     * and then onPause always syncs.
     */
    private String initialSelection = null;
    
    public DndAllowtocallFragment() {
        super();
    }
    
    public void setupNavBar(CCANavBar navBar) {
        navBar.setTitle(R.string.allow_to_call_title).showBackButton();
    }

    public void onBackClick(CCANavBar.NavBarBtn btn) {
        getFragmentManager().popBackStack();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.dnd_allow_to_call_main, container, false);
        initialSelection = DnD.getAllowToCallState();
        if(initialSelection != null) {
            initialSelection = Hasher.hash(initialSelection);
        }
        return res;
    }

    public void onPause() {
      super.onPause();

      final CompoundButton allowExplicitCheckbox = (CompoundButton) getView().findViewById(R.id.explicity_allowed);
      DnD.setAllowExplicit(allowExplicitCheckbox.isChecked());
      
      final CompoundButton allowGroupsCheckbox = (CompoundButton) getView().findViewById(R.id.explicity_groups);
      if(ContactGroups.hasGroups()) {
          // When checked, the existing allowed groups are kept, or all group ids are used if none
          // were chosen; for example, none chosen with ids {3, 7} gives {3, 7}. When unchecked,
          // the list becomes empty.
          DnD.setAllowedGroups((allowGroupsCheckbox.isChecked()) ? (DnD.getAllowedGroups().length > 0 ? DnD.getAllowedGroups() : ContactGroups.getGroupIds()) : new Integer[] { });
          DnD.setAllowGroups(allowGroupsCheckbox.isChecked());
      }
      else {
          DnD.setAllowContacts(allowGroupsCheckbox.isChecked());
      }
      
      String hash = DnD.getAllowToCallState();
      if(hash != null) {
          hash = Hasher.hash(hash);
      }
      // A sync is sent only when there was no snapshot or the hash changed, so simply visiting the
      // screen causes no traffic.
      if(initialSelection == null || initialSelection.equals(hash) == false) {
          ServerSync.requestSync();
          
          NotificationManager.notifyObservers(this, null);
      }
    }

    /**
     * Empty, without calling super, so nothing is saved; onStart reloads everything from DnD.
     */
    public void onSaveInstanceState(Bundle outState) {
        
    }

    public void onStart() {
        super.onStart();
        
        final CompoundButton allowExplicitCheckbox = (CompoundButton) getView().findViewById(R.id.explicity_allowed);
        allowExplicitCheckbox.setChecked(DnD.isAllowExplicit());
        allowExplicitCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Setting the same state again is a no-op in CompoundButton, so this does not fire the
            // listener again.
            buttonView.setChecked(isChecked);
          }
        });
        
        final CompoundButton allowGroupsCheckbox = (CompoundButton) getView().findViewById(R.id.explicity_groups);
        // Shown checked if either group-based or contact-based allowing is on, matching the two
        // branches used when saving.
        allowGroupsCheckbox.setChecked(DnD.isAllowGroups() || DnD.isAllowContacts());
        allowGroupsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(isChecked);
                if(ContactGroups.hasGroups()) {
                    DnD.setAllowedGroups((isChecked) ? (DnD.getAllowedGroups().length > 0 ? DnD.getAllowedGroups() : ContactGroups.getGroupIds()) : new Integer[] { });
                    DnD.setAllowGroups(isChecked);
                }
                else {
                    DnD.setAllowContacts(isChecked);
                }
            }
          });
        if(ContactGroups.hasGroups()) {
            getView().findViewById(R.id.explicity_groups_sel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivity)DndAllowtocallFragment.this.hostActivity).openSubFragment(DndAllowtocallFragment.this, DndAllowtocallGroupsFragment.class, new Bundle());
                }
            });
        }
        else {
            final TextView title = (TextView)(getView().findViewById(R.id.groups_checkbox_title));
            title.setText(R.string.contacts);
            title.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the title toggles the checkbox, which fires its listener and writes
                    // the new value to DnD.
                    allowGroupsCheckbox.setChecked(!allowGroupsCheckbox.isChecked());
                }
            });
            // With no groups there is no sub-screen, so the next arrow is hidden but keeps its
            // space.
            getView().findViewById(R.id.next_view).setVisibility(View.INVISIBLE);
        }
        
        getView().invalidate();
    }
}
