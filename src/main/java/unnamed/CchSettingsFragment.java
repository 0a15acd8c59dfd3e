/*
 * Shows and edits the settings of the device held in the host activity's `mSelectedDevice`, which
 * this fragment reads and writes directly. Most control handlers follow one pattern: reload the
 * device record, change one field, save it, then raise the activity's pending-sync flags. A
 * country change runs from the picker dialog through `confirmLocationChange` to `setCountry`,
 * which saves the new code and starts the device wizard. If the wizard cannot start, or later
 * returns anything but `RESULT_OK` through `onEvent` and `onActivityResult`, `rollbackCountry`
 * restores `previousCountryIndex`. Registration for those results happens in `onCreateView` and is
 * paired with unregistering in `onDestroy`.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.CCHDevicesActivity;
import com.zentatix.android.everycallcontrol.ui.activities.CCHTestActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.CommunityTypesFragment;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.CallControlFileProvider;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

@TargetApi(18)
public class CchSettingsFragment extends Fragment implements NotificationManager.EventListener, CCANavBar.Listener {

    /**
     * Log tag used only by `writeDeviceFile` when writing fails.
     */
    private static final String TAG = "dn";
    /**
     * Assigned in `onCreateView` and used by every listener created there; `refreshSixDigitFooter`
     * checks it for null because it can run before a host is attached.
     */
    private CCHDevicesActivity activity;
    /**
     * Runs parallel to `countryCodes`: entry i is the display name of `countryCodes[i]`, so both
     * lists share the indices stored in `countryIndex`.
     */
    private ArrayList<String> countryNames = new ArrayList<>();
    /**
     * Two-letter region codes from `Locale.getISOCountries`; a position in this array is what the
     * picker value and `countryIndex` refer to.
     */
    private String[] countryCodes = Locale.getISOCountries();
    /**
     * Assigned only when the device supports similar blocking, and `refreshSixDigitFooter` touches
     * it only under the same check.
     */
    private CompoundButton sixDigitToggle;
    private Spinner restrictionSpinner = null;
    /**
     * Bound to the thread that constructs the fragment; used to attach the spinner listener in a
     * later message.
     */
    protected Handler handler = new Handler();
    /**
     * Stays -1 until `onCreateView` finds the device's stored country code in `countryCodes`.
     */
    private int countryIndex = -1;
    /**
     * Holds the index that was current before the last `setCountry` call.
     */
    private int previousCountryIndex = -1; // restored by rollbackCountry()

    /**
     * If blocking is on, it is switched off and saved at once; if it is off, the user is first
     * asked for a number, and blocking is enabled only when a number comes back.
     */
    private void toggleSixDigitBlock() {
        // Reload first so the on/off decision uses the stored state, not a stale in-memory copy.
        activity.mSelectedDevice.reload();
        final boolean isEnabled = activity.mSelectedDevice.similarBlocking.enabled;

        if (isEnabled) {
            activity.mSelectedDevice.similarBlocking.enabled = false;
            activity.mSelectedDevice.save();
            // Sets both sync flags, unlike the checkbox handlers, which set only
            // `mPendingSettingsSync`.
            activity.mSilentSettingsSync = true;
            activity.mPendingSettingsSync = true;
            refreshSixDigitFooter();
        } else {
            DialogUtils.showNumberInput(activity, new DialogUtils.StringCallback() {
                @Override
                public void onResult(@Nullable String result) {
                    // A null result means no number was entered, so the stored state is left
                    // unchanged.
                    if (result != null) {
                        activity.mSelectedDevice.reload();
                        activity.mSelectedDevice.similarBlocking.enabled = true;
                        // The entered text is parsed against the device's own country code.
                        activity.mSelectedDevice.similarBlocking.setBlockedNumber(new TelephoneNumber(result, activity.mSelectedDevice.country));
                        activity.mSelectedDevice.save();
                        activity.mSilentSettingsSync = true;
                        activity.mPendingSettingsSync = true;
                    }

                    // Runs even on a null result, so the toggle's checked state (already flipped
                    // by the click) is reset to the stored value.
                    refreshSixDigitFooter();
                }
            });
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. "Yes" applies the new index and allows the
     * wizard to start. "No" reapplies the current index, which saves nothing because the code
     * already matches, but it does overwrite `previousCountryIndex` with the current index.
     */
    private void confirmLocationChange(final int newIndex) {
        DialogUtils.createBuilder(getActivity())
                .setTitle(R.string.cch_wizard_location_change_dialog_title)
                .setMessage(R.string.cch_wizard_location_change_dialog_text)
                .setCancelable(false)
                .setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setCountry(newIndex, true);
                    }
                })
                .setNegativeButton(R.string.no_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setCountry(countryIndex, false);
                    }
                })
                .create()
                .show();
    }

    /**
     * Does nothing once the view or host is gone. Example: if `countryIndex` is 5 and `index` is
     * 9, previous becomes 5 and current becomes 9. If the wizard then fails, `rollbackCountry`
     * calls `setCountry(5, false)`, which makes previous 9 and current 5 and writes code 5 back
     * because it differs.
     */
    private void setCountry(int index, boolean allowRollback) {
        final View view = getView();
        // This local variable shadows the `activity` field and comes from `getActivity()` at call
        // time.
        final CCHDevicesActivity activity = (CCHDevicesActivity) getActivity();
        if (view != null && activity != null) {
            final TextView countryText = view.findViewById(R.id.cch_settings_device_country);
            previousCountryIndex = countryIndex;
            countryIndex = index;
            countryText.setText(countryNames.get(countryIndex));
            activity.mSelectedDevice.reload();
            // Device data changes only when the chosen code differs from the stored one, so
            // reapplying the same index just refreshes the label.
            if (!activity.mSelectedDevice.country.equals(countryCodes[countryIndex])) {
                activity.mSelectedDevice.country = countryCodes[countryIndex];
                activity.mSelectedDevice.setSelectedFormat(null);
                activity.mSelectedDevice.syncStatus.clearFlags();
                activity.mSelectedDevice.save();

                // Rollbacks pass false, so restoring the old country never starts the wizard or
                // another rollback.
                if (allowRollback) {
                    if (!activity.startDeviceWizard()) {
                        rollbackCountry();
                    }
                }
            }
        }
    }

    /**
     * Writes the raw bytes to a file named after the device's silicon ID hex plus ".dat" and
     * replaces any earlier contents. It returns false when the provider returns no file or the
     * write throws, and true otherwise.
     */
    public static boolean writeDeviceFile(CCHDevice device, byte[] rawData) {
        // The device is loaded again from storage by row id (passed as a string), so the file name
        // comes from the stored record rather than the passed object's fields.
        final File f = CallControlFileProvider.getFile(new CCHDevice().loadById(device.rowId + "").getSiliconIdHex() + ".dat");
        if (f == null) {
            return false;
        }

        try (final BufferedOutputStream outs = new BufferedOutputStream(new FileOutputStream(f, false))) {
            outs.write(rawData);
            outs.flush();
            outs.close();
            return true;
        } catch (IOException io) {
            // The error is logged with an empty message and reported only through the false
            // return.
            LogHelper.logErrorWithTrace(TAG, "", io);
            return false;
        }

    }

    /**
     * Uses the in-memory device without reloading it. The footer is first set to the off text,
     * then replaced by the on text, formatted with the blocked number, when blocking is enabled.
     * The toggle is set to match in both cases.
     */
    private void refreshSixDigitFooter() {
        final View parentView = getView();
        if (parentView != null && activity != null && activity.mSelectedDevice != null
                && activity.mSelectedDevice.availableFeatures.similarBlockingSupported) {
            boolean isEnabled = activity.mSelectedDevice.similarBlocking.enabled;

            final TextView footer = parentView.findViewById(R.id.cch_six_digit_block_footer);
            footer.setText(R.string.six_digit_block_settingOFFFooter);

            if (isEnabled) {
                footer.setText(getString(R.string.six_digit_block_settingONFooter, activity.mSelectedDevice.similarBlocking.getBlockedNumber()));
            }

            sixDigitToggle.setChecked(isEnabled);
        }
    }

    /**
     * Called when the wizard cannot start or returns a result other than OK; it reapplies the
     * saved previous index with rollback disabled.
     */
    private void rollbackCountry() {
        LogHelper.logError(this, "ROLLBACK!");
        setCountry(previousCountryIndex, false);
    }

    /**
     * Only activity-result events that carry an `ActivityResult` payload are passed on; this is
     * how results delivered elsewhere reach this fragment's `onActivityResult`.
     */
    @Override
    public void onEvent(NotificationManager.Event e, Class<?> src, Object o) {
        if (e != NotificationManager.Event.ACTIVITY_RESULT_RECEIVED) {
            return;
        }

        if (!(o instanceof NotificationManager.ActivityResult)) {
            return;
        }

        final NotificationManager.ActivityResult res = (NotificationManager.ActivityResult) o;
        this.onActivityResult(res.requestCode, res.resultCode, res.data);
    }

    @Override
    public void onNavBarButton(CCANavBar.NavBarBtn btn) {
    }

    @Override
    public void onNavBarToggler(CCANavBar.NavBarToggler t, boolean isOnPosition) {
    }

    @Override
    public void onFilterChanged(Object v, boolean rightPosition) {
    }

    /**
     * The nav bar's back button goes through the host's normal back handling.
     */
    @Override
    public void onNavBarBack(CCANavBar.NavBarBtn b) {
        this.getActivity().onBackPressed();
    }

    /**
     * A wizard result other than OK, such as a cancel, undoes the country change; other request
     * codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CCHDevicesActivity.WIZARD_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            rollbackCountry();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.cch_devices_settings,
                container, false);

        // If there is no host or no selected device, the bare layout is returned with no listeners
        // and no `NotificationManager` registration.
        activity = (CCHDevicesActivity) getActivity();
        if (activity != null && activity.mSelectedDevice != null) {
            EditText editTextName = rootView.findViewById(R.id.cch_settings_device_name);
            editTextName.setText(activity.mSelectedDevice.name);
            editTextName
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus && activity.mSelectedDevice != null) {
                                activity.mSelectedDevice.reload();
                                activity.mSelectedDevice.name = ((EditText) v).getText().toString();
                                activity.mSelectedDevice.save();
                            }
                        }
                    });

            final TextView troubleShooting = rootView
                    .findViewById(R.id.cch_settings_device_troubleshooting);

            troubleShooting.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the test screen for this device, identified by its address.
                    Intent intent = new Intent(getActivity(), CCHTestActivity.class);
                    intent.putExtra(CCHTestActivity.deviceAddressExtra, activity.mSelectedDevice.address);
                    startActivity(intent);

                }

            });

            final TextView requestSupport = rootView
                    .findViewById(R.id.cch_settings_device_support_request);

            // Returns early when no device is selected or no BLE device is found for the address.
            // A non-null record response is written to the device file, and only after a
            // successful write is the main screen opened in a new task with the device row id
            // (cast to int) as an extra.
            requestSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.mSelectedDevice == null) return;
                    BLEDevice device = BleDeviceRegistry.getDevice(activity.mSelectedDevice.address);
                    if (device == null) return;

                    BLEProtocol.requestRecord(device, new BLEProtocol.Callback() {
                        @Override
                        public void onResponse(DeviceInfo result) {
                            if (result != null) {
                                if (writeDeviceFile(activity.mSelectedDevice, result.rawData)) {
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    intent.addCategory(CCAService.INTENT_CATEGORY);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra(CCAService.EXTRA_DEVICE_ID, (int) activity.mSelectedDevice.rowId);
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    });
                }
            });

            // prepare location dialog
            countryNames.clear();
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCodes[i].equals(activity.mSelectedDevice.country)) {
                    countryIndex = i;
                }

                // A Locale with an empty language and only this region gives the region's name in
                // the default display language.
                Locale countryLocale = new Locale("", countryCodes[i]);
                countryNames.add(countryLocale.getDisplayCountry());
            }

            // allowed caller filters configurations
            View allowedCallersFilterContainer = rootView.findViewById(R.id.allowed_callers_restrictions);
            // The spinner options follow the declaration order of the restriction-mode enum, so
            // spinner position equals enum ordinal, both here and in the listener below.
            if (activity.mSelectedDevice.availableFeatures.supportsAllowedCallers) {
                allowedCallersFilterContainer.setVisibility(View.VISIBLE);
                restrictionSpinner = rootView.findViewById(R.id.settings_AllowedCallersRestriction);
                List<String> list = new ArrayList<>();
                for (CCHDevice.AllowedCallersRestrictionModes mode : CCHDevice.AllowedCallersRestrictionModes.values()) {
                    list.add(getString(mode.getLabelResId()));
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                restrictionSpinner.setAdapter(dataAdapter);
                restrictionSpinner.setSelection(activity.mSelectedDevice.settings.getRestrictionMode().ordinal());
                // The listener is attached in a later message instead of right away. Its handler
                // saves only when the chosen mode differs from the stored one, so a callback for
                // the initial selection writes nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restrictionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                activity.mSelectedDevice.reload();
                                // Maps the spinner position back to the enum constant by ordinal.
                                if (activity.mSelectedDevice.settings.getRestrictionMode() != CCHDevice.AllowedCallersRestrictionModes.values()[restrictionSpinner.getSelectedItemPosition()]) {
                                    activity.mSelectedDevice.settings.setRestrictionMode(CCHDevice.AllowedCallersRestrictionModes.values()[restrictionSpinner.getSelectedItemPosition()]);
                                    activity.mSelectedDevice.save();
                                    activity.mPendingSettingsSync = true;
                                    activity.mSilentSettingsSync = true;
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }
                }, 1);
            } else {
                allowedCallersFilterContainer.setVisibility(View.GONE);
            }

            final TextView countryText = rootView.findViewById(R.id.cch_settings_device_country);
            countryText.setText(countryNames.get(countryIndex));

            // Inflated with no parent because the view becomes the dialog's content.
            View view = inflater.inflate(R.layout.cch_wizard_location_dialog, null);
            final NumberPicker picker = view.findViewById(R.id.cch_wizard_location_spinner);
            picker.setMinValue(0);
            // The picker covers 0 to size - 1, the same index range as `countryCodes`.
            picker.setMaxValue(countryNames.size() - 1);
            picker.setDisplayedValues(countryNames.toArray(new String[0]));

            final AlertDialog dialog = DialogUtils.createBuilder(getActivity())
                    .setTitle(R.string.cch_wizard_location_dialog_title)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // validate
                            if (activity.mSelectedDevice.country.equals(countryCodes[picker.getValue()])) {
                                return; // no changes
                            } else {
                                confirmLocationChange(picker.getValue());
                            }
                        }
                    })
                    .create();

            countryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker is reset to the current index each time the dialog opens, so it
                    // reflects any rollback.
                    picker.setValue(countryIndex);
                    dialog.show();
                }
            });

            final CheckBox isEnabled = rootView.findViewById(R.id.cch_settings_enable_call_blocking);
            isEnabled.setChecked(activity.mSelectedDevice.settings.isCallControlEnabled());
            // This and the following checkboxes share one pattern: reload, set one flag, save, and
            // mark a pending sync without setting `mSilentSettingsSync`.
            isEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.mSelectedDevice.reload();
                    activity.mSelectedDevice.settings.setCallControlEnabled(isChecked);
                    activity.mSelectedDevice.save();
                    activity.mPendingSettingsSync = true;
                }
            });

            final CheckBox smartBlocking = rootView.findViewById(R.id.cch_settings_enable_smart_call_blocking);
            smartBlocking.setChecked(activity.mSelectedDevice.settings.isCommunityBlacklist());
            smartBlocking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.mSelectedDevice.reload();
                    activity.mSelectedDevice.settings.setCommunityBlacklist(isChecked);
                    activity.mSelectedDevice.save();
                    activity.mPendingSettingsSync = true;
                }
            });

            final CheckBox disconnectCall = rootView.findViewById(R.id.cch_settings_disconnect_blocked_calls);
            disconnectCall.setChecked(activity.mSelectedDevice.settings.isDisconnectBlockedCalls());
            disconnectCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.mSelectedDevice.reload();
                    activity.mSelectedDevice.settings.setDisconnectBlockedCalls(isChecked);
                    activity.mSelectedDevice.save();
                    activity.mPendingSettingsSync = true;
                }
            });

            final CheckBox blockUnknown = rootView
                    .findViewById(R.id.cch_settings_block_unknown_calls);
            blockUnknown.setChecked(activity.mSelectedDevice.settings.isBlockUnknownCalls());
            blockUnknown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.mSelectedDevice.reload();
                    activity.mSelectedDevice.settings.setBlockUnknownCalls(isChecked);
                    activity.mSelectedDevice.save();
                    activity.mPendingSettingsSync = true;
                }
            });

            final CheckBox blockPrivate = rootView
                    .findViewById(R.id.cch_settings_block_private_calls);
            blockPrivate.setChecked(activity.mSelectedDevice.settings.isBlockPrivateCalls());
            blockPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.mSelectedDevice.reload();
                    activity.mSelectedDevice.settings.setBlockPrivateCalls(isChecked);
                    activity.mSelectedDevice.save();
                    activity.mPendingSettingsSync = true;
                }
            });

            final CheckBox carrierMarked = rootView
                    .findViewById(R.id.cch_settings_block_carrier_marked);
            carrierMarked.setChecked(activity.mSelectedDevice.settings.isBlockCarrierMarked());
            carrierMarked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.mSelectedDevice.reload();
                    activity.mSelectedDevice.settings.setBlockCarrierMarked(isChecked);
                    activity.mSelectedDevice.save();
                    activity.mPendingSettingsSync = true;
                }
            });

            // When the feature is unsupported, the row's visibility is not changed and
            // `sixDigitToggle` stays null.
            final View sixDigitBlockSwitch = rootView.findViewById(R.id.cch_six_digit_block_setting_block);
            if (activity.mSelectedDevice.availableFeatures.similarBlockingSupported) {
                sixDigitBlockSwitch.setVisibility(View.VISIBLE);
                sixDigitToggle = rootView.findViewById(R.id.cch_six_digit_block_settingOverlay);
                sixDigitToggle.setChecked(activity.mSelectedDevice.similarBlocking.enabled);

                // Clicking either the toggle or its surrounding row runs the same toggle logic.
                sixDigitToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSixDigitBlock();
                    }
                });

                sixDigitBlockSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSixDigitBlock();
                    }
                });
            }

            final LinearLayout communityTypes = rootView.findViewById(R.id.cch_settings_community_types);
            communityTypes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    // The target fragment receives the device row id as a string under
                    // "CCHDEVICE_ID".
                    args.putString("CCHDEVICE_ID", activity.mSelectedDevice.rowId + "");
                    activity.showFragment(this, CommunityTypesFragment.class, args);
                }
            });

            // Subscribes only to activity-result events, with an empty source-class array.
            NotificationManager.register(this, EnumSet.of(NotificationManager.Event.ACTIVITY_RESULT_RECEIVED), new Class<?>[]{});
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        NotificationManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard using this fragment's window token before pausing.
        final InputMethodManager imm = (InputMethodManager) ((CCHDevicesActivity) getActivity())
                .getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the back button callback does anything; the other nav bar callbacks are empty.
        new CCANavBar(this)
                .setTitle(R.string.go_setting_btn)
                .showBackButton()
                .setListener(this);

        // Runs here because `refreshSixDigitFooter` needs `getView()`, which is still null inside
        // `onCreateView`.
        refreshSixDigitFooter();
    }
}
