package unnamed;

/**
 * Device info parsed from raw bytes.
 */
public class DeviceInfo {

    public int vendorId = -1;
    public int productId = -1;
    public long serial = -1;
    public int protocolVersion = -1;
    public long firmwareVersion = -1;
    public long buildNumber = -1;
    public DeviceCapabilities capabilities = null;

    /**
     * Raw data that was used to construct this object
     */
    public byte[] rawData;

    public DeviceInfo(byte[] data) throws Throwable {
        if (data == null) {
            LogHelper.logError(this, "Data is null!");
            throw new Throwable("Error parsing device info");
        }

        int neededSize = 15;
        if (data.length < neededSize) {
            LogHelper.logError(this, "Data has incorrect size - " + data.length);
            throw new Throwable("Error parsing device info");
        }

        // This keeps the caller's array itself, not a copy.
        rawData = data;

        // Bytes are signed, so any byte of 0x80 or more sign-extends and makes the value negative;
        // data[0] = 0x80 gives -128. The check below rejects such vendorId, productId and serial
        // values.
        vendorId            = (data[1] << 8) | data[0];
        productId           = (data[3] << 8) | data[2];
        serial              = (data[7] << 24) | (data[6] << 16) | (data[5] << 8) | data[4];

        protocolVersion     = data[8];
        firmwareVersion     = (data[10] << 8) | data[9];
        // Byte 11 is the high byte here, the reverse of the other two-byte fields.
        buildNumber         = (data[11] << 8) | data[12];

        int capMask = (data[14] << 8) | data[13];
        capabilities = new DeviceCapabilities(capMask);

        if (vendorId < 0 || productId < 0 || serial < 0) {
            throw new Throwable("Bad data from device");
        }
    }

}
