/*
 * Working replacement for SweetBlue's com.idevicesinc.sweetblue.BleDeviceState (the library is not
 * served here): the states a BleDevice of this replacement can be in at once. RECONNECTING_SHORT_TERM is
 * entered when an initialized link drops unexpectedly; the device stays INITIALIZED while the
 * replacement reconnects, as in SweetBlue.
 */
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
	DISCONNECTED,
	CONNECTING_OVERALL,
	CONNECTING,
	CONNECTED,
	INITIALIZED,
	RETRYING_BLE_CONNECTION,
	RECONNECTING_SHORT_TERM,
	RECONNECTING_LONG_TERM,
	BONDING,
	BONDED
}
