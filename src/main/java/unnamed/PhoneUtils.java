package unnamed;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Telephony;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;

/**
 * Blocking of spam texts, which needs this app to be the default SMS app, and number helpers.
 */
public class PhoneUtils {

	/** Number helpers for area codes. */
	public static class Numbers {

		/** The area code pattern of the digits in the first region of {@link Regions} they fit; null if none. */
		public static TelephoneNumber toAreaCodePattern(String digits) {
			for (int i = 0, n = Regions.count(); i < n; i++) {
				TelephoneNumber pattern = TelephoneNumber.forAreaCode(digits, Regions.get(i));
				if (pattern != null) return pattern;
			}
			return null;
		}
	}

	private PhoneUtils() {
	}

	/** Spam texts are blocked while this app is the default SMS app. */
	public static boolean isSpamTextEnabled() {
		Context context = AppContext.getContext();
		return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
	}

	/** Asks the user to make this app the default SMS app; the app used so far is remembered. */
	public static void enableSpamText() {
		Context context = AppContext.getContext();
		String current = Telephony.Sms.getDefaultSmsPackage(context);
		if (current != null && !current.equals(context.getPackageName())) {
			Preferences.Option.INTERNAL_PREVIOUS_MESSAGING_APP.set(current);
		}
		MessageAppInfo.find(context.getPackageName()).requestDefault();
	}

	/**
	 * Gives the SMS role back: asks for the app used before, or opens the default apps settings
	 * when none is known.
	 */
	public static void disableSpamText() {
		MessageAppInfo previous = MessageAppInfo.find(Preferences.Option.INTERNAL_PREVIOUS_MESSAGING_APP.getString());
		if (previous != null && previous.isInstalled()) {
			previous.requestDefault();
			return;
		}
		Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.getContext().startActivity(intent);
	}
}
