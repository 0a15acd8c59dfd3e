package unnamed;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.MutableLiveData;

import com.seltavio.cca.core.configuration.Preferences;

import java.util.Collections;
import java.util.List;

/**
 * App theme of the appearance screen. selectedTheme is the stored INTERNAL_APPEARANCE_THEME_MODE
 * value (0 bright, 1 dark, -1 system default); themes holds the theme just switched to, once a
 * selection has changed it, so that the screen confirms the change.
 */
public class AppearanceViewModel extends BaseViewModel {

	public final MutableLiveData<Integer> selectedTheme = new MutableLiveData<>();
	public final MutableLiveData<List<ThemeMode>> themes = new MutableLiveData<>();

	public AppearanceViewModel(Application application) {
		super(application);
		selectedTheme.setValue(Preferences.Option.INTERNAL_APPEARANCE_THEME_MODE.getInt());
	}

	/**
	 * Stores and applies the theme of the checked radio button. An unknown id, or the theme already
	 * stored, changes nothing.
	 */
	public void selectTheme(int radioButtonId) {
		ThemeMode mode = ThemeMode.fromButtonId(radioButtonId);
		if (mode == null || mode.getValue() == Preferences.Option.INTERNAL_APPEARANCE_THEME_MODE.getInt())
			return;
		Preferences.Option.INTERNAL_APPEARANCE_THEME_MODE.set(mode.getValue());
		AppCompatDelegate.setDefaultNightMode(toNightMode(mode));
		selectedTheme.setValue(mode.getValue());
		themes.setValue(Collections.singletonList(mode));
	}

	public static int toNightMode(ThemeMode mode) {
		switch (mode) {
			case BRIGHT:
				return AppCompatDelegate.MODE_NIGHT_NO;
			case DARK:
				return AppCompatDelegate.MODE_NIGHT_YES;
			default:
				return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
		}
	}
}
