package unnamed;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import androidx.lifecycle.MutableLiveData;


import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the caller ID settings, one switch per CallerIdSettingType in its order. The overlay rows
 * show on only while the app may draw over other apps.
 */
public class CallerIdViewModel extends BaseViewModel {

	public final MutableLiveData<List<SettingItem>> settingItems = new MutableLiveData<>();

	public CallerIdViewModel(Application application) {
		super(application);
		refresh();
	}

	/**
	 * Builds the rows again from the stored settings.
	 */
	public void refresh() {
		List<SettingItem> rows = new ArrayList<>();
		for (CallerIdSettingType type : CallerIdSettingType.values()) {
			boolean checked = isChecked(type);
			type.setEnabled(checked);
			rows.add(new SettingItem(type, getApplication().getString(type.getTitleResId()),
					getApplication().getString(type.getSubtitleResId()), checked));
		}
		settingItems.setValue(rows);
	}

	public boolean isChecked(CallerIdSettingType type) {
		switch (type) {
			case CALLER_ID_OVERLAY:
				return type.getPreference().getBoolean() && isOverlayEnabled();
			case MISSED_CALL_OVERLAY:
				return type.getPreference().getBoolean() && isMissedCallEnabled();
			default:
				return type.getPreference().getBoolean();
		}
	}

	/**
	 * Whether the caller ID overlay can show: the app may draw over other apps.
	 */
	public boolean isOverlayEnabled() {
		return Settings.canDrawOverlays(getApplication());
	}

	/**
	 * Whether the missed call overlay can show: from Android 10 it needs the permission to draw over
	 * other apps, before that nothing.
	 */
	public boolean isMissedCallEnabled() {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || Settings.canDrawOverlays(getApplication());
	}
}
