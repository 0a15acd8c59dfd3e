package unnamed;

import com.seltavio.cca.core.configuration.Preferences;

/**
 * Kind of a row on a settings list (a SettingItem). The enums that implement it give, for each row,
 * its texts and the setting its switch writes, and keep whether the row's feature is shown on.
 */
public interface BlockType {

	int getTitleResId();

	/**
	 * Text under the title; 0 for none.
	 */
	int getSubtitleResId();

	/**
	 * The setting the row's switch writes, or null where the screen decides itself what a toggle does.
	 */
	Preferences.Option getPreference();

	/**
	 * Whether the row's feature was last shown on (the view models set it with the row, the screens
	 * when a change is confirmed).
	 */
	boolean isEnabled();

	void setEnabled(boolean enabled);
}
