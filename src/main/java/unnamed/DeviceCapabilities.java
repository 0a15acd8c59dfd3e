package unnamed;

import com.seltavio.cch.ble.hardware.BLEProtocol;

/**
 * Features a CCH device reports in its info record, as a bit mask (see
 * {@link BLEProtocol.AvailableFeatures}): bit 0, the device wants to be bonded; bit 1, the enhanced
 * protocol, which adds similar-number blocking and the allowed-callers restriction.
 */
public class DeviceCapabilities {
	private static final int FLAG_SUPPORTS_BONDING = 1;
	private static final int FLAG_PROTOCOL_ENHANCED = 1 << 1;

	private final int flags;
	public final boolean bondRequired;
	public final boolean similarBlockingSupported;
	public final boolean supportsAllowedCallers;

	public DeviceCapabilities() {
		this(0);
	}

	public DeviceCapabilities(int mask) {
		flags = mask;
		bondRequired = (mask & FLAG_SUPPORTS_BONDING) != 0;
		similarBlockingSupported = (mask & FLAG_PROTOCOL_ENHANCED) != 0;
		supportsAllowedCallers = (mask & FLAG_PROTOCOL_ENHANCED) != 0;
	}

	public int getFlags() {
		return flags;
	}
}
