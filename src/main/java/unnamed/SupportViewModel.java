package unnamed;

import android.app.Application;
import android.os.Build;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.sys.permissions.Permission;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The support message: submit builds the report that goes with it (app, account, device,
 * permissions and settings) and posts it to data, for the screen to confirm and send.
 */
public class SupportViewModel extends BaseViewModel {

	public final MutableLiveData<String> data = new MutableLiveData<>();

	public SupportViewModel(Application application) {
		super(application);
	}

	/**
	 * root is the support screen the message was sent from.
	 */
	public void submit(View root) {
		data.setValue(buildReport());
	}

	public static String buildReport() {
		StringBuilder report = new StringBuilder();
		DateFormat format = DateFormat.getDateTimeInstance();
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		report.append("---- ").append(format.format(new Date())).append(" GMT ----\r\n\r\n");
		report.append("---- CALL CONTROL ").append(AppContext.getVersionName())
				.append(" (").append(AppContext.getVersionCode()).append(") ----\r\n");
		if (Preferences.Option.IS_ENHANCED_CALLER_ID_ENABLED.getBoolean())
			report.append("Pro Account + Enhanced Caller ID\r\n");
		else if (Preferences.Option.IS_TRIAL_ENABLED.getBoolean())
			report.append("Premium Trial\r\n");
		else if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean())
			report.append("Pro Account\r\n");
		else
			report.append("Free Account\r\n");

		report.append("\r\n-- DEVICE --\r\n")
				.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(", Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\r\n");

		report.append("\r\n-- PERMISSIONS --\r\n");
		for (Permission permission : Permission.values())
			report.append(permission.name()).append(": ").append(permission.isGranted()).append("\r\n");

		report.append("\r\n-- SETTINGS --\r\n");
		for (Preferences.Option option : Preferences.Option.values()) {
			if (option.name().startsWith("GENERAL_") || option.name().startsWith("BLOCKING_"))
				report.append(option.name()).append(": ").append(option.getValue()).append("\r\n");
		}
		return report.toString();
	}
}
