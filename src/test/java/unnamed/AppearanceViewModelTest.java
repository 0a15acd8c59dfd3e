package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.appcompat.app.AppCompatDelegate;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The app theme: a checked button stores and applies its theme; the theme already stored, or an
 * unknown button, changes nothing and asks for no confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class AppearanceViewModelTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
	}

	@After
	public void tearDown() {
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
	}

	@Test
	public void selectingAThemeStoresAndAppliesItOnce() {
		AppearanceViewModel model = new AppearanceViewModel(RuntimeEnvironment.getApplication());
		assertEquals(Integer.valueOf(0), model.selectedTheme.getValue());

		model.selectTheme(ThemeMode.BRIGHT.getButtonId());
		model.selectTheme(-1);
		assertNull(model.themes.getValue());

		model.selectTheme(ThemeMode.DARK.getButtonId());
		assertEquals(1, Option.INTERNAL_APPEARANCE_THEME_MODE.getInt());
		assertEquals(Integer.valueOf(1), model.selectedTheme.getValue());
		assertEquals(Collections.singletonList(ThemeMode.DARK), model.themes.getValue());
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

		model.selectTheme(ThemeMode.DEFAULT.getButtonId());
		assertEquals(-1, Option.INTERNAL_APPEARANCE_THEME_MODE.getInt());
		assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
	}
}
