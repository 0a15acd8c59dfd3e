package com.seltavio.cca.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The nav bar reports its buttons and its filter to the listener: taps as taps, a selection made
 * by the code as not made by the user.
 */
@RunWith(RobolectricTestRunner.class)
public class CCANavBarTest {

	private final List<String> heard = new ArrayList<>();
	private CCANavBar bar;

	@Before
	public void setUp() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		bar = new CCANavBar(activity);
		activity.setContentView(new LinearLayout(activity));
		bar.setListener(new CCANavBar.Listener() {
			@Override
			public void onNavBarButton(CCANavBar.NavBarBtn button) {
				heard.add("button " + button);
			}

			@Override
			public void onNavBarBack(CCANavBar.NavBarBtn button) {
				heard.add("back");
			}

			@Override
			public void onFilterChanged(Object option, boolean byUser) {
				heard.add("filter " + option + " " + byUser);
			}
		});
	}

	@Test
	public void buttonsAreTaggedViewsThatReportTheirTap() {
		bar.setButtons(EnumSet.of(CCANavBar.NavBarBtn.BTN_LOOKUP, CCANavBar.NavBarBtn.BTN_MORE), 0);
		assertTrue(bar.hasButton(CCANavBar.NavBarBtn.BTN_MORE));
		assertNull(bar.getButton(CCANavBar.NavBarBtn.BTN_PLUS));
		assertEquals(bar.getButton(CCANavBar.NavBarBtn.BTN_MORE), bar.findViewWithTag(CCANavBar.NavBarBtn.BTN_MORE));
		bar.getButton(CCANavBar.NavBarBtn.BTN_LOOKUP).performClick();

		bar.hideActions();
		assertEquals(View.GONE, bar.getButton(CCANavBar.NavBarBtn.BTN_LOOKUP).getVisibility());
		bar.clearButtons();
		assertFalse(bar.hasButton(CCANavBar.NavBarBtn.BTN_LOOKUP));
		assertEquals(1, heard.size());
		assertEquals("button BTN_LOOKUP", heard.get(0));
	}

	@Test
	public void theFilterTellsSelectionsByCodeFromTaps() {
		bar.setTitle("Calls");
		CCANavBarFilter filter = bar.getFilterView();
		assertEquals(View.GONE, filter.getVisibility());
		// With options the filter takes the title's place.
		filter.addOption(android.R.string.ok, "ALL").addOption(android.R.string.cancel, "BLOCKED");
		assertEquals(View.VISIBLE, filter.getVisibility());
		assertEquals("", bar.getToolbar().getTitle().toString());
		filter.select("ALL");
		filter.getChildAt(1).performClick();
		assertEquals("[filter ALL false, filter BLOCKED true]", heard.toString());

		bar.showTitle();
		assertEquals(View.GONE, filter.getVisibility());
		assertEquals("Calls", bar.getToolbar().getTitle().toString());
	}

	@Test
	public void backRunsTheScreensOwnActionWhenItGivesOne() {
		bar.showBackButton();
		clickBack();
		final List<String> own = new ArrayList<>();
		bar.showTitleWithBack("Title", v -> own.add("own back"));
		clickBack();
		assertEquals("Title", bar.getToolbar().getTitle().toString());
		assertEquals("[back]", heard.toString());
		assertEquals("[own back]", own.toString());
	}

	private void clickBack() {
		for (int i = 0; i < bar.getToolbar().getChildCount(); i++) {
			View child = bar.getToolbar().getChildAt(i);
			if (child instanceof android.widget.ImageButton && child.getTag() == null) {
				child.performClick();
				return;
			}
		}
		throw new AssertionError("no back button");
	}
}
