package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Opens the screens of other apps that the data-share list leads to. The arguments carry the
 * app's package name under "Value".
 */
public final class Navigator {

	public enum Screen {
		/** The app's page in the store, to install it. */
		THIRD_PARTY_APPS_INSTALL,
		/** The installed app itself, to set it up. */
		THIRD_PARTY_APPS_SETUP
	}

	static final String PACKAGE_ARG = "Value";

	private Navigator() {
	}

	public static void navigate(Fragment from, Screen screen, Bundle args) {
		Context context = from.getContext();
		String packageName = args == null ? null : args.getString(PACKAGE_ARG);
		if (context == null || packageName == null) {
			return;
		}
		switch (screen) {
			case THIRD_PARTY_APPS_INSTALL:
				BrowserUtils.openUrl(context, "market://details?id=" + packageName);
				break;
			case THIRD_PARTY_APPS_SETUP:
				Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
				if (launch != null) {
					context.startActivity(launch);
				} else {
					BrowserUtils.openUrl(context, "market://details?id=" + packageName);
				}
				break;
		}
	}
}
