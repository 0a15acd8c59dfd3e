package com.seltavio.cca.ui.help.overlay.dialer;

import android.view.View;
import android.view.ViewGroup;

import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.help.overlay.HelpOverlayBuilder;
import com.zentatix.android.everycallcontrol.R;

import unnamed.BaseFragment;

/**
 * The help of the dialer: one page for the number field and keys, one for the nav bar buttons.
 */
public class HelpOverlayDialer extends HelpOverlayBuilder {

	public static HelpOverlayDialer getInstance() {
		return (HelpOverlayDialer) obtain(HelpOverlayDialer.class);
	}

	/**
	 * Hints on the dialer's own views, inside the scroll container.
	 */
	public void addContentHints(BaseFragment dialer, HelpOverlayView overlay, ViewGroup root) {
		View content = dialer.getView();
		if (content == null) {
			return;
		}
		overlay.addHint(content.findViewById(R.id.phonenumber), dialer.getString(R.string.help_dialer_number),
				root, HelpOverlayView.Direction.SOUTH, 0, 16);
		overlay.addHint(content.findViewById(R.id.btn_1), dialer.getString(R.string.help_dialer_voicemail),
				root, HelpOverlayView.Direction.EAST, 16, 0);
		overlay.addHint(content.findViewById(R.id.call_btn_layout), dialer.getString(R.string.help_dialer_call),
				root, HelpOverlayView.Direction.NORTH, 0, 16);
		overlay.loadPage("dialer.html");
	}

	/**
	 * Hints on the nav bar buttons, measured in the activity's root view.
	 */
	public void addRootHints(BaseFragment dialer, HelpOverlayView overlay, ViewGroup root) {
		CCANavBar bar = dialer.getNavBar();
		overlay.addHint(bar.getButton(CCANavBar.NavBarBtn.BTN_LOOKUP), dialer.getString(R.string.help_lookup),
				root, HelpOverlayView.Direction.SOUTH_WEST, 0, 8);
		overlay.addHint(bar.getButton(CCANavBar.NavBarBtn.BTN_FAVORITE), dialer.getString(R.string.help_dialer_favorites),
				root, HelpOverlayView.Direction.SOUTH_WEST, 0, 32);
		overlay.addHint(bar.getButton(CCANavBar.NavBarBtn.BTN_BLOCK), dialer.getString(R.string.help_add_block),
				root, HelpOverlayView.Direction.SOUTH_WEST, 0, 56);
	}
}
