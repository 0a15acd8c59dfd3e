package unnamed;

import java.util.Arrays;

/**
 * Message header parsed from raw bytes.
 */
public class MessageHeader {

    /**
     * Reason code of the call
     */
    public byte reason = (byte) 0xFF;
    /**
     * Number of the caller, as array of 8 bytes.
     */
    public byte[] number = new byte[0];
    /**
     * Month of the call (1 to 12)
     */
    public byte month = (byte) 0xFF;
    /**
     * Day of the month of the call
     */
    public byte day = (byte) 0xFF;
    /**
     * Hour of the call (0 to 23)
     */
    public byte hour = (byte) 0xFF;
    /**
     * Minute of the call
     */
    public byte minute = (byte) 0xFF;

    /**
     * On null or short data every field keeps its 0xFF default and number stays empty, so
     * isUnknownCaller and isPrivateCaller both return false.
     */
    public MessageHeader(byte[] data) {
        if (data == null) {
            LogHelper.logError(this, "Data is null!");
            return;
        }

        // number (8 bytes), month, day, hour, minute and reason
        int needSize = 13;

        if (data.length < needSize) {
            LogHelper.logError(this, "Data has incorrect size - " + data.length);
            return;
        }

        // Only the first 13 bytes are read; any extra bytes are ignored.
        number      = Arrays.copyOfRange(data, 0, 8);

        month       = data[8];
        day         = data[9];
        hour        = data[10];
        minute      = data[11];
        reason      = data[12];
    }

    /**
     * Check if the call came from an unknown caller
     */
    public boolean isUnknownCaller() {
        // The type depends on the first number byte plus a zero reason; the length guard covers an
        // unparsed header.
        return (number.length > 0) && (number[0] == (byte) 0xDD) && (reason == (byte) 0x00);
    }

    /**
     * Check if the call came from a private caller
     */
    public boolean isPrivateCaller() {
        return (number.length > 0) && (number[0] == (byte) 0xCC) && (reason == (byte) 0x00);
    }

}
