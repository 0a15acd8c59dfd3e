/*
 * Builds a settings screen whose toggles and spinners are filled from Preferences, BlockMode,
 * BlockingPriority and the six-digit block list in onCreateView. Most widgets route to the shared
 * onClick, and the spinners do too through listeners attached a moment later. onClick writes the
 * one changed option and then calls scheduleServiceRestart, which restarts the call control
 * service once, two seconds after the last change. onResume re-reads state that can change outside
 * the screen, such as the default dialer or SMS app, permissions and the six-digit block. onStop
 * writes every control back and saves the six-digit list. It also compares the sync and device
 * state against snapshots taken in onCreateView, then resets the sync status or restarts the
 * service and requests a sync. It applies the chosen language last.
 */
package com.zentatix.android.everycallcontrol;

import com.zentatix.android.everycallcontrol.ui.fragments.CommunityTypesFragment;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import android.app.AlertDialog;
import androidx.core.content.ContextCompat;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltavio.cca.core.CCAApplication;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Constants.BlockMode;
import com.seltavio.cca.core.configuration.Constants.BlockingPriority;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.stat.Analytics;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.CallActions;
import unnamed.CallDataHelper;
import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.LocaleHelper;
import unnamed.DialogUtils;

/**
 * Acts as the click listener for most toggles. A few widgets later get their own anonymous
 * listeners, which replace this one because a view holds a single click listener.
 */
public class MoreSettingsFragment extends BaseFragment implements View.OnClickListener {


    private LinearLayout blockingSettingsSection;
    private RelativeLayout communityBlockSection;
    /**
     * The widget fields stay null until onCreateView binds them, so the lifecycle callbacks that
     * read them assume the view was created.
     */
    private CompoundButton blockIncomingCallsToggle = null;
    /**
     * Bound only when the default dialer is supported; otherwise it stays null, and onResume
     * checks for that before using it.
     */
    private CompoundButton defaultAppToggle = null;
    private CompoundButton legacyModeToggle = null;
    private CompoundButton communityBlacklistToggle = null;
    private CompoundButton callerIdOverlayToggle = null;
    /**
     * May stay null when the inflated layout has no settings_BlockMessages view; every use is
     * guarded by a null check.
     */
    private CompoundButton blockMessagesToggle = null;
    private LinearLayout defaultDialerSection;
    private CompoundButton reuseServiceIconToggle = null;
    private CompoundButton showServiceNotificationToggle = null;
    private CompoundButton blockedNotificationToggle = null;
    private CompoundButton missedNotificationToggle = null;
    private CompoundButton pushNotificationToggle = null;
    private CompoundButton missedCallOverlayToggle = null;
    private CompoundButton sixDigitBlockToggle = null;
    private Spinner blockModeSpinner = null;
    private Spinner blockModeSecondSpinner = null;
    private Spinner blockingPrioritySpinner = null;
    private Spinner languageSpinner = null;
    private CompoundButton privateCallsToggle = null;
    private CompoundButton unknownCallsToggle = null;
    private CompoundButton fakeCallerIdToggle = null;
    private CompoundButton nonNumericSenderToggle = null;
    private CompoundButton emailedTextToggle = null;
    private CompoundButton tollFreeToggle = null;
    /**
     * Holds at most one pending debounced restart; it is cancelled and replaced by each new
     * schedule and cancelled again in onStop.
     */
    private ScheduledFuture<?> pendingRestartTask;
    /**
     * Taken at the end of onCreateView and compared in onStop; a null snapshot counts as changed
     * there.
     */
    private String initialServerSyncState = null;
    private String initialDeviceState = null;
    /**
     * Language spinner position p maps to supportedLocales[p - 1]; position 0 is the automatic
     * language entry, so the order here fixes the spinner order.
     */
    private Locale[] supportedLocales = new Locale[] {
            new Locale("en","US"),
            new Locale("ru","RU"),
            new Locale("es","MX"),
            new Locale("pt","BR"),
            new Locale("de","DE"),
            new Locale("fr","FR")};

    /**
     * Runs only the restart delay; each task just posts back to handler, so the restart itself
     * runs on the handler's thread.
     */
    private ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();


    /**
     * Helper method to restart the CallControlService
     *
     */
    private void restartCallControlService () {

        // Starts the service with an intent tagged with CCAService.INTENT_CATEGORY, then posts a
        // notification to observers with this fragment as the source and a null payload. It uses
        // activity, so it must run while the fragment is attached.
        Intent intent = new Intent(activity.getApplicationContext(), CCAService.class);

        intent.addCategory(CCAService.INTENT_CATEGORY);
        AppContext.startService(activity, intent);
        NotificationManager.post(this, null);
    }


    /**
     * Forces the primary mode to IGNORE when the platform offers a default dialer, disconnecting
     * is not available and this app is not the default dialer. It also moves the spinner to match.
     * Called from onResume and from the disconnect-unavailable dialog's button.
     */
    private void syncBlockModeSelection() {

        if (AppContext.isDefaultDialerSupported() && !Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() && !AppContext.isDefaultDialer() && BlockMode.getPrimary() != BlockMode.IGNORE) {

            BlockMode ignoreMode = BlockMode.IGNORE;
            BlockMode.setPrimary(ignoreMode);

            // Spinner positions mirror the order of CallActions.getBlockModes(), because
            // onCreateView builds the adapter from the same array, so the matching index is the
            // spinner position. If IGNORE is missing from the array, the preference changes but
            // the spinner does not.
            BlockMode[] allBlockModes = CallActions.getBlockModes();

            for (int i = 0; i < allBlockModes.length; ++i) {

                if (allBlockModes[i] == ignoreMode) {

                    blockModeSpinner.setSelection(i);
                    break;
                }
            }
        }
    }


