package unnamed;

import java.util.Arrays;

/**
 * Message header parsed from raw bytes.
 */
public class MessageHeader {

    /**
     * Flag byte of the header
     */
    public byte flag = (byte) 0xFF;
    /**
     * Serial number of this device, as array of 8 bytes.
     */
    public byte[] serial = new byte[0];
    /**
     * Channel number
     */
    public byte channel = (byte) 0xFF;
    /**
     * Sequence number
     */
    public byte sequence = (byte) 0xFF;
    /**
     * Message length
     */
    public byte length = (byte) 0xFF;
    /**
     * Checksum
     */
    public byte checksum = (byte) 0xFF;

    /**
     * On null or short data every field keeps its 0xFF default and serial stays empty, so
     * isTypeOne and isTypeTwo both return false.
     */
    public MessageHeader(byte[] data) {
        if (data == null) {
            LogHelper.logError(this, "Data is null!");
            return;
        }

        // serial (8 bytes), channel, sequence, length, checksum and flag
        int needSize = 13;

        if (data.length < needSize) {
            LogHelper.logError(this, "Data has incorrect size - " + data.length);
            return;
        }

        // Only the first 13 bytes are read; any extra bytes are ignored.
        serial      = Arrays.copyOfRange(data, 0, 8);

        channel     = data[8];
        sequence    = data[9];
        length      = data[10];
        checksum    = data[11];
        flag        = data[12];
    }

    /**
     * Check if message is of a type 1
     */
    public boolean isTypeOne() {
        // The type depends on the first serial byte plus a zero flag; the length guard covers an
        // unparsed header.
        return (serial.length > 0) && (serial[0] == (byte) 0xDD) && (flag == (byte) 0x00);
    }

    /**
     * Check if message is of a type 2
     */
    public boolean isTypeTwo() {
        return (serial.length > 0) && (serial[0] == (byte) 0xCC) && (flag == (byte) 0x00);
    }

}
