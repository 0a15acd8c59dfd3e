package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.HelpOverlayViewContainer;
import com.zentatix.android.everycallcontrol.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The base fragment's own rules: where a screen's state is read from, the state its host keeps,
 * and the help that opens by itself only until it has been shown.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

	public static class HostActivity extends CCAFragmentActivity implements StateHost {
		final Map<String, Bundle> kept = new HashMap<>();
		HelpOverlayViewContainer help;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout root = new FrameLayout(this);
			FrameLayout container = new FrameLayout(this);
			container.setId(R.id.fragment_container);
			root.addView(container);
			help = new HelpOverlayViewContainer(this);
			help.setId(R.id.help_overlay_container);
			help.setVisibility(View.GONE);
			root.addView(help);
			setContentView(root);
		}

		@Override
		public Bundle getBundle(String key) {
			return kept.get(key);
		}

		@Override
		public void putBundle(String key, Bundle state) {
			kept.put(key, state);
		}
	}

	public static class KeepingScreen extends BaseFragment {
		int helpPages;

		@Override
		public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
			LinearLayout root = new LinearLayout(inflater.getContext());
			root.setOrientation(LinearLayout.VERTICAL);
			return root;
		}

		@Override
		public boolean shouldKeepState() {
			return true;
		}

		@Override
		public void onShowHelp(HelpOverlayViewContainer container) {
			super.onShowHelp(container);
			container.addOverlay();
			helpPages++;
		}
	}

	private HostActivity activity;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
		activity = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	private KeepingScreen open(Bundle args) {
		KeepingScreen screen = (KeepingScreen) activity.showFragment(this, KeepingScreen.class, args);
		activity.getSupportFragmentManager().executePendingTransactions();
		return screen;
	}

	@Test
	public void stateComesFromTheSavedStateThenTheArgumentsThenTheHost() {
		Bundle kept = new Bundle();
		activity.putBundle(KeepingScreen.class.getName(), kept);
		KeepingScreen screen = open(null);
		assertSame(kept, screen.restoreState(null));
		Bundle saved = new Bundle();
		assertSame(saved, screen.restoreState(saved));

		Bundle args = new Bundle();
		args.putString("number", "+12125550123");
		KeepingScreen withArgs = open(args);
		assertEquals("+12125550123", withArgs.restoreState(null).getString("number"));
	}

	@Test
	public void aScreenThatKeepsItsStateHandsItToTheHost() {
		KeepingScreen screen = open(null);
		Bundle out = new Bundle();
		out.putInt("position", 3);
		screen.onSaveInstanceState(out);
		assertEquals(3, activity.kept.get(KeepingScreen.class.getName()).getInt("position"));
	}

	@Test
	public void helpOpensByItselfOnlyUntilItHasBeenShown() {
		KeepingScreen screen = open(null);
		assertTrue(screen.shouldShowHelp());
		assertFalse(screen.isHelpShown());
		screen.showHelp();
		assertTrue(screen.isHelpShown());
		assertEquals(1, screen.helpPages);
		assertFalse(screen.shouldShowHelp());
		// Tapping through the last page closes the help.
		activity.help.performClick();
		assertFalse(screen.isHelpShown());
		assertNull(activity.help.getChildAt(0));
	}

	@Test
	public void theScreensBarSitsOnTopOfItsLayout() {
		KeepingScreen screen = open(null);
		LinearLayout root = (LinearLayout) screen.getView();
		assertSame(screen.getNavBar(), root.getChildAt(0));
	}
}
