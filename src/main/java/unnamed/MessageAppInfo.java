package unnamed;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;

import java.util.Arrays;
import java.util.List;

/**
 * A messaging app that can work with this app: whether it is installed, the default SMS app,
 * and whether the user set up and switched on sharing of blocking data with it.
 */
public class MessageAppInfo {

	/** Messaging apps that take the blocking data of this app. */
	public static final List<String> SUPPORTED_PACKAGES = Arrays.asList("com.moez.QKSMS");

	private static final String PREFIX = "message_app_";

	private final String packageName;

	private MessageAppInfo(String packageName) {
		this.packageName = packageName;
	}

	/** The app of the package; null without a package name. */
	public static MessageAppInfo find(String packageName) {
		return TextUtils.isEmpty(packageName) ? null : new MessageAppInfo(packageName);
	}

	private static Context context() {
		return AppContext.getContext();
	}

	private static SharedPreferences store() {
		return Preferences.getStore();
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isInstalled() {
		try {
			context().getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Installed but switched off in the system settings. */
	public boolean isDisabled() {
		try {
			ApplicationInfo info = context().getPackageManager().getApplicationInfo(packageName, 0);
			return !info.enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The phone's default SMS app. */
	public boolean isDefault() {
		return packageName.equals(Telephony.Sms.getDefaultSmsPackage(context()));
	}

	/** Asks the user to make this app the default SMS app. */
	public void requestDefault() {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && packageName.equals(context().getPackageName())) {
			intent = context().getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_SMS);
		} else {
			intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context().startActivity(intent);
	}

	/** The app takes this app's blocking data. */
	public boolean isSupported() {
		return SUPPORTED_PACKAGES.contains(packageName);
	}

	/** Sharing of blocking data with the app is on. */
	public boolean isEnabled() {
		return store().getBoolean(PREFIX + packageName + "_enabled", false);
	}

	public void setEnabled(boolean enabled) {
		store().edit().putBoolean(PREFIX + packageName + "_enabled", enabled).apply();
	}

	/** The user went through the app's setup. */
	public boolean isConfigured() {
		return store().getBoolean(PREFIX + packageName + "_configured", false);
	}

	public void setConfigured(boolean configured) {
		store().edit().putBoolean(PREFIX + packageName + "_configured", configured).apply();
	}

	/** Notes that the user was sent to install the app. */
	public void markInstallPrompted() {
		store().edit().putLong(PREFIX + packageName + "_install_prompted", System.currentTimeMillis()).apply();
	}
}
