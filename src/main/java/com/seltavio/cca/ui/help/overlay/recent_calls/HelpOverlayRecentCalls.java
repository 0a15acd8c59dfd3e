package com.seltavio.cca.ui.help.overlay.recent_calls;

import android.view.View;
import android.view.ViewGroup;

import com.zentatix.android.everycallcontrol.MessagesFragment;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.RecentcallsFragment;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.help.overlay.HelpOverlayBuilder;

/**
 * Builds the help hints for the recent calls screen. The locale subclasses override showOverlays
 * completely, so any change to a hint here must be repeated in each of them.
 */
public class HelpOverlayRecentCalls extends HelpOverlayBuilder {

	public static HelpOverlayRecentCalls getInstance() {
		// The cast throws ClassCastException unless obtain returns an instance of the class it is
		// passed.
		return (HelpOverlayRecentCalls) obtain(HelpOverlayRecentCalls.class);
	}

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
			root, HelpOverlayView.Direction.SOUTH_WEST, 4, 32
		);

		// Lookup
		overlay.addHint(
			f.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_LOOKUP),
			f.getString(R.string.help_lookup),
			root, HelpOverlayView.Direction.SOUTH_WEST, 0, 8
		);

		boolean isMessages = f instanceof MessagesFragment;

		// The send message hint belongs to the plus button, which is only hinted on the messages
		// screen.
		if (isMessages) {
			overlay.addHint(
				f.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_PLUS),
				f.getString(R.string.help_send_message),
				root, HelpOverlayView.Direction.SOUTH, 14, 8, 16
			);
		}

		// v is the row view. When it is null, the panel and thumbnail hints are skipped and only
		// the nav bar hints are shown.
		if (v != null) {
			// Info panel
			overlay.addHint(
				v.findViewById(R.id.panel),
				f.getString(R.string.help_info_panel),
				root, HelpOverlayView.Direction.WEST, 16, 0, 16
			);

			// The call type hint is not shown on the messages screen.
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
