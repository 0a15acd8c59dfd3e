/*
 * Runs a three-step support screen that builds a diagnostic report and sends it by email. Step 1
 * holds the user's message, step 2 holds checkboxes that choose what to include, and step 3 shows
 * an editable report text. That text is built from the app version, account type, purchases and
 * phone summary, plus, depending on the checkboxes, platform info, settings, the DnD schedule,
 * home-device info and the app log. On step 3 the custom nav button asks for confirmation, writes
 * the report to a file, attaches CSV and DAT files for the selected device, and sends the email.
 * currentStep and the static selectedDeviceId are the shared state; back navigation steps down
 * until it leaves the fragment.
 */
package com.zentatix.android.everycallcontrol;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.seltavio.cca.core.CallControlFileProvider;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.DnD;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.data.table.PurchaseRecord;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BlockReason;
import unnamed.BrowserUtils;
import unnamed.CallLogExporter;
import unnamed.CompatibilityManager;
import unnamed.DialogUtils;
import unnamed.Hasher;
import unnamed.Logger;
import unnamed.PhoneInfo;

public class SupportFragment extends BaseFragment {

    /**
     * Argument key that carries a device row id whose files are attached. onSaveInstanceState also
     * uses it to save selectedDeviceId.
     */
    public final static String KEY_INCLUDE_CCH_CALL_LOGS = SupportFragment.class.getCanonicalName() + ".INCLUDE_CCH_CALL_LOGS";

    /**
     * Key under which currentStep is saved and read back in onViewCreated.
     */
    public final static String KEY_CURRENT_STEP = SupportFragment.class.getName() + "CURRENT_STEP";

    /**
     * Static, so it is shared by all instances and outlives a single fragment. -1 means no device
     * files are attached. It is reset in onCreateView and when leaving from step 1.
     */
    private static int selectedDeviceId = -1;

    /**
     * The visible step, 1 to 3. The three step views and the custom button label are kept in line
     * with it.
     */
    private int currentStep = 1;

    /**
     * Prints one "name: value" line per declared field, and f.get ignores its object argument for
     * static fields. A value that is not a String fails the cast, the exception is ignored and
     * "N/A" is printed. So Build.VERSION.SDK_INT shows "N/A", while string fields print their
     * text.
     */
    private static String dumpStaticFields(Class<?> c) {
        String r = "";
        for (Field f : c.getDeclaredFields()) {
            String v = "N/A";
            try {
                Object o = f.get(c);
                v = (String) o;
            } catch (Exception e) {
            }
            r += f.getName() + ": " + v + "\r\n";
        }
        return r;
    }

    public static String getPlatformInfo() {
        String asupportinfo = "\r\n-------PLATFORM-------" + "\r\n---- ANDROID ----" + "\r\n" + " -- OS Info -- " + "\r\n";
        asupportinfo += dumpStaticFields(android.os.Build.VERSION.class);
        asupportinfo += "\r\n" + " ---- Device Info ---- " + "\r\n";
        asupportinfo += PhoneInfo.getDeviceDescription() + "\r\n";

        asupportinfo += dumpStaticFields(Build.class);

        // With two SIMs this prints "SIM cards installed: 2 ( desc0 desc1 )".
        asupportinfo += "SIM cards installed: " + PhoneInfo.getSimCount() + " ( ";
        int simCount = PhoneInfo.getSimCount();
        for (int i = 0; i < simCount; i++) {
            asupportinfo += PhoneInfo.getSimDescription(i) + " ";
        }
        asupportinfo += ")\r\n";
        asupportinfo += "Compatibility mode: " + CompatibilityManager.getInstance().getModeName();
        // A non-empty forced-mode preference marks the reported mode as forced.
        if (!TextUtils.isEmpty(Preferences.Option.INTERNAL_FORCED_COMPATIBILITY_MODE.getString()))
            asupportinfo += " (forced)";
        asupportinfo += "\r\n";

        asupportinfo += "End call method available: " + Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean();

        asupportinfo += "\r\n\r\n";
        return asupportinfo;
    }

