package unnamed;

import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.R;

/**
 * Rows of the caller ID settings, in screen order (CallerIdFragment reads rows 0 to 3 by position).
 */
public enum CallerIdSettingType implements BlockType {
	CUSTOM_CALL_SCREEN(R.string.settings_custom_call_screen, R.string.settings_custom_call_screen_msg, Preferences.Option.GENERAL_USE_CUSTOM_CALLSCREEN_UI),
	ENHANCED_CALLER_ID(R.string.settings_enhanced_caller_id, R.string.settings_enhanced_caller_id_msg, Preferences.Option.GENERAL_USE_ENHANCED_CALLERID),
	CALLER_ID_OVERLAY(R.string.settings_caller_id_overlay, R.string.settings_caller_id_overlay_msg, Preferences.Option.GENERAL_USE_CALLERID_OVERLAY),
	MISSED_CALL_OVERLAY(R.string.settings_missed_call_overlay, R.string.settings_missed_call_overlay_msg, Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS);

	private final int titleResId;
	private final int subtitleResId;
	private final Preferences.Option preference;
	private boolean enabled;

	CallerIdSettingType(int titleResId, int subtitleResId, Preferences.Option preference) {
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
