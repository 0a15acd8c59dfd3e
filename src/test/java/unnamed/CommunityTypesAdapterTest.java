package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.core.data.table.CCHDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The community caller types the user blocks: the app keeps the chosen ones (none stored = all), a
 * device the excluded ones, and the last chosen type cannot be dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTypesAdapterTest {

	private final ArrayList<Integer> types = new ArrayList<>(Arrays.asList(1, 2, 3));
	private Activity activity;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
		activity = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void theAppKeepsTheChosenTypesAndAtLeastOne() {
		CommunityTypesAdapter adapter = new CommunityTypesAdapter(activity, 0, types, null);
		assertTrue(adapter.isChosen(2));

		assertTrue(adapter.setChosen(1, false));
		assertEquals("2,3", Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString());
		assertFalse(adapter.isChosen(1));
		assertTrue(adapter.setChosen(2, false));
		assertFalse(adapter.setChosen(3, false));
		assertEquals("3", Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString());

		adapter.setChosen(1, true);
		adapter.setChosen(2, true);
		assertEquals("", Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString());
	}

	@Test
	public void aDeviceKeepsTheExcludedTypes() {
		CCHDevice device = new CCHDevice();
		CommunityTypesAdapter adapter = new CommunityTypesAdapter(activity, 0, types, device);
		assertTrue(adapter.setChosen(2, false));
		assertEquals("2", device.excludedCommunityTypes);
		assertFalse(adapter.isChosen(2));
		assertTrue(adapter.isChosen(3));
		assertEquals("", Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString());
	}
}
