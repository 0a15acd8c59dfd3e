package unnamed;

import com.zentatix.android.everycallcontrol.R;

/**
 * The rows of the side drawer of the main screen, in row order.
 */
public enum DrawerItem {
	MORE_CCH_PROMO(R.string.drawer_cch, android.R.drawable.ic_menu_call),
	MORE_HELP(R.string.more_help_title, android.R.drawable.ic_menu_help),
	MORE_TOS(R.string.drawer_tos, android.R.drawable.ic_menu_info_details),
	MORE_BACKUP(R.string.more_backup, android.R.drawable.ic_menu_save),
	MORE_SHARE(R.string.drawer_share, android.R.drawable.ic_menu_share),
	RATE_US(R.string.drawer_rate_us, android.R.drawable.btn_star_big_off),
	ABOUT(R.string.moreAbout, android.R.drawable.ic_menu_info_details),
	MORE_CREDITS(R.string.drawer_credits, android.R.drawable.ic_menu_search),
	MORE_PURCHASES(R.string.drawer_purchases, android.R.drawable.ic_menu_manage),
	MORE_REPORT_SPAM(R.string.drawer_report_spam, android.R.drawable.ic_menu_report_image),
	SMS_MMS(R.string.drawer_messages, android.R.drawable.sym_action_chat),
	MORE_LOGOUT(R.string.drawer_logout, android.R.drawable.ic_lock_power_off),
	MORE_DND(R.string.drawer_dnd, android.R.drawable.ic_lock_silent_mode);

	public final int labelRes;
	public final int iconRes;

	DrawerItem(int labelRes, int iconRes) {
		this.labelRes = labelRes;
		this.iconRes = iconRes;
	}
}
