package unnamed;

import com.zentatix.android.everycallcontrol.R;

/**
 * Theme of the custom call screen. GENERAL_CALLSCREEN_THEME stores the constant's name.
 */
public enum ThemeColor {
	DARK(R.string.call_screen_theme_dark, R.style.CallScreenThemeDark),
	BLUE(R.string.call_screen_theme_blue, R.style.CallScreenThemeBlue),
	LIGHT(R.string.call_screen_theme_light, R.style.CallScreenThemeLight);

	private final int titleResId;
	private final int themeResId;

	ThemeColor(int titleResId, int themeResId) {
		this.titleResId = titleResId;
		this.themeResId = themeResId;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getThemeResId() {
		return themeResId;
	}
}
