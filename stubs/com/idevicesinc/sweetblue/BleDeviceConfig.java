/*
 * Working replacement for SweetBlue's com.idevicesinc.sweetblue.BleDeviceConfig (the library is not
 * served here): per-device options. Only the option the app clears is kept: whether notifications that
 * were enabled before a short-term reconnect are enabled again by the library.
 */
package com.idevicesinc.sweetblue;

public class BleDeviceConfig implements Cloneable {
	public boolean autoEnableNotifiesOnReconnect = true;

	@Override
	public BleDeviceConfig clone() {
		try {
			return (BleDeviceConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