    @Override
    public void onBackNavButton(CCANavBar.NavBarBtn btn) {
        View v = getView();
        if (v == null) {
            return;
        }
        if (btn == CCANavBar.NavBarBtn.BTN_BACK) {
            // Hides the keyboard, because steps 1 and 3 contain text areas.
            DialogUtils.hideKeyboard(this.hostActivity, v);
            if (currentStep == 1) {
                selectedDeviceId = -1;
                super.onBackNavButton(btn);
            } else if (currentStep == 2) {
                v.findViewById(R.id.step1).setVisibility(View.VISIBLE);
                v.findViewById(R.id.step2).setVisibility(View.GONE);
                v.findViewById(R.id.step3).setVisibility(View.GONE);
                currentStep = 1;
            } else if (currentStep == 3) {
                ((Button) v.findViewWithTag(CCANavBar.NavBarBtn.BTN_CUSTOM)).setText(getString(R.string.next_btn).toUpperCase());
                ((Button) v.findViewWithTag(CCANavBar.NavBarBtn.BTN_CUSTOM)).setTextAppearance(this.hostActivity.getApplicationContext(), R.style.TopbarTitle);
                v.findViewById(R.id.step1).setVisibility(View.GONE);
                v.findViewById(R.id.step2).setVisibility(View.VISIBLE);
                v.findViewById(R.id.step3).setVisibility(View.GONE);
                currentStep = 2;
            }
        }
    }

    public String getSettingsDump() {
        String setting_info = "-- SETTINGS --\r\n";
        // Prints false only when the SMS role exists and the app does not hold it. Where the role
        // is unsupported, it prints true.
        setting_info += "IS_DEFAULT_MESSAGING_APP:" + (AppContext.isSmsRoleSupported() && !AppContext.isDefaultSmsApp() ? "false" : "true") + "\r\n";
        if (AppContext.isDialerRoleSupported()) {
            setting_info += "IS_DEFAULT_DIALER_APP:" + AppContext.isDefaultDialer() + "\r\n";
        }

        EnumSet<Preferences.Option> options = EnumSet.allOf(Preferences.Option.class);
        for (Preferences.Option option : options) {
            // Only options whose key contains BLOCKING_ or GENERAL_ are listed, and the GENERAL_
            // part is dropped from the name. So GENERAL_PREFERABLE_CALL_BLOCKING_MODE prints as
            // "PREFERABLE_CALL_BLOCKING_MODE:".
            if (option.getKey().contains("BLOCKING_") || option.getKey().contains("GENERAL_")) {
                setting_info += option.getKey().replace("GENERAL_", "") + ":";
                // These two options hold int codes, which are turned into BlockMode values so the
                // dump shows a mode instead of a number.
                if (option == Preferences.Option.GENERAL_PREFERABLE_CALL_BLOCKING_MODE || option == Preferences.Option.GENERAL_PREFERABLE_CALL_BLOCKING_MODE_SECOND_LINE) {
                    setting_info += Constants.BlockMode.fromValue((int) option.getInt());
                } else {
                    setting_info += option.getValue().toString();
                }
                setting_info += "\r\n";
            }
        }
        return setting_info;
    }

    public String getDndSettings() {
        // Joins the enabled exceptions. With only Contacts set, the text starts with ", Contacts".
        // When none is set, the report says "No one".
        String dnd_exceptions = (DnD.isAllowedListException() ? "Allowed List" : "") + (DnD.isContactsException() ? ", Contacts" : "") + (DnD.isAllContactsException() ? ", All Contacts" : "");

        String dnd_settings = "----DND----\r\n";

        dnd_settings += "DnD Exceptions: ";

        if (TextUtils.isEmpty(dnd_exceptions)) {
            dnd_settings += "No one";
        } else {
            dnd_settings += dnd_exceptions;
        }
        dnd_settings += "\nEnabled 24/7: " + DnD.isAlwaysEnabled();
        dnd_settings += "\nRepeated Calls Allowed : " + DnD.isRepeatedCallsAllowed();


        // Slot index i is labelled week[i], so slot 0 is printed as Monday.
        String[] week = new String[]{"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

        Calendar calendar = Calendar.getInstance();

        // With Locale.US, "hh:mm aa" gives 12-hour times with AM or PM whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        for (int i = 0; i < week.length; i++) {
            DnD.TimeSlot ts = DnD.getTimeSlot(i);
            if (ts != null && ts.enabled) {
                // start and end are minutes since midnight. For example, 1350 gives hour 22 and
                // minute 30, which prints as "10:30 PM".
                int startAmount = ts.start;
                int startHour = startAmount / 60;
                int startMinute = startAmount % 60;
                int endAmount = ts.end;
                int endHour = endAmount / 60;
                int endMinute = endAmount % 60;

                // Clearing first removes the values left from the previous set. Only the hour and
                // minute affect the formatted text.
                calendar.clear();
                calendar.set(0, 0, 0, startHour, startMinute, 0);

                dnd_settings += "\n" + week[i] + ": " + dateFormat.format(calendar.getTime());

                calendar.clear();
                calendar.set(0, 0, 0, endHour, endMinute, 0);

                dnd_settings += " to " + dateFormat.format(calendar.getTime());
            }
        }

        dnd_settings += "\n";

        return "\n" + dnd_settings;
    }

