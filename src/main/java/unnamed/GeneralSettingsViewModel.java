package unnamed;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.MutableLiveData;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.core.sync.ServerSync;
import com.zentatix.android.everycallcontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The general settings screen: its rows, each opening a settings screen (the row's position is the
 * code GeneralSettingsFragment opens it by), and what leaving the screen sets off. When the screen
 * stops after settings were changed, a changed device state marks the CCH devices for a new sync,
 * and a changed server state restarts the call control service and syncs with the server.
 */
public class GeneralSettingsViewModel extends BaseViewModel {

	private static final int[] ROW_TITLES = {R.string.call_blocking, R.string.call_blocking_modes,
			R.string.caller_id, R.string.settings_messages, R.string.notifications, R.string.appearance};

	public final MutableLiveData<List<SettingItem>> settingsItems = new MutableLiveData<>();

	private String serverSyncState;
	private String deviceState;

	public GeneralSettingsViewModel(Application application) {
		super(application);
		List<SettingItem> rows = new ArrayList<>();
		for (int title : ROW_TITLES)
			rows.add(new SettingItem(null, application.getString(title), null));
		settingsItems.setValue(rows);
		takeSnapshot();
	}

	private void takeSnapshot() {
		serverSyncState = Preferences.Option.getServerSyncState();
		deviceState = Preferences.Option.getDeviceState();
	}

	public void onStopped() {
		if (!deviceState.equals(Preferences.Option.getDeviceState()))
			CCHDevice.resetSyncStatus();
		if (!serverSyncState.equals(Preferences.Option.getServerSyncState())) {
			Intent intent = new Intent(getApplication(), CCAService.class);
			// The internal category marks this start as coming from inside the app.
			intent.addCategory(CCAService.INTENT_CATEGORY);
			AppContext.startService(getApplication(), intent);
			NotificationManager.post(this, null);
			ServerSync.requestSync();
		}
		takeSnapshot();
	}
}
