package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Leaving the general settings restarts the call control service only when a setting the server
 * keeps has changed since the screen was last left.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsViewModelTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
	}

	@Test
	public void theServiceRestartsOnlyAfterAServerSettingChanged() {
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		GeneralSettingsViewModel model = new GeneralSettingsViewModel(RuntimeEnvironment.getApplication());
		assertEquals(6, model.settingsItems.getValue().size());

		Option.INTERNAL_LAST_SELECTED_TAB.set(3);
		model.onStopped();
		assertNull(app.getNextStartedService());

		Option.BLOCKING_PRIVATE_CALLS.set(true);
		model.onStopped();
		Intent started = app.getNextStartedService();
		assertEquals(CCAService.class.getName(), started.getComponent().getClassName());

		model.onStopped();
		assertNull(app.getNextStartedService());
	}
}
