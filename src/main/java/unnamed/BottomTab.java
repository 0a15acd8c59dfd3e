package unnamed;

import com.zentatix.android.everycallcontrol.R;

/**
 * The tabs of the bottom bar, in the order of the bar's tab row. The legacy slot sits under the
 * FAB and shows nothing; name and ico are -1 there.
 */
public enum BottomTab {
	RECENTS_ITEM(R.string.bottom_tab_recents, android.R.drawable.ic_menu_recent_history),
	ACTIVITY_ITEM(R.string.bottom_tab_activity, android.R.drawable.ic_menu_agenda),
	LEGACY_ITEM(-1, -1),
	CALL_FILTER_ITEM(R.string.bottom_tab_call_filter, android.R.drawable.ic_menu_close_clear_cancel),
	SETTINGS_ITEM(R.string.bottom_tab_settings, android.R.drawable.ic_menu_preferences);

	/** The selected tab; one at a time (see BottomNavigationAppBar.selectTab). */
	public boolean active;
	public final int name;
	public final int ico;

	BottomTab(int name, int ico) {
		this.name = name;
		this.ico = ico;
	}
}
