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
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/**
 * The caller ID settings rows: fixed positions, and overlays that show on only while the app may
 * draw over other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdViewModelTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
	}

	@Test
	public void overlayRowsNeedThePermissionToDrawOverApps() {
		Option.GENERAL_USE_CALLERID_OVERLAY.set(true);
		Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.set(true);
		Option.GENERAL_USE_ENHANCED_CALLERID.set(true);

		ShadowSettings.setCanDrawOverlays(false);
		CallerIdViewModel model = new CallerIdViewModel(RuntimeEnvironment.getApplication());
		List<SettingItem> rows = model.settingItems.getValue();
		assertEquals(CallerIdSettingType.CUSTOM_CALL_SCREEN, rows.get(0).getType());
		assertEquals(CallerIdSettingType.ENHANCED_CALLER_ID, rows.get(1).getType());
		assertEquals(CallerIdSettingType.CALLER_ID_OVERLAY, rows.get(2).getType());
		assertEquals(CallerIdSettingType.MISSED_CALL_OVERLAY, rows.get(3).getType());
		assertTrue(rows.get(1).isChecked());
		assertFalse(rows.get(2).isChecked());
		assertFalse(rows.get(3).isChecked());

		ShadowSettings.setCanDrawOverlays(true);
		model.refresh();
		rows = model.settingItems.getValue();
		assertTrue(rows.get(2).isChecked());
		assertTrue(rows.get(3).isChecked());
	}
}
