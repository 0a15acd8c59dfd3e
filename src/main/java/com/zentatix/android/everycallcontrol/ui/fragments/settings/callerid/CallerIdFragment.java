/*
 * Shows the caller ID settings list plus two navigation rows, one for the draw-over-apps
 * permission status and one for the call screen theme. Each switch toggle comes back through
 * setupAdapter into handleSettingToggle, which branches on the row's type to change preferences,
 * open role, purchase or warning dialogs, or send the user to the system overlay permission
 * screen. Request codes 5376, 5464 and 5465 tie those permission trips to onActivityResult, where
 * the static pending flags decide whether the overlay or missed-call row is switched on. While
 * resumed, the fragment listens for sync events that refresh row 1.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings.callerid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.base.BaseSettingFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.settings.theme.ThemeFragment;

import java.util.EnumSet;
import java.util.List;

import unnamed.AppContext;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Constants;
import unnamed.CallerIdSettingType;
import unnamed.CallerIdViewModel;
import unnamed.CustomCallScreenDialog;
import unnamed.DialogUtils;
import unnamed.BlockType;
import unnamed.PurchaseDialog;
import unnamed.SettingItem;
import unnamed.ThemeColor;
import com.seltavio.cca.core.observer.NotificationManager;

public class CallerIdFragment extends BaseSettingFragment<CallerIdViewModel> implements NotificationManager.EventListener {
    /**
     * Adapter indexes of the overlay and missed-call rows; onActivityResult reads items 2 and 3
     * directly, so these values and the list order must stay in step.
     */
    public final int overlayPosition = 2;
    public final int missedCallPosition = 3;
    /**
     * Static, so every instance shares them. A flag is set when the permission screen is launched
     * for the overlay or missed-call row, and cleared only when onActivityResult sees the
     * permission granted.
     */
    public static boolean pendingOverlayResult;
    public static boolean pendingMissedCallResult;
    public final DialogFragment purchaseDialog;
    public TextView overlayStatusText;
    public Dialog currentDialog;

    public CallerIdFragment() {
        purchaseDialog = new PurchaseDialog();
    }

    private void onItemToggled(List settings, Object isChecked, Object position) {
        handleSettingToggle((Integer) position, (Boolean) isChecked, settings);
    }

    /**
     * Runs on every emission of settingItems; each callback captures that emission's list, which
     * handleSettingToggle then indexes by position.
     */
    private void setupAdapter(List settings) {
        adapter.setItems(settings, (isChecked, position) -> onItemToggled(settings, isChecked, position));
    }

    /**
     * Writes the primary mode back, forcing IGNORE when disconnect is unavailable and either this
     * app is not the default dialer with a mode other than IGNORE, or it is the default dialer
     * with PICKUP_HANGUP and no custom call screen. Example: not default dialer, mode VOICE_MAIL,
     * disconnect unavailable gives IGNORE; otherwise the mode is written back unchanged.
     */
    private void syncCallScreenMode() {
        Constants.BlockMode result = Constants.BlockMode.getPrimary();
        if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean()
                && ((!AppContext.isDefaultDialer() && Constants.BlockMode.getPrimary() != Constants.BlockMode.IGNORE)
                || (AppContext.isDefaultDialer() && Constants.BlockMode.getPrimary() == Constants.BlockMode.PICKUP_HANGUP && !Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean()))) {
            result = Constants.BlockMode.IGNORE;
        }

        Constants.BlockMode.setPrimary(result);
    }

    /**
     * Called after a delay from handleSettingToggle for signed-out users. It toggles the row at
     * index 0, then turns the caller ID overlay off, because the overlay toggle refuses to run
     * alongside the custom call screen. With position 0, position + 2 = 2 matches overlayPosition.
     */
    public final void finishCustomCallScreenEnable(List items, int position) {
        toggleCustomCallScreen((SettingItem) items.get(0));

        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(false);
        setItemChecked(Preferences.isCallerIdOverlayActive(), position + 2, items);
    }

    public final void refreshItemAt(int position, SettingItem item) {
        adapter.notifyItemChanged(position, item);
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.caller_id_fragment);
        setViewModelClass(CallerIdViewModel.class);
    }

    public final void refreshOverlayItem(SettingItem item) {
        adapter.notifyItemChanged(overlayPosition, item);
    }

    public final void refreshMissedCallItem(SettingItem item) {
        adapter.notifyItemChanged(missedCallPosition, item);
    }

    /**
     * Passes must = true so the system screen opens even when the permission is already granted;
     * 5465 sets no pending flag, so on return only the status text is refreshed.
     */
    public final void onOverlayPermissionClick(View view) {
        launchOverlayPermissionIntent(true, 5465);
    }

    public final void onThemeClick(View view) {
        ((MainActivity) getActivity()).showFragment(this, ThemeFragment.class, null);
    }

    @Override
    public void onViewModelReady() {
        // Observe the view model's live data
        getViewModel().settingItems.observe(this, this::setupAdapter);
    }

    public final void onBackClicked(View view) {
        activity.onBackPressed();
    }

    /**
     * Opens the permission screen only when drawing over apps is not yet allowed; if it is
     * allowed, nothing launches and no pending flag is set.
     */
    public final void requestOverlayPermission(int requestCode) {
        launchOverlayPermissionIntent(false, requestCode);
    }

    public final void launchOverlayPermissionIntent(boolean must, int requestCode) {
        if (!Settings.canDrawOverlays(getActivity()) || must) {
            Context context = getContext();
            if (context != null) {
                final PackageManager pm = context.getPackageManager();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                // Launches only if some activity can handle the intent; if none can, the pending
                // flags stay as they were.
                if (intent.resolveActivity(pm) != null) {
                    startActivityForResult(intent, requestCode);
                    if (requestCode == 5376) {
                        pendingOverlayResult = true;
                    } else if (requestCode == 5464) {
                        pendingMissedCallResult = true;
                    }
                }
            }
        }
    }

    public final void setupAdvancedItems(View view) {
        view.findViewById(R.id.advanced_items).setVisibility(View.VISIBLE);
        view.findViewById(R.id.advanced_header).setVisibility(View.VISIBLE);

        View overlayItem = bindSettingRow(view, R.id.displayOverApps,
                getResources().getString(R.string.display_over_the_apps),
                getResources().getString(getOverlayStatusResId()), false);
        overlayItem.setOnClickListener(v -> onOverlayPermissionClick(v));
        overlayStatusText = overlayItem.findViewById(R.id.txtMsg);

        // An empty stored theme is replaced with BLUE and saved; any other stored value must be a
        // ThemeColor name, or valueOf throws IllegalArgumentException.
        Preferences.Option themeKey = Preferences.Option.GENERAL_CALLSCREEN_THEME;
        String selectedTheme = themeKey.getString();
        if (selectedTheme.isEmpty()) {
            selectedTheme = ThemeColor.BLUE.name();
            themeKey.set(selectedTheme);
        }
        bindSettingRow(view, R.id.themeApp, getResources().getString(R.string.custom_call_screen_theme),
                getResources().getString(ThemeColor.valueOf(selectedTheme).getTitleResId()), true)
                .setOnClickListener(v -> onThemeClick(v));
    }

    /**
     * Turns a shared row layout into a navigation row by hiding the icon and switch, showing the
     * right arrow and optionally hiding the divider. It returns the row so callers can attach a
     * click listener.
     */
    public final View bindSettingRow(View container, int rowId, String title, String summary,
                                     boolean hideDivider) {
        View row = container.findViewById(rowId);
        if (hideDivider) {
            row.findViewById(R.id.imgDivider).setVisibility(View.GONE);
        }
        row.findViewById(R.id.imgIco).setVisibility(View.GONE);
        row.findViewById(R.id.imgRight).setVisibility(View.VISIBLE);
        row.findViewById(R.id.switch1).setVisibility(View.GONE);

        TextView titleView = row.findViewById(R.id.txtTitle);
        TextView summaryView = row.findViewById(R.id.txtMsg);
        titleView.setText(title);
        summaryView.setText(summary);
        return row;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(this.getCallerIdTitle(), this::onBackClicked);
    }

    @Override
    public void onEvent(NotificationManager.Event type, Class<?> sender, Object info) {
        // Only the sync event is handled, although RESTORE_PURCHASE_COMPLETE is also registered in
        // onResume. Row 1 ends checked only if premium is purchased and enhanced caller ID is on,
        // and its refresh is posted to the main looper.
        if (type == NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE) {
            boolean checked = Preferences.isPremiumPurchased()
                    && Preferences.Option.GENERAL_USE_ENHANCED_CALLERID.getBoolean();
            // Skips the update when the list has not been filled yet.
            if (adapter != null && adapter.getItemCount() != 0) {
                SettingItem item = this.adapter.getItem(1);
                item.setChecked(checked);
                item.getType().setEnabled(checked);
                new Handler(Looper.getMainLooper()).post(() -> refreshItemAt(1, item));
            }
        }
    }

    /**
     * Not the default dialer: shows the enable dialog, whose button asks for the dialer role, and
     * flags MainActivity as prompted without changing the setting. Custom screen on with
     * PICKUP_HANGUP and no disconnect support: asks first through a dialog. Otherwise: flips the
     * setting at once.
     */
    public final void toggleCustomCallScreen(SettingItem item) {
        if (!AppContext.isDefaultDialer()) {
            currentDialog = new CustomCallScreenDialog(activity, CustomCallScreenDialog.DialogType.CCS_ENABLE,
                    dialog -> refreshAfterEnable(dialog), clickListener -> onRequestPermissionClick(clickListener));
            currentDialog.show();

            ((MainActivity) activity).customCallScreenPrompted = true;
            return;
        }

        Preferences.Option customTheme = Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI;
        if (customTheme.getBoolean() && Constants.BlockMode.getPrimary() == Constants.BlockMode.PICKUP_HANGUP) {
            if (!Preferences.Option.INTERNAL_IS_DISCONNECT_AVAILABLE.getBoolean()) {
                currentDialog = new CustomCallScreenDialog(activity, CustomCallScreenDialog.DialogType.CCS_DISABLE_DISCONNECT_OLD,
                        dialog1 -> onCustomUiConfirmed(item, dialog1), deny -> onCustomUiCancel(item, deny));
                currentDialog.show();
                return;
            }
        }

        // Writes the inverse of the current setting, then reads it back so the row shows the
        // stored value.
        DialogUtils.setCustomCallScreenEnabled(!customTheme.getBoolean());
        item.getType().setEnabled(customTheme.getBoolean());
        item.setChecked(customTheme.getBoolean());
        this.syncCallScreenMode();
        adapter.notifyDataSetChanged();
    }

    public String getCallerIdTitle() {
        return getResources().getString(R.string.caller_id);
    }

    public final int getOverlayStatusResId() {
        if (!Settings.canDrawOverlays(getActivity())) {
            return R.string.not_alowed;
        }
        return R.string.alowed;
    }

    public final void refreshAfterEnable(DialogInterface dialog) {
        adapter.notifyDataSetChanged();
    }

    public final void onRequestPermissionClick(View clickListener) {
        if (!AppContext.isDefaultDialer()) {
            AppContext.requestDefaultDialer();
        }
    }

    public final void refreshAfterDisable(DialogInterface dialog) {
        adapter.notifyDataSetChanged();
    }

    public final void onRoleRequestClick(View view) {
        if (!AppContext.isDefaultDialer()) {
            AppContext.requestSpamRole(activity);
        }
    }

    public final void onSpamRoleClick(View v) {
        AppContext.requestSpamRole(activity);
        adapter.notifyDataSetChanged();
    }

    public final void onSpamRoleDialogCancel(DialogInterface dialog) {
        adapter.notifyDataSetChanged();
    }

    public final void onDisableSpamClick(View v) {
        AppContext.requestSpamRole(activity);
        adapter.notifyDataSetChanged();
    }

    public final void refreshAfterDialog(DialogInterface dialog) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Only copies the current setting into the row; it does not change it.
     */
    public final void onCustomUiConfirmed(SettingItem item, DialogInterface dialog) {
        item.getType().setEnabled(Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean());
        item.setChecked(Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean());
        adapter.notifyDataSetChanged();
    }

    /**
     * Button callback of the disable dialog; it flips the custom call screen setting, then sets
     * VOICE_MAIL before syncing. If the app is still the default dialer, syncCallScreenMode keeps
     * VOICE_MAIL, since only PICKUP_HANGUP would be forced to IGNORE.
     */
    public final void onCustomUiCancel(SettingItem item, View clickListener) {
        DialogUtils.setCustomCallScreenEnabled(!Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean());
        item.getType().setEnabled(Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean());
        item.setChecked(Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean());
        Constants.BlockMode.setPrimary(Constants.BlockMode.VOICE_MAIL);
        syncCallScreenMode();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, or a result arriving after the view is gone, are ignored. A row is
        // switched on only when its pending flag is set, the code matches and the permission is
        // now granted; the missed-call row also needs API level above 28, the only case where its
        // request is sent.
        if ((requestCode == 5376 || requestCode == 5464 || requestCode == 5465) && getView() != null) {
            if (pendingOverlayResult && Settings.canDrawOverlays(getActivity()) && requestCode == 5376) {
                pendingOverlayResult = false;
                Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(true);
                // Index 2 is overlayPosition; the refresh is posted to run after this callback
                // returns.
                SettingItem item = adapter.getItem(2);
                item.setChecked(true);
                item.getType().setEnabled(true);
                new Handler().post(() -> refreshOverlayItem(item));
            } else if (pendingMissedCallResult && Build.VERSION.SDK_INT > 28 && Settings.canDrawOverlays(getActivity()) && requestCode == 5464) {
                pendingMissedCallResult = false;
                Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.set(true);
                SettingItem item = adapter.getItem(3);
                item.setChecked(true);
                item.getType().setEnabled(true);
                new Handler().post(() -> refreshMissedCallItem(item));
            }

            // Refreshed for all three codes, so returning with 5465 updates the status row even
            // though no switch changes.
            if (overlayStatusText != null) {
                overlayStatusText.setText(getResources().getString(getOverlayStatusResId()));
            }
        }
    }

    @Override
    public void onDestroy() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume, so events are handled only between resume and pause.
        NotificationManager.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        EnumSet<NotificationManager.Event> typeSet = EnumSet.of(NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE,
                NotificationManager.Event.RESTORE_PURCHASE_COMPLETE);
        NotificationManager.register(this, typeSet);

        if (AppContext.isSignedIn()) {
            getViewModel().refresh();
        }
        // Without the default dialer role, the custom call screen setting is switched off on every
        // resume.
        if (!AppContext.isDefaultDialer()) {
            DialogUtils.setCustomCallScreenEnabled(false);
        }
        // The permission may have changed in system settings while the fragment was paused.
        if (overlayStatusText != null) {
            overlayStatusText.setText(getResources().getString(getOverlayStatusResId()));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdvancedItems(view);
    }

    /**
     * Branches on the toggled row's type; a type not listed does nothing.
     */
    public final void handleSettingToggle(int selectedOption, boolean isChecked, List<SettingItem> settings) {
        BlockType type = settings.get(selectedOption).getType();
        Handler latest;
        // Signed-in users get a dialog instead of an immediate change. As default dialer, a
        // resolved mode other than IGNORE leads to a spam-role dialog, unless the mode is
        // VOICE_MAIL with the spam role held, which gets the plain disable dialog. Without the
        // dialer role, the enable dialog requests it. Signed-out users get the change applied
        // after 200 ms.
        if (type == CallerIdSettingType.CUSTOM_CALL_SCREEN) {
            if (AppContext.isSignedIn()) {
                Dialog dialog;
                if (AppContext.isDefaultDialer()) {
                    Constants.BlockMode blockAction = Constants.BlockMode.getPrimary().resolve();
                    if (blockAction != Constants.BlockMode.IGNORE
                            && (blockAction != Constants.BlockMode.VOICE_MAIL || !AppContext.isSpamDefault())) {
                        CustomCallScreenDialog.DialogType dialogType;
                        if (AppContext.isSpamDefault()) {
                            dialogType = CustomCallScreenDialog.DialogType.CCS_DISABLE_SPAM_ROLE_ACTIVE;
                        } else {
                            dialogType = CustomCallScreenDialog.DialogType.CCS_DISABLE_SPAM_ROLE_INACTIVE;
                        }
                        dialog = new CustomCallScreenDialog(activity, dialogType,
                                dialog1 -> onSpamRoleDialogCancel(dialog1), confirmBtn -> onSpamRoleClick(confirmBtn));
                    } else {
                        dialog = new CustomCallScreenDialog(activity, CustomCallScreenDialog.DialogType.CCS_DISABLE,
                                dialog1 -> refreshAfterDisable(dialog1),
                                clickView -> onDisableSpamClick(clickView));
                    }
                } else {
                    dialog = new CustomCallScreenDialog(activity, CustomCallScreenDialog.DialogType.CCS_ENABLE,
                            dialog1 -> refreshAfterDialog(dialog1),
                            disableBtn -> onRoleRequestClick(disableBtn));
                }
                currentDialog = dialog;
                currentDialog.show();
            } else {
                latest = new Handler();
                latest.postDelayed(() -> finishCustomCallScreenEnable(settings, selectedOption), 200L);
            }
        } else if (type == CallerIdSettingType.ENHANCED_CALLER_ID) {
            // The purchase dialog appears only when switching on while on trial or without premium
            // service and enhanced caller ID is not enabled. Otherwise the preference becomes
            // premium purchased AND isChecked, so without a purchase the row is set unchecked.
            if ((Preferences.Option.IS_TRIAL_ENABLED.getBoolean() || !Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean())
                    && !Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean()
                    && isChecked) {
                this.purchaseDialog.show(this.getParentFragmentManager(), "purchase_dlg");
            } else {
                Preferences.Option eType = Preferences.Option.GENERAL_USE_ENHANCED_CALLERID;
                eType.set(Preferences.isPremiumPurchased() && isChecked);
                setItemChecked(eType.getBoolean(), selectedOption, settings);
            }
        } else if (type == CallerIdSettingType.CALLER_ID_OVERLAY) {
            if (isChecked) {
                // The overlay cannot be turned on while the custom call screen is in use, so the
                // row is reset and a warning shown.
                if (Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI.getBoolean()) {
                    setItemChecked(false, selectedOption, settings);
                    DialogUtils.createBuilder(activity).setMessage(R.string.settings_caller_id_ui_warn)
                            .setPositiveButton(R.string.ok_btn, null).show();
                    return;
                }
                // The permission screen may open, but the preference is set right away from the
                // view model; onActivityResult turns it on later if the permission is granted.
                requestOverlayPermission(5376);
                Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(this.getViewModel().isOverlayEnabled());
            } else {
                Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(false);
            }

            setItemChecked(Preferences.isCallerIdOverlayActive(), selectedOption, settings);
        } else if (type == CallerIdSettingType.MISSED_CALL_OVERLAY) {
            // Proceeds when premium service is enabled or the user is switching on; the permission
            // request is sent only above API 28.
            if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() || isChecked) {
                if (isChecked) {
                    if (Build.VERSION.SDK_INT > 28) {
                        requestOverlayPermission(5464);
                    }

                    Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.set(this.getViewModel().isMissedCallEnabled());
                } else {
                    Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.set(false);
                }

                setItemChecked(Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.getBoolean(), selectedOption, settings);
            } else {
                this.purchaseDialog.show(this.getParentFragmentManager(), "purchase_dlg");
                setItemChecked(Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.getBoolean(), selectedOption, settings);
            }
        }
    }
}