    public String getPurchaseHistory() {
        // A null or empty cursor leaves the purchases section out of the report.
        Cursor purchases = new PurchaseRecord().query();
        if (purchases == null || purchases.getCount() == 0) {
            return "";
        }

        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        // Times are formatted in GMT to match the " GMT" suffix written after them.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String purchase_info = "\r\n---- Purchases ( " + purchases.getCount() + " ) ----\r\n\r\n";

        if (purchases.moveToFirst()) {
            do {

                PurchaseRecord purchase = new PurchaseRecord().loadFromCursor(purchases);

                // "[+]" marks a purchase with status SENT, and "[-]" marks any other status.
                purchase_info += (purchase.status == PurchaseRecord.Status.SENT ? "[+]" : "[-]") + " SKU: " + purchase.sku + ", Date: " +
                        dateFormat.format(purchase.purchaseTime) + " GMT, Transaction ID: " + purchase.transactionId;

                purchase_info += "\r\n";

            } while (purchases.moveToNext());
        }

        purchases.close();
        return purchase_info;
    }

    public String getCallControlHomeInfo() {
        // A null cursor leaves the home-device section out.
        Cursor deviceList = new CCHDevice().queryAll();
        if (deviceList == null) {
            return "";
        }

        DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance();
        dateTimeInstance.setTimeZone(TimeZone.getTimeZone("GMT"));

        String cchInfo = "---- Call Control Home ( " + deviceList.getCount() + " ) ----\r\n\r\n";

        // The cursor starts before the first row, so moveToNext alone visits every row.
        while (deviceList.moveToNext()) {
            CCHDevice device = new CCHDevice().loadFromCursor(deviceList);

            cchInfo += device.name + " (" + device.getSiliconIdHex() + "), " + device.status + "\r\n";
            // Only synced devices get details. Any other status prints just the name line and a
            // blank line.
            if (device.status != CCHDevice.Status.SYNCED) {
                cchInfo += "\r\n";
                continue;
            }

            cchInfo += "Firmware: " + device.firmwareVersion.toDisplayString() + "\r\n";
            cchInfo += "Location: " + device.country + "\r\n";
            cchInfo += "Last Synced: " + dateTimeInstance.format(device.syncAt) + " GMT\r\n";
            cchInfo += "\r\n";

            cchInfo += "Call Blocking Enabled: " + device.settings.isCallBlockingEnabled() + "\r\n";
            cchInfo += "Smart Call Blocking Enabled: " + device.settings.isSmartCallBlockingEnabled() + "\r\n";
            cchInfo += "Disconnect Blocked Calls: " + device.settings.isDisconnectBlockedCalls() + "\r\n";
            cchInfo += "Block Unknown Calls: " + device.settings.isBlockUnknownCalls() + "\r\n";
            cchInfo += "Block Private Calls: " + device.settings.isBlockPrivateCalls() + "\r\n";
            cchInfo += "Block Carrier Marked Calls: " + device.settings.isBlockCarrierMarkedCalls() + "\r\n";

            if (device.availableFeatures.allowedCallersRestriction) {
                cchInfo += "Allowed Callers Restriction : " + device.settings.getAllowedCallersRestriction().name() + "\r\n";
            }

            if (device.availableFeatures.similarNumbersBlocking) {
                cchInfo += "Block Similar Numbers: " + device.similarBlocking.enabled + " | " + device.similarBlocking.describe() + "\r\n";
            }

            cchInfo += "\r\n";

            // For each block category this prints true when the device's excluded-id map has no
            // entry for that id, meaning the category is not excluded.
            SparseArray<Integer> blocks = device.parseExcludedIds();
            for (BlockReason reason : Hasher.parseList(Preferences.getBlockCategories(), BlockReason.class)) {
                cchInfo += reason.name + ": " + (blocks.get(reason.id) == null) + "\r\n";
            }

            cchInfo += "\r\n";
        }

        deviceList.close();
        return "\r\n" + cchInfo + "\r\n";
    }


