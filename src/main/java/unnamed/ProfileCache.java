/*
 * Stores a Profile as a JSON string under one key in a private preferences file. load returns null
 * when the key is missing or its text does not parse. save writes only when the profile yields a
 * JSON object, and clear removes the key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches a Profile in shared preferences.
 */

final class ProfileCache {
    private final SharedPreferences prefs;

    ProfileCache() {
        prefs = AppContext.getContext().getSharedPreferences(
                "com.facebook.AccessTokenManager.SharedPreferences",
                Context.MODE_PRIVATE);
    }

    Profile load() {
        String jsonString = prefs.getString(
                "com.facebook.ProfileManager.CachedProfile", null);
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Malformed JSON is swallowed here, and load falls through to return null.
                return new Profile(jsonObject);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    void save(Profile profile) {
        Checks.notNull(profile, "profile");
        JSONObject jsonObject = profile.toJSONObject();
        if (jsonObject != null) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit()
                    .putString(
                            "com.facebook.ProfileManager.CachedProfile",
                            jsonObject.toString())
                    .apply();
        }
    }

    void clear() {
        prefs.edit().remove("com.facebook.ProfileManager.CachedProfile").apply();
    }
}
