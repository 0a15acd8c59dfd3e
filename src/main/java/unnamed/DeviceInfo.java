/*
 * Decodes a device info byte array into firmware version, active data copy, call log write page,
 * build number and a capability mask wrapped in DeviceCapabilities. Null or short input is logged
 * and rejected with a thrown Throwable, so no object is built from it.
 */
package unnamed;

/**
 * Device info parsed from raw bytes.
 */
public class DeviceInfo {

    public int firmwareMinor = -1;
    public int firmwareMajor = -1;
    public long firmwarePatch = -1;
    public int activeDataCopy = -1;
    public long callLogWritePage = -1;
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

        // Indices 0 through 14 are read; longer arrays pass and their extra bytes are ignored.
        int neededSize = 15;
        if (data.length < neededSize) {
            LogHelper.logError(this, "Data has incorrect size - " + data.length);
            throw new Throwable("Error parsing device info");
        }

        rawData = data;

        // Bytes are signed, so each is masked with 0xFF before it is shifted.
        firmwareMinor       = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
        firmwareMajor       = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
        // The top byte is widened to long before shifting, so a top byte of 0x80 yields 2147483648
        // rather than a negative int.
        firmwarePatch       = ((long) (data[7] & 0xFF) << 24) | ((data[6] & 0xFF) << 16) | ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);

        activeDataCopy      = data[8] & 0xFF;
        callLogWritePage    = ((data[10] & 0xFF) << 8) | (data[9] & 0xFF);
        // Unlike the other multi-byte fields this one is big-endian: bytes 0x01, 0x02 give 258.
        buildNumber         = ((data[11] & 0xFF) << 8) | (data[12] & 0xFF);

        int capMask = ((data[14] & 0xFF) << 8) | (data[13] & 0xFF);
        capabilities = new DeviceCapabilities(capMask);

        if (firmwareMinor < 0 || firmwareMajor < 0 || firmwarePatch < 0) {
            throw new Throwable("Bad data from device");
        }
    }

}
