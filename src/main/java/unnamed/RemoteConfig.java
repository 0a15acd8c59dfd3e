/*
 * Parses a JSON config string into an enabled flag, a debug flag and a sample rate. It is off, off
 * and 200 until a successful parse says otherwise. The flags are set only for an accepted "sa"
 * value on an SDK level not listed under "ob". "in" sets the rate only within range, and any parse
 * exception resets all three to their defaults.
 */
package unnamed;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple config for moat
 * By default, moat is NOT enabled
 */
public class RemoteConfig {

    private boolean enabled = false;
    private boolean debugMode = false;
    private int sampleRate = 200;

    public RemoteConfig(final String remote) {
        parse(remote);
    }

    /**
     * Whether the current SDK level is listed under "ob"; a parse failure counts as excluded.
     */
    private boolean isExcludedOs(final JSONObject config) {
        try {
            if (!config.has("ob")) {
                return false;
            }
            final JSONArray os = config.getJSONArray("ob");
            // Scans the array for an exact match with the running SDK level, so [21, 22] on API 22
            // excludes it.
            for (int i = os.length() - 1; i >= 0; --i) {
                if (os.getInt(i) == Build.VERSION.SDK_INT) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public void parse(final String jsonConfig) {
        try {
            JSONObject remote = new JSONObject(jsonConfig);
            String sa = remote.getString("sa");
            // dbg is true only for this exact fixed string, which both enables and turns on debug
            // mode.
            boolean dbg = sa.equals("4724e28a731f8ba73e9eecc4d5c807705dd80963");
            // Fields are not cleared first, so a later call whose "sa" is neither value leaves
            // earlier true flags in place.
            if ((sa.equals("on") || dbg) && !isExcludedOs(remote)) {
                this.enabled = true;
                this.debugMode = dbg;
            }
            if (remote.has("in")) {
                final int i = remote.getInt("in");
                // Accepted only within 100..1000 inclusive; for example 50 or 1500 keeps the
                // previous rate.
                if ((i >= 100) && (i <= 1000)) {
                    this.sampleRate = i;
                }
            }
        } catch (Exception e) {
            // A missing "sa", malformed JSON or a non-integer "in" lands here, undoing any flag
            // already set earlier in the same call.
            this.enabled = false;
            this.debugMode = false;
            this.sampleRate = 200;
            //fail silently
        }
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }
}