    /**
     * Exports the device's call log to a CSV named after its silicon id. It returns "" when the
     * export fails, so the caller skips that attachment.
     */
    public String getCsvAttachmentName(CCHDevice device) {
        String fileName = device.getSiliconIdHex() + ".csv";
        File outFile = CallControlFileProvider.getFile(fileName);
        if (!CallLogExporter.exportCallLogById(outFile, device.rowId)) {
            return "";
        }
        return fileName;
    }

    /**
     * The DAT file is not created here. It is attached only if a file with that name already
     * exists.
     */
    public String getDatAttachmentName(CCHDevice device) {
        String fileName = device.getSiliconIdHex() + ".dat";
        File outFile = CallControlFileProvider.getFile(fileName);
        if (outFile == null || !outFile.exists()) {
            return "";
        }
        return fileName;
    }

    @Override
    public void configureNavBar(CCANavBar bar) {
        // The custom button starts out as "NEXT"; showStep3 changes it to "SEND".
        bar.setTitle(R.string.more_help_support_title).showBackButton().setCustomButton(getString(R.string.next_btn).toUpperCase(), R.drawable.ic_action_next_item);
    }

    @Override
    public void onNavButtonClick(CCANavBar.NavBarBtn btn) {
        final View v = getView();
        if (v == null) {
            return;
        }
        if (btn == CCANavBar.NavBarBtn.BTN_CUSTOM) {
            if (currentStep == 1) {
                showStep2();
            } else if (currentStep == 2) {
                showStep3();
            } else if (currentStep == 3) {
                DialogUtils.createBuilder(hostActivity).setMessage(R.string.msg_support_privacy_warning).setCancelable(true).setTitle(R.string.dlg_title_ask_confirmation).setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the step 3 text, including the user's edits. If writing fails, a
                        // toast is shown and no email is sent.
                        boolean reportSaved = CallLogExporter.writeTextFile(hostActivity, "support_report.txt", ((EditText) v.findViewById(R.id.step3_textarea)).getText().toString());
                        if (!reportSaved) {
                            Toast.makeText(hostActivity, R.string.msg_support_request_error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        ArrayList<String> attachments = new ArrayList<>();

                        // stored call log
                        if (selectedDeviceId != -1) {
                            // The row id is kept as an int and loaded through its string form.
                            CCHDevice selectedDevice = new CCHDevice().loadById("" + selectedDeviceId);

                            String csvAttachmentName = getCsvAttachmentName(selectedDevice);
                            if (!csvAttachmentName.isEmpty()) {
                                attachments.add(csvAttachmentName);
                            }

                            String datAttachmentName = getDatAttachmentName(selectedDevice);
                            if (!datAttachmentName.isEmpty()) {
                                attachments.add(datAttachmentName);
                            }
                        }
                        // The email body is the step 1 message. The report file and the device
                        // files are passed in two separate arrays.
                        BrowserUtils.sendEmail(hostActivity, "android-support@mail.example", "Report", ((EditText) v.findViewById(R.id.step1_textarea)).getText().toString() + "\n", new String[]{"support_report.txt"}, attachments.toArray(new String[0]));

                        // After sending, the step is reset and the fragment is popped off the back
                        // stack.
                        currentStep = 1;
                        ((MainActivity) hostActivity).getSupportFragmentManager().popBackStack();
                    }
                }).setNegativeButton(R.string.cancel_btn, null).show();
            }
        }
        super.onNavButtonClick(btn);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The home-device section is shown only when at least one device row exists. showStep3
        // checks that visibility later.
        View v = layoutInflater.inflate(R.layout.support_main, viewGroup, false);

