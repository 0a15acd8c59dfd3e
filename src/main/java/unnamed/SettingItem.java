package unnamed;

import com.seltavio.cca.core.configuration.Preferences;

/**
 * One row of a settings list: a switch row, or a row that opens a screen or a dialog when tapped.
 */
public class SettingItem {

	private final BlockType type;
	private final String title;
	private String subtitle;
	private boolean checked;
	private final boolean switchShown;

	/**
	 * A switch row.
	 */
	public SettingItem(BlockType type, String title, String subtitle, boolean checked) {
		this(type, title, subtitle, checked, true);
	}

	/**
	 * A row that is tapped; type may be null.
	 */
	public SettingItem(BlockType type, String title, String subtitle) {
		this(type, title, subtitle, false, false);
	}

	private SettingItem(BlockType type, String title, String subtitle, boolean checked, boolean switchShown) {
		this.type = type;
		this.title = title;
		this.subtitle = subtitle;
		this.checked = checked;
		this.switchShown = switchShown;
	}

	public BlockType getType() {
		return type;
	}

	/**
	 * The setting the row's switch writes, or null for a row without one.
	 */
	public Preferences.Option getPreference() {
		return type == null ? null : type.getPreference();
	}

	public boolean hasSwitch() {
		return switchShown;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
