package unnamed;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The statistics pages show the figures last stored from the server, grouped for reading; stored
 * statistics that cannot be read show zeros.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsPagerAdapterTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
		Locale.setDefault(Locale.US);
	}

	private static String value(StatsPagerAdapter adapter, int page) {
		return adapter.getItem(page).getArguments().getString("value");
	}

	@Test
	public void pagesShowTheStoredFigures() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Option.COMMUNITY_STATS.set("{\"callers_blocked\":\"1234567\",\"calltype_blocked\":\"89\",\"reports\":4321,\"minutes\":\"60\"}");
		StatsPagerAdapter adapter = new StatsPagerAdapter(activity, activity.getSupportFragmentManager());
		assertEquals(4, adapter.getCount());
		assertEquals("1,234,567", value(adapter, 0));
		assertEquals("89", value(adapter, 1));
		assertEquals("4,321", value(adapter, 2));
		assertEquals("60", value(adapter, 3));

		Option.COMMUNITY_STATS.set("not json");
		assertEquals("0", value(adapter, 0));
	}
}
