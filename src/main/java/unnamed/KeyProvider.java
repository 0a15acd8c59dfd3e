package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The key this app authenticates with on CCH devices. It is made once, at random, and kept in the
 * app's private storage, so every device paired with this install keeps accepting it.
 */
public class KeyProvider {
	private static final String PREFS_NAME = "cch_device_key";
	private static final String KEY = "key";
	private static final int KEY_LENGTH = 6;

	private static byte[] key;

	public static synchronized byte[] getOrCreateKey() {
		if (key != null) {
			return key;
		}
		SharedPreferences prefs = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY, null);
		if (stored != null) {
			key = Base64.decode(stored, Base64.NO_WRAP);
		}
		if (key == null || key.length < KEY_LENGTH) {
			key = new byte[KEY_LENGTH];
			new SecureRandom().nextBytes(key);
			prefs.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
		}
		return key;
	}
}
