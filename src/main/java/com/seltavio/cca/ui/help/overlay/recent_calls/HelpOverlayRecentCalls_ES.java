package com.seltavio.cca.ui.help.overlay.recent_calls;

import android.view.View;
import android.view.ViewGroup;

import com.zentatix.android.everycallcontrol.MessagesFragment;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.RecentcallsFragment;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.HelpOverlayView;

/**
 * Spanish layout. It matches the base except for the block hint's first offset, which is -10
 * instead of 4.
 */
public class HelpOverlayRecentCalls_ES extends HelpOverlayRecentCalls {

	/**
	 * The whole method is overridden, so changes to the base hints must be copied here by hand.
	 */
	@Override
	public void showOverlays(RecentcallsFragment f, HelpOverlayView overlay, ViewGroup root, View v) {

		// Filter button
		overlay.addHint(
			f.getNavBar().getFilterView(),
			f.getString(R.string.help_filter),
			root, HelpOverlayView.Direction.SOUTH_WEST, 16, 8
		);

		// Add to block
		overlay.addHint(
			f.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_BLOCK),
			f.getString(R.string.help_add_block),
			root, HelpOverlayView.Direction.SOUTH_WEST, -10, 32
		);

		// Lookup
		overlay.addHint(
			f.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_LOOKUP),
			f.getString(R.string.help_lookup),
			root, HelpOverlayView.Direction.SOUTH_WEST, 0, 8
		);

		boolean isMessages = f instanceof MessagesFragment;

		if (isMessages) {
			overlay.addHint(
				f.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_PLUS),
				f.getString(R.string.help_send_message),
				root, HelpOverlayView.Direction.SOUTH, 14, 8, 16
			);
		}

		// The panel and thumbnail hints are skipped when no row view is given.
		if (v != null) {
			// Info panel
			overlay.addHint(
				v.findViewById(R.id.panel),
				f.getString(R.string.help_info_panel),
				root, HelpOverlayView.Direction.WEST, 16, 0, 16
			);

			if (!isMessages) {
				// Call type
				overlay.addHint(
					v.findViewById(R.id.thumbnail),
					f.getString(R.string.help_call_type),
					root, HelpOverlayView.Direction.EAST, 16, 0
				);
			}
		}
	}
}
