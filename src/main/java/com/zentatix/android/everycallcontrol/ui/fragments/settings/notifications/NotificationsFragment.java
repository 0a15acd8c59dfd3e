/*
 * Shows a list of notification switches and saves each toggle to a preference option. Each list
 * the view model emits reaches observeNotifications, which gives it to the inherited adapter with
 * a click callback. The callback sends the toggled row to applyNotificationChange, which picks a
 * preference by the row's type, writes it, and re-checks the row from the value read back. Turning
 * off the status icon or the important-notification setting also shows an informational dialog
 * with a single OK button.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings.notifications;

import android.os.Handler;
import android.view.View;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseSettingFragment;

import java.util.List;

import unnamed.BlockType;
import unnamed.DialogUtils;
import unnamed.NotificationKind;
import unnamed.NotificationsViewModel;
import unnamed.SettingItem;
import com.seltavio.cca.core.configuration.Preferences;

public class NotificationsFragment extends BaseSettingFragment<NotificationsViewModel> {

    /**
     * The adapter callback passes the item and index as plain objects. The item carries the row's
     * new checked state and the index its position in the list, so both are cast before use.
     */
    private void observeNotifications(List<SettingItem> notifications) {
        adapter.setItems(notifications, (item, index) -> {
            boolean enabled = (boolean) item;
            int pos = (int) index;
            applyNotificationChange(pos, enabled, notifications);
        });
    }

    /**
     * The type is compared by reference against four NotificationKind constants in separate ifs. A
     * row whose type matches none of them changes nothing.
     */
    private void applyNotificationChange(int pos, boolean enabled, List<SettingItem> notifications) {
        BlockType type = notifications.get(pos).getType();

        if (type == NotificationKind.STATUS_NOTIF) {
            // The status change is posted to a Handler made on the current thread. This means the
            // dialog and the preference write run on a later pass of that thread's looper, not
            // inside the adapter callback.
            new Handler().post(() -> updateStatusNotification(enabled, pos, notifications));
        }

        if (type == NotificationKind.BLOCKED_NOTIF) {
            final Preferences.Option key = Preferences.Option.GENERAL_NOTIFY_BLOCKED;
            key.set(enabled);
            // The row is re-checked from getBoolean after set, so the check box shows what was
            // stored rather than the raw click value.
            setItemChecked(key.getBoolean(), pos, notifications);
        }

        if (type == NotificationKind.MISSED_CALL_NOTIF) {
            final Preferences.Option key = Preferences.Option.GENERAL_NOTIFY_MISSED;
            key.set(enabled);
            setItemChecked(key.getBoolean(), pos, notifications);
        }

        if (type == NotificationKind.IMPORTANT_NOTIF) {
            final Preferences.Option key = Preferences.Option.GENERAL_RECEIVE_PUSH_NOTIFICATIONS;
            key.set(enabled);
            setItemChecked(key.getBoolean(), pos, notifications);
            // The dialog appears only when the setting is disabled, and only after the preference
            // has been written. Its OK button has no listener and just closes it.
            if (!enabled)
                DialogUtils
                        .createBuilder(activity)
                        .setTitle(R.string.dlg_notification_disable_title)
                        .setMessage(R.string.dlg_push_notification_disable_message)
                        .setNegativeButton(R.string.ok_btn, null)
                        .show();
        }

    }

    /**
     * When disabling, the explanatory dialog is shown first, but the status icon preference is
     * written whatever the value. The row is then synced from the stored value.
     */
    public final void updateStatusNotification(boolean enabled, int pos, List<SettingItem> notifications) {
        if (!enabled) {
            DialogUtils
                    .createBuilder(activity)
                    .setTitle(R.string.dlg_notification_disable_title)
                    .setMessage(R.string.dlg_notification_disable_message)
                    .setNegativeButton(R.string.ok_btn, null)
                    .show();
        }

        Preferences.Option statusBarSetting = Preferences.Option.GENERAL_SHOW_STATUS_NOTIFICATION_ICON;
        statusBarSetting.set(enabled);

        setItemChecked(statusBarSetting.getBoolean(), pos, notifications);
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.notifications_fragment);
        setViewModelClass(NotificationsViewModel.class);
    }

    @Override
    public void onViewModelReady() {
        // Each list the view model emits replaces the adapter's items through
        // observeNotifications, with this fragment as the lifecycle owner.
        getViewModel().data.observe(this, this::observeNotifications);
    }

    public String getTitle() {
        return getResources().getString(R.string.notifications);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar()
                .showTitleWithBack(getTitle(), this::onBackClicked);
    }

    private void onBackClicked(View v) {
        activity.onBackPressed();
    }
}
