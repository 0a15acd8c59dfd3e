package unnamed;

import com.seltavio.cca.core.configuration.Preferences;

/**
 * The master switches of blocking: call control as a whole (active) and real-time blocking of
 * calls as they come (enabled).
 */
public class BlockingState {

	private BlockingState() {
	}

	public static boolean isActive() {
		return Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean();
	}

	public static void setActive(boolean active) {
		Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(active);
	}

	public static boolean isEnabled() {
		return Preferences.Option.GENERAL_USE_REALTIME_CALLBLOCKING.getBoolean();
	}

	public static void setEnabled(boolean enabled) {
		Preferences.Option.GENERAL_USE_REALTIME_CALLBLOCKING.set(enabled);
	}
}
