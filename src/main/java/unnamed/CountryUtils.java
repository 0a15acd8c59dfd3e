package unnamed;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.seltavio.cca.core.input.TelephoneNumber;

import java.util.List;
import java.util.Locale;

/**
 * The country (ISO code) of the phone's SIM cards.
 */
public class CountryUtils {

	private CountryUtils() {
	}

	/**
	 * The country of the SIM in the slot; the phone's home region where the SIM's country can't
	 * be read.
	 */
	public static String getCountryCode(int slot) {
		try {
			SubscriptionManager manager = (SubscriptionManager) AppContext.getContext()
					.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			List<SubscriptionInfo> infos = manager == null ? null : manager.getActiveSubscriptionInfoList();
			if (infos != null) {
				for (SubscriptionInfo info : infos) {
					if (info.getSimSlotIndex() == slot && !TextUtils.isEmpty(info.getCountryIso())) {
						return info.getCountryIso().toUpperCase(Locale.US);
					}
				}
			}
		} catch (SecurityException e) {
			LogHelper.logWarning(CountryUtils.class, "SIM country not readable: " + e.getMessage());
		}
		return TelephoneNumber.getHomeRegion();
	}
}
