package unnamed;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * The SIM cards of the device, for the device-info push answer.
 */
public class SimCards {

	private SimCards() {
	}

	/**
	 * How many SIM slots hold an active card: from the subscription list where the phone permission
	 * allows reading it, else 1 or 0 from the default SIM's state.
	 */
	public static int getCount() {
		Context context = AppContext.getContext();
		try {
			SubscriptionManager subscriptions = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			if (subscriptions != null)
				return subscriptions.getActiveSubscriptionInfoCount();
		} catch (SecurityException e) {
			// no READ_PHONE_STATE: fall back to the SIM state
		}
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY ? 1 : 0;
	}
}