        v.findViewById(R.id.step1).setVisibility(View.VISIBLE);
        Cursor cursor = new CCHDevice().query();
        if (cursor != null && cursor.getCount() > 0) {
            v.findViewById(R.id.section3_container).setVisibility(View.VISIBLE);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Reset on every view creation and then read only from the fragment arguments. Without the
        // key it stays -1.
        selectedDeviceId = -1;
        Bundle b = getArguments();
        if (b != null && b.containsKey(KEY_INCLUDE_CCH_CALL_LOGS)) {
            selectedDeviceId = b.getInt(KEY_INCLUDE_CCH_CALL_LOGS);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(outState!=null){
            outState.putInt(KEY_CURRENT_STEP, currentStep);
            outState.putInt(KEY_INCLUDE_CCH_CALL_LOGS, selectedDeviceId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The step comes from the bundle returned by getSavedState and defaults to 1. Showing step
        // 3 again rebuilds its report text.
        bundle = getSavedState(bundle);
        currentStep = bundle == null || !bundle.containsKey(KEY_CURRENT_STEP) ? 1 : bundle.getInt(KEY_CURRENT_STEP, 1);
        if (currentStep == 2) {
            showStep2();
        } else if (currentStep == 3) {
            showStep3();
        }
        // The bottom texts of steps 1 and 2 are shortcuts to the next step.
        view.findViewById(R.id.step1_bottom_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep2();
            }
        });
        view.findViewById(R.id.step2_bottom_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep3();
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    private void showStep2() {
        View v = getView();
        if (v == null) {
            return;
        }
        v.findViewById(R.id.step1).setVisibility(View.GONE);
        v.findViewById(R.id.step2).setVisibility(View.VISIBLE);
        v.findViewById(R.id.step3).setVisibility(View.GONE);
        currentStep = 2;
    }

    /**
     * The whole report is rebuilt each time this runs, which replaces anything typed in the step 3
     * text area.
     */
    private void showStep3() {
        View v = getView();
        if (v == null) {
            return;
        }
        v.findViewById(R.id.step1).setVisibility(View.GONE);
        v.findViewById(R.id.step2).setVisibility(View.GONE);
        v.findViewById(R.id.step3).setVisibility(View.VISIBLE);
        currentStep = 3;

        ((Button) v.findViewWithTag(CCANavBar.NavBarBtn.BTN_CUSTOM)).setText(getString(R.string.send).toUpperCase());

        ((Button) v.findViewWithTag(CCANavBar.NavBarBtn.BTN_CUSTOM)).setTextAppearance(hostActivity.getApplicationContext(), R.style.TopbarTitle);

        String logInformation = "";
        DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance();
        dateTimeInstance.setTimeZone(TimeZone.getTimeZone("GMT"));
        // If formatting the timestamp throws, the report starts without the date line.
        try {
            Date now = new Date();
            logInformation = "---- " + dateTimeInstance.format(now) + " GMT ----\n\n";
        } catch (Throwable th) {
        }

        logInformation += "---- CALL CONTROL " + AppContext.getVersionName() + " (" + AppContext.getVersionCode() + ") ----\r\n";
        Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
        // The enhanced caller ID option wins. Otherwise the trial option chooses between the trial
        // label and the Pro label.
        String accountType = Preferences.Option.IS_TRIAL_ENABLED.getBoolean() ? "★ Call Control Premium Trial ★" : "★ Pro Account ★";
        logInformation += Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean() ?
                "★ Pro Account + Enhanced Caller ID ★" : accountType;

        logInformation += "\r\n";

        logInformation += getPurchaseHistory();

        logInformation += PhoneInfo.getSummary() + "\r\n\r\n";

        // A missing checkbox view counts as unchecked.
        if(v.findViewById(R.id.step2_cb_device_info)!=null
                && ((CompoundButton) v.findViewById(R.id.step2_cb_device_info)).isChecked()) {
            logInformation += getPlatformInfo();
        }

        // Permission states are listed only on API 23 and above.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logInformation += "\r\n-- PERMISSIONS --\r\n";
            // permissions
            for (Permission p : Permission.values()) {
                logInformation += p.name() + ": " + p.isGranted() + "\r\n";
            }
            logInformation += "\r\n";
        }

        if(v.findViewById(R.id.step2_cb_option_settings)!=null
                && ((CompoundButton) v.findViewById(R.id.step2_cb_option_settings)).isChecked()) {
            // Call Blocking settings
            logInformation += getSettingsDump();

            // DND settings
            logInformation += getDndSettings();
        }

        // Included only when the home-device section is visible, which means a device exists, and
        // its checkbox is checked.
        if(v.findViewById(R.id.section3_container).getVisibility()==View.VISIBLE
                && ((CompoundButton) v.findViewById(R.id.step2_cb_cch)).isChecked()) {
            logInformation += getCallControlHomeInfo();
        }

        // CCA log
        if(v.findViewById(R.id.step2_cb_add_log)!=null
                && ((CompoundButton) v.findViewById(R.id.step2_cb_add_log)).isChecked()) {
            // The app log is appended last, after all other sections.
            logInformation += ("\n"+Logger.getLog());
        }

        ((EditText) v.findViewById(R.id.step3_textarea)).setText(logInformation);
    }
}
