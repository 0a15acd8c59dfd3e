package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The call blocking settings rows: their order, which switches show on, and the row that opens a
 * screen instead of switching.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingViewModelTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
	}

	private List<SettingItem> rows() {
		return new BlockingViewModel(RuntimeEnvironment.getApplication()).items.getValue();
	}

	@Test
	public void communityRowsShowOnOnlyWithPremiumAndRealTimeAlsoNeedsTheCommunityList() {
		Option.GENERAL_USE_COMMUNITY_BLACKLIST.set(true);
		Option.GENERAL_USE_REALTIME_CALLBLOCKING.set(true);

		Option.IS_PREMIUM_SERVICE_ENABLED.set(false);
		List<SettingItem> rows = rows();
		assertEquals(CallBlockType.COMMUNITY_IQ, rows.get(0).getType());
		assertEquals(CallBlockType.REALTIME_CALLBLOCKING, rows.get(1).getType());
		assertFalse(rows.get(0).isChecked());
		assertFalse(rows.get(1).isChecked());

		Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		rows = rows();
		assertTrue(rows.get(0).isChecked());
		assertTrue(rows.get(1).isChecked());
		assertTrue(CallBlockType.REALTIME_CALLBLOCKING.isEnabled());

		Option.GENERAL_USE_COMMUNITY_BLACKLIST.set(false);
		rows = rows();
		assertFalse(rows.get(0).isChecked());
		assertFalse(rows.get(1).isChecked());
	}

	@Test
	public void categoryRowsShowTheirSettingAndBlockByNameOpensAScreen() {
		Option.BLOCKING_PRIVATE_CALLS.set(true);
		Option.BLOCKING_TOLL_FREE_NUMBERS.set(false);

		List<SettingItem> rows = rows();
		assertEquals(CallBlockType.values().length, rows.size());
		for (SettingItem row : rows) {
			if (row.getType() == CallBlockType.PRIVATE_CALLS)
				assertTrue(row.isChecked());
			if (row.getType() == CallBlockType.TOLL_FREE_NUMBERS)
				assertFalse(row.isChecked());
			assertEquals(row.getType() != CallBlockType.BLOCK_BY_CARRIER_NAME, row.hasSwitch());
		}
	}
}