    /**
     * Shown when the user tries to stop being the messaging app but no previous messaging app is
     * stored to revert to.
     */
    private void showMessagingAppLockedDialog() {

            AlertDialog.Builder lockInfo = DialogUtils.createBuilder(activity);

            lockInfo.setMessage(R.string.msg_unable_to_change_messaging_app).
                    setPositiveButton(android.R.string.ok, null);

            lockInfo.create().show();
    }


    /**
     * OK starts the permission chain through requestSmsPermissions; Cancel does nothing more, so
     * the block-messages toggle stays unchecked.
     */
    private void showSmsPermissionRationale() {

        AlertDialog.Builder permissionDlg = DialogUtils.createBuilder(activity);
        permissionDlg.setMessage(R.string.msg_cc_is_need_sms_permission_dlg).
                setTitle(R.string.dlg_cc_request_permission_title).
                setNegativeButton(android.R.string.cancel, null).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        requestSmsPermissions();

                    }
                });

        permissionDlg.create().show();
    }


    /**
     * SMS blocking needs the SMS group plus either CHANGE_NETWORK_STATE or WRITE_SETTINGS; one of
     * the two is enough.
     */
    private boolean hasSmsPermissions() {

        return Permission.GROUP_SMS.isGranted() && (Permission.CHANGE_NETWORK_STATE.isGranted()||
                Permission.WRITE_SETTINGS.isGranted());
    }


    /**
     * Asks for the SMS group first and stops if that request returns true. Otherwise it requests
     * the second permission. Only a release string exactly equal to "6.0" picks WRITE_SETTINGS, so
     * "6.0.1" or "7.0" request CHANGE_NETWORK_STATE.
     */
    private boolean requestSmsPermissions() {

        if (Permission.GROUP_SMS.request(this)) {
            return true;
        }

        Permission smsRequired;

        smsRequired = Build.VERSION.RELEASE.equals("6.0")?Permission.WRITE_SETTINGS:Permission.CHANGE_NETWORK_STATE;

        return smsRequired.request(this);
    }


    private void refreshSixDigitBlockState() {

        // Returns early while no view exists, for example when called before onCreateView or from
        // a late number-input callback.
        final View currentView = getView();

        if (currentView == null) {
            return;
        }

        Preferences.SixDigitBlock cachedOptions = Preferences.SixDigitBlock.getInstance();

        TextView label = (TextView)currentView.findViewById(R.id.six_digit_block_footer);

        // The OFF footer is set first and replaced only when the block is enabled, so the label
        // never keeps a stale ON text.
        label.setText(R.string.six_digit_block_settingOFFFooter);

        if (cachedOptions.enabled) {

            // The ON footer embeds the label of the stored number through a format argument of the
            // string resource.
            label.setText(getString(R.string.six_digit_block_settingONFooter,
                    cachedOptions.getNumberLabel()));
        }

        // The toggle is set from the stored flag, not from the click, so it always ends up showing
        // the real state after any path through toggleSixDigitBlock.
        sixDigitBlockToggle.setChecked(cachedOptions.enabled);
    }

    private void toggleSixDigitBlock() {

        // Turning the block off only clears the enabled flag; the stored numbers are not removed
        // here. Changes persist only when onStop calls save().
        Preferences.SixDigitBlock cachedOptions = Preferences.SixDigitBlock.getInstance();

        if (cachedOptions.enabled) {

            cachedOptions.enabled = false;
            refreshSixDigitBlockState();
            return;
        }

        // When the feature check fails, nothing is changed and no refresh runs.
        if (!DialogUtils.checkFeature((MainActivity)activity, "BLOCKED_LIST_FULL")) {
            return;
        }

        // With exactly one entry in CallDataHelper and a non-null first number, that number is
        // used directly without prompting.
        final int blockedNumbersListSize = CallDataHelper.getCallCount();

        if ((blockedNumbersListSize == 1) && (CallDataHelper.getPhoneNumber(0) != null)) {

            cachedOptions.enabled = true;
            cachedOptions.add(CallDataHelper.getPhoneNumber(0));

            refreshSixDigitBlockState();

            // When the flag is still set after adding, the prompt is skipped; otherwise control
            // falls through to the number input.
            if (cachedOptions.enabled) {
                return;
            }
        }

        // A null input means the dialog was dismissed. The block stays off, and the refresh moves
        // the toggle back to unchecked.
        DialogUtils.showNumberInput(this.activity, new DialogUtils.StringCallback() {
            @Override
            public void onResult(@Nullable String input) {

                if (input != null) {
                    Preferences.SixDigitBlock.getInstance().enabled = true;
                    // Typed input goes through AppContext.numberParser before it is stored, so the
                    // list holds parsed numbers rather than raw text.
                    Preferences.SixDigitBlock.getInstance().add(AppContext.numberParser.parse(input));
                }

                refreshSixDigitBlockState();
            }
        });
    }


    /**
     * Debounces restarts. Each call cancels the previous pending task and schedules a new one 2000
     * ms out, so three toggles flipped within a second give one restart two seconds after the last
     * flip.
     */
    private void scheduleServiceRestart () {

        if (pendingRestartTask != null) {

            // cancel(true) prevents a task that has not run yet. Once the task has posted to
            // handler, the restart can no longer be cancelled here.
            pendingRestartTask.cancel(true);
        }

        pendingRestartTask = scheduler.schedule(new Runnable() {

            @Override
            public void run() {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        restartCallControlService();
                    }

                });
            }

        }, 2000l, TimeUnit.MILLISECONDS);
    }


    @Override
    public void setupToolbar() {
        // Only the title is set; apply() commits the change to the nav bar.
        CCANavBar navBar = getNavBar();

        navBar.setTitle(R.string.moreSettings).apply();
    }



    /**
     * Continues the SMS permission chain after each grant. Every path returns false.
     */
    @Override
    public boolean onPermissionGranted(Permission permission) {

        switch (permission) {

            case GROUP_SMS:

                // Asks for the secondary permission next; the default SMS request waits until
                // hasSmsPermissions sees both parts.
                requestSmsPermissions();

                if (!hasSmsPermissions()) {

                    return false;
                }

                // The activity is passed only on API 26 and later; older versions get null.
                AppContext.requestDefaultSmsApp(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? activity:null);

                break;

            case WRITE_SETTINGS:
            case CHANGE_NETWORK_STATE:

                // Granting either secondary permission leads straight to the default SMS app
                // request, without rechecking the SMS group.
                AppContext.requestDefaultSmsApp(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? activity:null);

                break;

            default:
                return false;
        }

        return false;
    }


    /**
     * Central handler keyed on the view id. Simple toggle cases only record changedOptionId and
     * prefValue, and the tail writes the option and schedules a restart. Cases that return early
     * skip both. Unknown ids, including settings_BlockMessages, hit the default case and do
     * nothing.
     */
    @Override
    public void onClick(View button) {

        boolean prefValue = false;
        Preferences.Option changedOptionId = null;

        switch (button.getId()) {

            case R.id.settings_BlockIncomingCalls: {
                changedOptionId = Preferences.Option.GENERAL_ENABLE_CALL_CONTROL;
                prefValue = blockIncomingCallsToggle.isChecked();
                break;
            }

            case R.id.settings_IsDefaultApp: {

                // No option is recorded for this case, so only the debounced restart follows. The
                // toggle's checked state is corrected by onResume from
                // AppContext.isDefaultDialer().
                if (AppContext.isDefaultDialer()) {
                    // Revert to the default phone app. Without a stored previous phone app on
                    // pre-N devices, ask the user to change the default app manually

                    if (!Preferences.Option.INTERNAL_PREVIOUS_PHONE_APP.getString().isEmpty() ||
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        AppContext.revertDefaultDialer();

                    } else {

                        AlertDialog.Builder defaultDialog = DialogUtils.createBuilder(activity);
                        defaultDialog.setTitle(R.string.settings_DefaultDialer_revert_dialog_title).
                                setMessage(R.string.settings_DefaultDialer_revert_dialog_text).
                                setNegativeButton(R.string.ok_btn, null).show();
                    }

                } else {

                    AppContext.requestDefaultDialer();
                }

                break;
            }

            case R.id.settings_LegacyMode: {
                changedOptionId = Preferences.Option.GENERAL_USE_LEGACY_MODE;
                // Inverted: a checked toggle stores false for GENERAL_USE_LEGACY_MODE, matching
                // how onCreateView and onStop read and write it.
                prefValue = !legacyModeToggle.isChecked();
                break;
            }

            case R.id.settings_UseCommunityBlacklist: {
                changedOptionId = Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST;
                prefValue = communityBlacklistToggle.isChecked();
                break;
            }

            case R.id.settings_UseCallerIDOverlay: {
                changedOptionId = Preferences.Option.GENERAL_USE_CALLERID_OVERLAY;
                prefValue = callerIdOverlayToggle.isChecked();
                break;
            }

            case R.id.six_digit_block_setting_block:

            case R.id.six_digit_block_settingOverlay: {

                // Both the row and the toggle lead here. Returning skips the option write and the
                // restart; the list is saved in onStop.
                toggleSixDigitBlock();
                return;
            }

            case R.id.settings_ReuseServiceNotificationIcon: {
                changedOptionId = Preferences.Option.GENERAL_USE_ONLY_SERVICE_NOTIFICATION_ICON;
                // Inverted like the legacy toggle: checked means
                // GENERAL_USE_ONLY_SERVICE_NOTIFICATION_ICON is false.
                prefValue = !reuseServiceIconToggle.isChecked();
                break;

            }

            case R.id.settings_show_service_notification: {

                // On Android O and later the status notification cannot be turned off here
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    // On API 26 and later, onCreateView keeps this toggle checked and the option
                    // true, so the click only explains why. Returning skips the restart.
                    DialogUtils.createBuilder(activity).setTitle(R.string.dlg_notification_disable_title).
                            setMessage(R.string.dlg_notification_warning_message).
                            setNegativeButton(R.string.ok_btn, null).show();

                    return;
                }

                // Written and applied at once with an immediate service start. The break still
                // reaches the tail, so a debounced restart follows two seconds later as well.
                Preferences.Option.GENERAL_SHOW_STATUS_NOTIFICATION_ICON.set(showServiceNotificationToggle.isChecked());

                // Restart the service immediately
                Intent intent = new Intent(activity.getApplicationContext(), CCAService.class);

                intent.addCategory(CCAService.INTENT_CATEGORY);
                AppContext.startService(activity, intent);

                // Additionally, notify the user of what they are missing
                if (!showServiceNotificationToggle.isChecked()) {
                    AlertDialog.Builder notifyBox = DialogUtils.createBuilder(activity);
                    notifyBox.setTitle(R.string.dlg_notification_disable_title).
                            setMessage(R.string.dlg_notification_disable_message).
                            setNegativeButton(R.string.ok_btn, null).show();
                }
                break;

            }

            case R.id.settings_show_blockedNotificationIcon: {
                changedOptionId = Preferences.Option.GENERAL_NOTIFY_BLOCKED;
                prefValue = blockedNotificationToggle.isChecked();
                break;
            }

            case R.id.settings_show_missedNotificationIcon: {
                changedOptionId = Preferences.Option.GENERAL_NOTIFY_MISSED;
                prefValue = missedNotificationToggle.isChecked();
                break;
            }

            case R.id.settings_receive_pushNotification: {

                // Written directly, so changedOptionId stays null and only the restart follows.
                Preferences.Option.GENERAL_RECEIVE_PUSH_NOTIFICATIONS.set(pushNotificationToggle.isChecked());

                if (!pushNotificationToggle.isChecked()) {

                    AlertDialog.Builder notifyBox = DialogUtils.createBuilder(activity);
                    notifyBox.setTitle(R.string.dlg_notification_disable_title).
                            setMessage(R.string.dlg_push_notification_disable_message).
                            setNegativeButton(R.string.ok_btn, null).show();

                }
                break;

            }

                case R.id.settings_missed_call_overlay_Notification: {
                    changedOptionId = Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS;
                    prefValue = missedCallOverlayToggle.isChecked();
                    break;
                }

                case R.id.settings_PreferabledCallBlockingModeSecondLine: {

                    // EnumSet iterates in ordinal order, so the array order equals the spinner
                    // order that onCreateView built from the same set. Selection position i maps
                    // to element i.
                    BlockMode[] allSecondBlockMode = (BlockMode[])CallActions.getInstance().getSecondLineModes().toArray
                            (new BlockMode[0]);
                    int selectedIndex = blockModeSecondSpinner.getSelectedItemPosition();
                    BlockMode.setSecondLine(allSecondBlockMode[selectedIndex]);

                    // The mode is stored even when the fragment is not resumed; only the warning
                    // dialog waits for the resumed state.
                    if (!isResumed()) {
                        break;
                    }
                    if (BlockMode.getSecondLine() ==
                            BlockMode.PICKUP_HANGUP) {
                        // Show the warning message
                        DialogUtils.showPickupHangupWarning((MainActivity)MoreSettingsFragment.this.activity);
                    }
                    break;
                }

                case R.id.settings_PreferabledCallBlockingMode: {

                    BlockMode[] allBlockModes = CallActions.getBlockModes();

                    // The spinner index addresses CallActions.getBlockModes() directly, relying on
                    // the adapter having been built from the same array.
                    BlockMode selectedBlockMode = allBlockModes[blockModeSpinner.getSelectedItemPosition()];

                    BlockMode.setPrimary(selectedBlockMode);

                    // Any mode other than IGNORE is rejected in this state. The dialog's button
                    // calls syncBlockModeSelection, which puts IGNORE back in both the preference
                    // and the spinner.
                    if (AppContext.isDefaultDialerSupported() && !Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean() &&
                            !AppContext.isDefaultDialer() && selectedBlockMode != BlockMode.IGNORE) {

                        DialogUtils.showDisconnectUnavailableDialog(MoreSettingsFragment.this.activity,
                                new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {

                                        syncBlockModeSelection();
                                        dialog.cancel();
                                    }
                                });
                        break;
                    }

                    if (!isResumed()) {
                        break;
                    }
                    // The pickup-hangup warning is skipped when the app is the default dialer.
                    if (!AppContext.isDefaultDialer() && (BlockMode.getPrimary() ==
                            BlockMode.PICKUP_HANGUP)) {
                        // Show the warning message
                        DialogUtils.showPickupHangupWarning((MainActivity)MoreSettingsFragment.this.activity);
                    }
                    break;

                }

                case R.id.settings_BlockingPriority: {
                    // Spinner positions equal enum ordinals because onCreateView fills the adapter
                    // from values() in order.
                    Constants.BlockingPriority.setCurrent(
                            Constants.BlockingPriority.values()[blockingPrioritySpinner.
                                    getSelectedItemPosition()]);
                    break;
                }

                    case R.id.settings_PrivateCalls:
                        changedOptionId = Preferences.Option.BLOCKING_PRIVATE_CALLS;
                        prefValue = privateCallsToggle.isChecked();
                        break;

                    case R.id.settings_UnknownCalls:
                        changedOptionId = Preferences.Option.BLOCKING_UNKNOWN_CALLS;
                        prefValue = unknownCallsToggle.isChecked();
                        break;

                    case R.id.settings_FakeCallerId:
                        changedOptionId = Preferences.Option.BLOCKING_FAKE_CALLER_ID;
                        prefValue = fakeCallerIdToggle.isChecked();
                        break;

                    case R.id.settings_NonNumericSenderId:
                        changedOptionId = Preferences.Option.BLOCKING_NON_NUMERIC_SENDER_ID;
                        prefValue = nonNumericSenderToggle.isChecked();
                        break;

                    case R.id.settings_EmailedTextMessage:
                        changedOptionId = Preferences.Option.BLOCKING_EMAILED_TEXT_MESSAGE;
                        prefValue = emailedTextToggle.isChecked();
                        break;

                    case R.id.settings_TollFreeNumbers:
                        changedOptionId = Preferences.Option.BLOCKING_TOLL_FREE_NUMBERS;
                        prefValue = tollFreeToggle.isChecked();
                        break;

                    default:
                        return;
                }

                // Some settings are stored above and only need the service restart
                if (changedOptionId != null) {
                    // A null option means the case already stored its change itself or had nothing
                    // to store.
                    changedOptionId.set(prefValue);
                }

                // Reached by every case that breaks, including those that wrote nothing, so each
                // such interaction leads to one debounced restart.
                scheduleServiceRestart();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds each control, fills it from stored state and wires listeners. Near the end it
        // snapshots the sync and device state that onStop compares against.
        final View rootView = inflater.inflate(R.layout.more_settings_main, container, false);

        boolean isCallControlEnabled = false;

        // Read once here; it drives the initial visibility of the blocking sections, and the
        // master toggle's listener keeps them in step afterwards.
        isCallControlEnabled = Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean();

        blockingSettingsSection = (LinearLayout) rootView.findViewById(R.id.settings_blockingSettings);

        // The default-dialer controls are bound only when supported; otherwise defaultAppToggle
        // stays null.
        if (AppContext.isDefaultDialerSupported()) {

            final boolean isDefaultApp = AppContext.isDefaultDialer();

            defaultAppToggle = (CompoundButton)rootView.findViewById(R.id.settings_IsDefaultApp);
            defaultDialerSection = (LinearLayout)rootView.findViewById(R.id.settings_DefaultDialerSection);



            defaultAppToggle.setChecked(isDefaultApp);
            defaultAppToggle.setOnClickListener(this);
        }

        blockIncomingCallsToggle = (CompoundButton)rootView.findViewById(R.id.settings_BlockIncomingCalls);
        blockIncomingCallsToggle.setChecked(isCallControlEnabled);
        blockIncomingCallsToggle.setOnClickListener(this);

        legacyModeToggle = (CompoundButton)rootView.findViewById(R.id.settings_LegacyMode);
        // Shown inverted: the toggle is checked when legacy mode is off.
        legacyModeToggle.setChecked(!Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean());
        legacyModeToggle.setOnClickListener(this);

        reuseServiceIconToggle = (CompoundButton)rootView.findViewById(R.id.settings_ReuseServiceNotificationIcon);
        reuseServiceIconToggle.setChecked(!Preferences.Option.GENERAL_USE_ONLY_SERVICE_NOTIFICATION_ICON.getBoolean());
        reuseServiceIconToggle.setOnClickListener(this);

        showServiceNotificationToggle = (CompoundButton)rootView.findViewById(R.id.settings_show_service_notification);

        // On API 26 and later the status notification cannot be turned off here. The checked state
        // is tinted, the option is forced to true, and any uncheck is reverted at once; the click
        // still reaches onClick, which explains why.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            ColorStateList gray12 = new ColorStateList(
                    new int[][] {
                            new int[] { android.R.attr.state_checked }
                    },
                    new int[] {
                            ContextCompat.getColor(activity, R.color.black_60_percent_transparent)
                    }
            );

            showServiceNotificationToggle.setButtonTintList(gray12);
            Preferences.Option.GENERAL_SHOW_STATUS_NOTIFICATION_ICON.set(true);

            showServiceNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    if (!b) {
                        showServiceNotificationToggle.setChecked(true);
                    }
                }
            });
        }

        // Set after the forced write above, so on API 26 and later the toggle starts checked.
        showServiceNotificationToggle.setChecked(Preferences.Option.GENERAL_SHOW_STATUS_NOTIFICATION_ICON.getBoolean());
        showServiceNotificationToggle.setOnClickListener(this);

        (blockedNotificationToggle = (CompoundButton)rootView.findViewById(R.id.settings_show_blockedNotificationIcon)).
                setChecked(Preferences.Option.GENERAL_NOTIFY_BLOCKED.getBoolean());

        blockedNotificationToggle.setOnClickListener(this);

        (missedNotificationToggle = (CompoundButton)rootView.findViewById(R.id.settings_show_missedNotificationIcon)).
                setChecked(Preferences.Option.GENERAL_NOTIFY_MISSED.getBoolean());
        missedNotificationToggle.setOnClickListener(this);

        (pushNotificationToggle = (CompoundButton)rootView.findViewById(R.id.settings_receive_pushNotification)).
                setChecked(Preferences.Option.GENERAL_RECEIVE_PUSH_NOTIFICATIONS.getBoolean());
        pushNotificationToggle.setOnClickListener(this);

        (missedCallOverlayToggle = (CompoundButton)rootView.findViewById(R.id.settings_missed_call_overlay_Notification)).
                setChecked(Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.getBoolean());

        missedCallOverlayToggle.setOnClickListener(this);

        sixDigitBlockToggle = (CompoundButton)rootView.findViewById(R.id.six_digit_block_settingOverlay);
        sixDigitBlockToggle.setChecked(Preferences.SixDigitBlock.getInstance().enabled);
        sixDigitBlockToggle.setOnClickListener(this);

        rootView.findViewById(R.id.six_digit_block_setting_block).setOnClickListener(this);

        blockMessagesToggle = (CompoundButton)rootView.findViewById(R.id.settings_BlockMessages);

        if (blockMessagesToggle != null) {

            // Shown checked only when the app is the default SMS app and holds the SMS group
            // permission.
            blockMessagesToggle.setChecked(AppContext.isDefaultSmsApp()&&Permission.GROUP_SMS.isGranted());

            // The messages row appears only when SMS blocking is supported and call control is
            // enabled; the master toggle's listener updates it later.
            rootView.findViewById(R.id.settings_BlockMessagesSection).setVisibility(AppContext.isSmsBlockingSupported() && isCallControlEnabled?
                    View.VISIBLE:View.GONE);

            blockMessagesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // Turning on without permissions reverts the toggle and shows the rationale.
                    // Turning on while not the default SMS app starts the system request and
                    // leaves the toggle checked until onResume re-reads the real state.
                    if (isChecked) {

                        if (!hasSmsPermissions()) {

                            blockMessagesToggle.setChecked(false);

                            showSmsPermissionRationale();
                            return;
                        }

                        if (!AppContext.isDefaultSmsApp()) {

                            AppContext.requestDefaultSmsApp(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? activity:null);
                            return;
                        }
                    }

                    // Turning off while the default SMS app reverts to the stored previous app. If
                    // none is stored, the toggle is re-checked and the locked dialog explains why.
                    if (!isChecked && AppContext.isDefaultSmsApp()) {

                        if (TextUtils.isEmpty(Preferences.Option.INTERNAL_PREVIOUS_MESSAGING_APP.getString())) {

                            blockMessagesToggle.setChecked(true);
                            showMessagingAppLockedDialog();
                            return;
                        }

                        AppContext.revertDefaultSmsApp(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?activity:null);
                        return;
                    }
                }

            });
            // Its id has no case in onClick, so the click itself ends in the default branch; the
            // checked-change listener above does the work.
            blockMessagesToggle.setOnClickListener(this);
        }

        communityBlockSection = (RelativeLayout)rootView.findViewById(R.id.community_block);


        // Only shows or hides the dependent sections; the option itself is written by onClick and
        // again in onStop.
        blockIncomingCallsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                blockingSettingsSection.setVisibility(b?View.VISIBLE:View.GONE);

                if (blockMessagesToggle != null && AppContext.isSmsBlockingSupported()) {
                    rootView.findViewById(R.id.settings_BlockMessagesSection).setVisibility(b ? View.VISIBLE : View.GONE);
                }

                if (communityBlockSection != null) {
                    communityBlockSection.setVisibility(b?View.VISIBLE:View.GONE);
                }

                rootView.findViewById(R.id.default_blocking_mode).setVisibility(b?View.VISIBLE:View.GONE);
                rootView.findViewById(R.id.default_blocking_mode_line2).setVisibility(b?View.VISIBLE:View.GONE);
            }
        });

        communityBlacklistToggle = (CompoundButton)rootView.findViewById(R.id.settings_UseCommunityBlacklist);
        Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
        communityBlacklistToggle.setChecked(Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean());
        communityBlacklistToggle.setOnClickListener(this);
        // Initial visibility must mirror what the master toggle's listener would set, since the
        // listener only fires on later changes.
        communityBlockSection.setVisibility(isCallControlEnabled?View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.default_blocking_mode).setVisibility(isCallControlEnabled?View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.default_blocking_mode_line2).setVisibility(isCallControlEnabled?View.VISIBLE:View.GONE);
        blockingSettingsSection.setVisibility(isCallControlEnabled?View.VISIBLE:View.GONE);
        // The arrow and the types row appear only while the community blacklist is on; the
        // blacklist toggle's listener keeps them updated.
        rootView.findViewById(R.id.community_more_arrow).setVisibility((communityBlacklistToggle.isChecked())?View.VISIBLE:View.GONE);
        rootView.findViewById(R.id.types).setVisibility((communityBlacklistToggle.isChecked())?View.VISIBLE:View.GONE);

        blockModeSpinner = (Spinner)rootView.findViewById(R.id.settings_PreferabledCallBlockingMode);
        final BlockMode enabledBlockMode = BlockMode.getPrimary();
        BlockMode[] availableBlockModes = CallActions.getBlockModes();
        // selectedIndex stays -1 when the stored primary mode is not in the available list.
        int selectedIndex = -1;
        int i = 0;

        ArrayList<String> blockModes = new ArrayList<>();

        for (BlockMode entry : availableBlockModes) {

            if (entry == enabledBlockMode) {

                selectedIndex = i;
            }

            // The list order equals CallActions.getBlockModes(), which onClick, onStop and
            // syncBlockModeSelection rely on when they turn a position back into a mode.
            blockModes.add(getString(entry.getDescriptionRes()));
            ++i;
        }

        ArrayAdapter<String> blockModeAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, blockModes);

        blockModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockModeSpinner.setAdapter(blockModeAdapter);

        blockModeSpinner.setSelection(selectedIndex);

        // Here we have to delay setting the selection listener to avoid restarting the call control service
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Once attached, each selection calls onClick with the spinner, so its id picks
                // the primary-mode case.
                blockModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        onClick(blockModeSpinner);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

        }, 1l);


        blockModeSecondSpinner = (Spinner)rootView.findViewById(R.id.settings_PreferabledCallBlockingModeSecondLine);
        final BlockMode enabledSecondBlockMode = BlockMode.getSecondLine();

        EnumSet<BlockMode> availableBlockSecondModes = CallActions.getInstance().getSecondLineModes();

        // Stays -1 when the stored second-line mode is not in the set.
        int selectedBlockModeIndex = -1;
        ArrayList<String> blockSecondModes = new ArrayList<>();

        int k = 0;
        Iterator<BlockMode> avModesIterator = availableBlockSecondModes.iterator();

        while(avModesIterator.hasNext()) {

            BlockMode availableBlockMode = avModesIterator.next();

            if (availableBlockMode == enabledSecondBlockMode) {
                // The index is taken before k is incremented, so it matches the list position. For
                // a set {A, B, C} with B current, k is 1 at B, and B is added at list index 1.
                selectedBlockModeIndex = k;
            }

            ++k;
            blockSecondModes.add(getString(availableBlockMode.getDescriptionRes()));
        }

        ArrayAdapter<String> blockModeSecondAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, blockSecondModes);

        blockModeSecondAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockModeSecondSpinner.setAdapter(blockModeSecondAdapter);

        blockModeSecondSpinner.setSelection(selectedBlockModeIndex);

        // Here we have to postpone the disconnect selection listener to avoid restarting service
        // When it is not needed
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Routes later selections to onClick's second-line case.
                blockModeSecondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        onClick(blockModeSecondSpinner);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

        }, 1l);

        blockingPrioritySpinner = (Spinner) rootView.findViewById(R.id.settings_BlockingPriority);

        Constants.BlockingPriority[] blockingPriorities = Constants.BlockingPriority.values();

        ArrayList<String> priorities = new ArrayList<String>();

        for (Constants.BlockingPriority priority : blockingPriorities) {

            priorities.add(getString(priority.getTitleRes()));
        }

        ArrayAdapter<String> prioritySelectionAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, priorities);

        prioritySelectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockingPrioritySpinner.setAdapter(prioritySelectionAdapter);


        // Uses the ordinal as the position, which holds because the adapter lists values() in
        // order.
        blockingPrioritySpinner.setSelection(Constants.BlockingPriority.getCurrent().ordinal());

        // Here we have to delay setting the selection listener to avoid restarting the call control service
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Routes later selections to onClick's priority case.
                blockingPrioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        onClick(blockingPrioritySpinner);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

        }, 1l);

        rootView.findViewById(R.id.community_block).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The community types screen opens only while the blacklist toggle is checked.
                if(!communityBlacklistToggle.isChecked()) {
                    return;
                }

                ((MainActivity)activity).showFragment(this, CommunityTypesFragment.class, null);

            }
        });

        // Replaces the onClick listener set earlier, so blacklist clicks never reach onClick and
        // schedule no restart; the option is written in onStop.
        communityBlacklistToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // When the feature check fails, the toggle is forced off and the arrow and types
                // visibility is left as it was.
                if(!DialogUtils.checkFeature((MainActivity)activity, "COMMUNITY_BLACKLIST")) {

                    communityBlacklistToggle.setChecked(false);
                    return;
                }

                rootView.findViewById(R.id.community_more_arrow).setVisibility((communityBlacklistToggle.isChecked())?View.VISIBLE:View.GONE);
                rootView.findViewById(R.id.types).setVisibility((communityBlacklistToggle.isChecked())?View.VISIBLE:View.GONE);
            }
        });


        callerIdOverlayToggle = (CompoundButton)rootView.findViewById(R.id.settings_UseCallerIDOverlay);
        callerIdOverlayToggle.setChecked(Preferences.isCallerIdOverlayActive());
        callerIdOverlayToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A failed feature check unchecks the toggle but does not return. The permission
                // check and the call to onClick still run and record the unchecked state.
                if(!DialogUtils.checkFeature((MainActivity)activity, "ENHANCED_CALLER_ID")) {

                    callerIdOverlayToggle.setChecked(false);
                }

                // Without overlay permission, the permission dialog is shown and the toggle is
                // forced off before onClick stores it.
                if (!Permission.SYSTEM_ALERT_WINDOW.isGranted()) {

                    DialogUtils.showOverlayPermissionDialog(activity, true, false);

                    callerIdOverlayToggle.setChecked(false);
                }

                rootView.findViewById(R.id.enhanced_caller_id_more_arrow).setVisibility((callerIdOverlayToggle.isChecked())?View.VISIBLE:View.GONE);

                // Calls the fragment's onClick explicitly, because this listener replaced it; that
                // stores the option and schedules a restart.
                MoreSettingsFragment.this.onClick(callerIdOverlayToggle);
            }
        });


        privateCallsToggle = (CompoundButton)rootView.findViewById(R.id.settings_PrivateCalls);
        privateCallsToggle.setChecked(Preferences.Option.BLOCKING_PRIVATE_CALLS.getBoolean());
        privateCallsToggle.setOnClickListener(this);

        unknownCallsToggle = (CompoundButton)rootView.findViewById(R.id.settings_UnknownCalls);
        unknownCallsToggle.setChecked(Preferences.Option.BLOCKING_UNKNOWN_CALLS.getBoolean());
        unknownCallsToggle.setOnClickListener(this);

        fakeCallerIdToggle = (CompoundButton)rootView.findViewById(R.id.settings_FakeCallerId);
        fakeCallerIdToggle.setChecked(Preferences.Option.BLOCKING_FAKE_CALLER_ID.getBoolean());
        fakeCallerIdToggle.setOnClickListener(this);

        nonNumericSenderToggle = (CompoundButton)rootView.findViewById(R.id.settings_NonNumericSenderId);
        nonNumericSenderToggle.setChecked(Preferences.Option.BLOCKING_NON_NUMERIC_SENDER_ID.getBoolean());
        nonNumericSenderToggle.setOnClickListener(this);

        emailedTextToggle = (CompoundButton)rootView.findViewById(R.id.settings_EmailedTextMessage);
        emailedTextToggle.setChecked(Preferences.Option.BLOCKING_EMAILED_TEXT_MESSAGE.getBoolean());
        emailedTextToggle.setOnClickListener(this);

        tollFreeToggle = (CompoundButton)rootView.findViewById(R.id.settings_TollFreeNumbers);
        tollFreeToggle.setChecked(Preferences.Option.BLOCKING_TOLL_FREE_NUMBERS.getBoolean());
        tollFreeToggle.setOnClickListener(this);

        // Initially INVISIBLE rather than GONE, so the arrow keeps its space; the toggle listener
        // later uses GONE.
        rootView.findViewById(R.id.enhanced_caller_id_more_arrow).setVisibility((Preferences.isCallerIdOverlayActive())?View.VISIBLE:View.INVISIBLE);

        rootView.findViewById(R.id.enhanced_caller_id_block).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Caller ID settings open from this row only while the overlay toggle is checked;
                // the overlay settings row below opens the same screen without that check.
                if(!callerIdOverlayToggle.isChecked()) {
                    return;
                }

                Bundle bundle = new Bundle();
                ((MainActivity)activity).showFragment(MoreSettingsFragment.this, CallerIdSettingsFragment.class, bundle);
            }
        });

        rootView.findViewById(R.id.overlay_settings_block).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                ((MainActivity)activity).showFragment(MoreSettingsFragment.this, CallerIdSettingsFragment.class, bundle);
            }
        });

        languageSpinner = (Spinner)rootView.findViewById(R.id.settings_LanguageSelector);

        ArrayList<String> languagesList = new ArrayList<>();

        // Position 0 is the automatic language entry, which is why locale positions start at 1.
        languagesList.add(0, getString(R.string.language_auto));

        int position = 0;

        int selectedLangPos = 0;

        for (Locale loc : supportedLocales) {

            String locName = loc.getDisplayLanguage();

            // getDisplayLanguage uses the default locale, so names can come back lowercase. Under
            // a French default locale, de_DE gives "allemand", which this turns into "Allemand".
            locName = locName.substring(0, 1).toUpperCase() + locName.substring(1).toLowerCase();

            languagesList.add(++position, locName);

            // Compares the Locale.toString form, such as "es_MX", with the stored value. With no
            // match the selection stays at 0, the automatic entry.
            if (loc.toString().equals(LocaleHelper.getLocale(AppContext.getContext()))) {
                selectedLangPos = position;
            }
        }

        ArrayAdapter<String> langSelectionAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, languagesList);

        langSelectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpinner.setAdapter(langSelectionAdapter);

        languageSpinner.setSelection(selectedLangPos);

        // Snapshots read last, after every widget is bound; onStop compares the current values
        // against them.
        initialServerSyncState = Preferences.Option.getServerSyncState();

        initialDeviceState = Preferences.Option.getDeviceState();

        return rootView;
    }


    @Override
    public void onResume() {

        super.onResume();

        // Re-read because the system default-SMS dialog may have changed the answer while the
        // screen was away.
        if (blockMessagesToggle != null) {

            blockMessagesToggle.setChecked(AppContext.isDefaultSmsApp()&&Permission.GROUP_SMS.isGranted());
        }


        // Unchecks the master toggle when phone permission is missing. Its listener hides the
        // sections, and onStop stores the off state.
        if (!Permission.GROUP_PHONE.isGranted() && (blockIncomingCallsToggle.isChecked())) {

            blockIncomingCallsToggle.setChecked(false);
        }

        syncBlockModeSelection();

        if (defaultAppToggle != null) {
            // defaultAppToggle is non-null only if default-dialer support was seen in
            // onCreateView; visibility and checked state are refreshed on every resume.
            defaultDialerSection.setVisibility(AppContext.isDefaultDialerSupported()?View.VISIBLE:View.GONE);
            defaultAppToggle.setChecked(AppContext.isDefaultDialer());
        }

        // Picks up list changes made while another screen was shown.
        refreshSixDigitBlockState();
    }


    @Override
    public void onStop() {

        // Writes every control back, whether or not onClick already stored it, so the on-screen
        // state wins.
        Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(blockIncomingCallsToggle.isChecked());
        Preferences.Option.GENERAL_USE_LEGACY_MODE.set(!legacyModeToggle.isChecked());
        Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.set(communityBlacklistToggle.isChecked());
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(callerIdOverlayToggle.isChecked());
        Preferences.Option.GENERAL_USE_ONLY_SERVICE_NOTIFICATION_ICON.set(!reuseServiceIconToggle.isChecked());
        Preferences.Option.GENERAL_SHOW_STATUS_NOTIFICATION_ICON.set(showServiceNotificationToggle.isChecked());
        Preferences.Option.GENERAL_NOTIFY_BLOCKED.set(blockedNotificationToggle.isChecked());
        Preferences.Option.GENERAL_NOTIFY_MISSED.set(missedNotificationToggle.isChecked());
        Preferences.Option.GENERAL_RECEIVE_PUSH_NOTIFICATIONS.set(pushNotificationToggle.isChecked());
        Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.set(missedCallOverlayToggle.isChecked());

        // Block modes and priority are stored only while call control is on. Spinner positions
        // index the same arrays their adapters were built from.
        if (blockIncomingCallsToggle.isChecked()) {
            BlockMode newBlockMode =
                    CallActions.getBlockModes()[blockModeSpinner.getSelectedItemPosition()];
            BlockMode.setPrimary(newBlockMode);

            BlockMode[] allSecondBlockModes = (BlockMode[])CallActions.getInstance().getSecondLineModes().toArray(
                    new BlockMode[0]);
            BlockMode newSecondBlockMode =
                    allSecondBlockModes[blockModeSecondSpinner.getSelectedItemPosition()];
            BlockMode.setSecondLine(newSecondBlockMode);

            BlockingPriority.setCurrent(
                            BlockingPriority.values()[this.blockingPrioritySpinner.
                                    getSelectedItemPosition()]);
        }

        Preferences.Option.BLOCKING_PRIVATE_CALLS.set((privateCallsToggle.isChecked()));
        Preferences.Option.BLOCKING_UNKNOWN_CALLS.set((unknownCallsToggle.isChecked()));
        Preferences.Option.BLOCKING_FAKE_CALLER_ID.set((fakeCallerIdToggle.isChecked()));
        Preferences.Option.BLOCKING_NON_NUMERIC_SENDER_ID.set((nonNumericSenderToggle.isChecked()));
        Preferences.Option.BLOCKING_EMAILED_TEXT_MESSAGE.set((emailedTextToggle.isChecked()));
        Preferences.Option.BLOCKING_TOLL_FREE_NUMBERS.set((tollFreeToggle.isChecked()));

        // Persists the six-digit list; changes made through toggleSixDigitBlock are saved only
        // here.
        Preferences.SixDigitBlock.getInstance().save();

        // Drops any debounced restart; the stop-time check below decides whether a restart
        // happens.
        if (pendingRestartTask != null) {

            pendingRestartTask.cancel(true);
            pendingRestartTask = null;
        }

        // A null snapshot counts as a change, so the sync status is reset.
        if ((initialDeviceState == null) || !initialDeviceState.equals(Preferences.Option.getDeviceState())) {
            CCHDevice.resetSyncStatus();
        }

        if ((initialServerSyncState == null) || !initialServerSyncState.equals(Preferences.Option.getServerSyncState())) {

            // The restart and sync request run 10 ms later through handler, after the current stop
            // work.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    restartCallControlService();

                    ServerSync.requestSync();
                }

            }, 10l);
        }


        String prevLocale = LocaleHelper.getLocale(AppContext.getContext());
        int selectedLocalePos = languageSpinner.getSelectedItemPosition();
        // Position 0 maps to the empty string for automatic; position p maps to supportedLocales[p
        // - 1], so position 4 gives "pt_BR".
        String selectedLocale = (selectedLocalePos > 0)?
                supportedLocales[selectedLocalePos - 1].toString():"";

        if (!selectedLocale.equals(prevLocale)) {

            DialogUtils.applyLanguage(selectedLocale, getView());

            // Logs and notifies only when applyLanguage actually changed the stored locale.
            if (!LocaleHelper.getLocale(AppContext.getContext()).equals(prevLocale)) {

                Bundle language = new Bundle();
                // Only the language part is logged: "pt_BR" becomes "pt", and the empty automatic
                // value stays empty.
                language.putString("Language TO", selectedLocale.replaceAll("_.*", ""));
                language.putString("Language FROM", prevLocale.replaceAll("_.*", ""));

                Analytics.logEvent(this, Analytics.Event.LANGUAGE_CHANGE, language);
                ((CCAApplication)AppContext.getApplication()).onLocaleChanged();

            }
        }

        // Called last, so all the reads above still see the fragment's widgets.
        super.onStop();

    }


    @Override
    public void onDestroy() {

        // Discards a pending restart without running it; after shutdownNow the executor refuses
        // new tasks, so scheduleServiceRestart must not run after this.
        scheduler.shutdownNow();

        super.onDestroy();
    }
}
