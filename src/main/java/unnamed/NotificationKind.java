package unnamed;

import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.R;

/**
 * Rows of the notification settings, in screen order.
 */
public enum NotificationKind implements BlockType {
	STATUS_NOTIF(R.string.settings_status_notification, R.string.settings_status_notification_msg, Preferences.Option.GENERAL_SHOW_STATUS_NOTIFICATION_ICON),
	BLOCKED_NOTIF(R.string.settings_blocked_notification, R.string.settings_blocked_notification_msg, Preferences.Option.GENERAL_NOTIFY_BLOCKED),
	MISSED_CALL_NOTIF(R.string.settings_missed_notification, R.string.settings_missed_notification_msg, Preferences.Option.GENERAL_NOTIFY_MISSED),
	IMPORTANT_NOTIF(R.string.settings_important_notification, R.string.settings_important_notification_msg, Preferences.Option.GENERAL_RECEIVE_PUSH_NOTIFICATIONS);

	private final int titleResId;
	private final int subtitleResId;
	private final Preferences.Option preference;
	private boolean enabled;

	NotificationKind(int titleResId, int subtitleResId, Preferences.Option preference) {
		this.titleResId = titleResId;
		this.subtitleResId = subtitleResId;
		this.preference = preference;
	}

	@Override
	public int getTitleResId() {
		return titleResId;
	}

	@Override
	public int getSubtitleResId() {
		return subtitleResId;
	}

	@Override
	public Preferences.Option getPreference() {
		return preference;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
