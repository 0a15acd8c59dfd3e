package unnamed;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the notification settings, one switch per NotificationKind showing its stored setting.
 */
public class NotificationsViewModel extends BaseViewModel {

	public final MutableLiveData<List<SettingItem>> data = new MutableLiveData<>();

	public NotificationsViewModel(Application application) {
		super(application);
		List<SettingItem> rows = new ArrayList<>();
		for (NotificationKind kind : NotificationKind.values()) {
			boolean checked = kind.getPreference().getBoolean();
			kind.setEnabled(checked);
			rows.add(new SettingItem(kind, application.getString(kind.getTitleResId()),
					application.getString(kind.getSubtitleResId()), checked));
		}
		data.setValue(rows);
	}
}
