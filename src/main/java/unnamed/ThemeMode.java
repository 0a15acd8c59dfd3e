package unnamed;

import com.zentatix.android.everycallcontrol.R;

/**
 * App theme chosen on the appearance screen. value is what INTERNAL_APPEARANCE_THEME_MODE stores:
 * 0 bright, 1 dark, -1 the system default.
 */
public enum ThemeMode {
	BRIGHT(R.id.rbThemeBright, 0),
	DARK(R.id.rbThemeDark, 1),
	DEFAULT(R.id.rbThemeDefault, -1);

	private final int buttonId;
	private final int value;

	ThemeMode(int buttonId, int value) {
		this.buttonId = buttonId;
		this.value = value;
	}

	public int getButtonId() {
		return buttonId;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The mode whose radio button has the given id, or null for none.
	 */
	public static ThemeMode fromButtonId(int buttonId) {
		for (ThemeMode mode : values())
			if (mode.buttonId == buttonId)
				return mode;
		return null;
	}
}
