package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

import com.idevicesinc.sweetblue.BleManager;

/**
 * Wraps a GATT characteristic. EMPTY stands in for null, so callers need not check for null.
 */
public final class GattCharacteristicHolder extends BleValueHolder<BluetoothGattCharacteristic>
{
    /**
     * Empty holder, used in place of null.
     */
    public final static GattCharacteristicHolder EMPTY = new GattCharacteristicHolder();

    /**
     * Private, so EMPTY is the only holder built without a characteristic or an UhOh.
     */
    private GattCharacteristicHolder()
    {
        super();
    }

    GattCharacteristicHolder(BluetoothGattCharacteristic characteristic)
    {
        super(characteristic);
    }

    GattCharacteristicHolder(BleManager.UhOhListener.UhOh uhOh)
    {
        super(uhOh);
    }

    /**
     * Get the underlying {@link BluetoothGattCharacteristic} that is held in this wrapper object.
     */
    public final BluetoothGattCharacteristic getCharacteristic()
    {
        return getValue();
    }
}
