package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltavio.cca.core.input.TelephoneNumber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Numbers of an attorney campaign that the user may be called back from. Each is kept until its
 * expiry time; a number the user consented to is let through the call filter until then.
 */
public class NumberRegistry {

    private static final String STORE = "number_registry";

    private static SharedPreferences getStore() {
        return AppContext.getContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Registers a campaign number until expiresAt (epoch ms); registering again replaces it.
     */
    public static void register(String phone, String campaign, Long expiresAt, boolean consent) {
        String key = AppContext.numberParser.parse(phone).toString();
        JSONObject entry = new JSONObject();
        try {
            entry.put("campaign", campaign);
            entry.put("expires", expiresAt == null ? 0L : expiresAt);
            entry.put("consent", consent);
        } catch (JSONException e) {
            return;
        }
        getStore().edit().putString(key, entry.toString()).apply();
    }

    /**
     * True for a number registered with consent that has not expired yet.
     */
    public static boolean isAllowed(TelephoneNumber number) {
        if (number == null) {
            return false;
        }
        String value = getStore().getString(number.toString(), null);
        if (value == null) {
            return false;
        }
        try {
            JSONObject entry = new JSONObject(value);
            return entry.optBoolean("consent") && entry.optLong("expires") > System.currentTimeMillis();
        } catch (JSONException e) {
            return false;
        }
    }
}
