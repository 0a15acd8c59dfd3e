package unnamed;

import android.bluetooth.BluetoothGattDescriptor;

import com.idevicesinc.sweetblue.BleManager;

/**
 * Wraps a GATT descriptor. EMPTY stands in for null, so callers need not check for null.
 */
public final class GattDescriptorHolder extends BleValueHolder<BluetoothGattDescriptor>
{
    /**
     * Empty holder, used in place of null.
     */
    public final static GattDescriptorHolder EMPTY = new GattDescriptorHolder();

    /**
     * Private, so EMPTY is the only holder built with no descriptor.
     */
    private GattDescriptorHolder()
    {
        super(null, null);
    }

    GattDescriptorHolder(BluetoothGattDescriptor descriptor)
    {
        super(descriptor);
    }

    GattDescriptorHolder(BleManager.UhOhListener.UhOh uhOh)
    {
        super(uhOh);
    }

    /**
     * Get the underlying {@link BluetoothGattDescriptor} that is held in this wrapper object.
     */
    public final BluetoothGattDescriptor getDescriptor()
    {
        return getValue();
    }
}
