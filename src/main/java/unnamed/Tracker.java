package unnamed;

import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps which sign-in networks (by SocialNetwork.AccountType code) the user is connected to the
 * server through.
 */
public class Tracker {

	private Tracker() {
	}

	public static synchronized String[] getConnectedNetworks() {
		String value = Preferences.Option.INTERNAL_CONNECTED_NETWORKS.getString();
		return TextUtils.isEmpty(value) ? new String[0] : value.split(",");
	}

	public static synchronized void trackConnect(String networkCode) {
		ArrayList<String> codes = new ArrayList<>(Arrays.asList(getConnectedNetworks()));
		if (!codes.contains(networkCode))
			codes.add(networkCode);
		Preferences.Option.INTERNAL_CONNECTED_NETWORKS.set(TextUtils.join(",", codes));
	}

	public static synchronized void trackSignOut(String networkCode) {
		ArrayList<String> codes = new ArrayList<>(Arrays.asList(getConnectedNetworks()));
		codes.remove(networkCode);
		Preferences.Option.INTERNAL_CONNECTED_NETWORKS.set(TextUtils.join(",", codes));
	}
}
