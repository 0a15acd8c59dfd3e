package unnamed;

import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Preferences;

import java.util.Arrays;

/**
 * Call helpers of the missed-call screen.
 */
public class CallUtils {

    /**
     * True for a community caller type that the community blacklist blocks: one the user chose,
     * or any known type while none is chosen.
     */
    public static boolean isCommunitySpam(int categoryId) {
        if (categoryId <= 0) {
            return false;
        }
        String chosen = Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString();
        return TextUtils.isEmpty(chosen) || Arrays.asList(chosen.split(",")).contains(String.valueOf(categoryId));
    }
}
