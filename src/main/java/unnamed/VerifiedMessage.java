package unnamed;

import java.util.Arrays;

/**
 * Message with a header, page, offset and checksum validation.
 */
public class VerifiedMessage extends MessageHeader {

    public int page = 0;
    public int offset = 0;
    /**
     * Whether checksum of this message is valid.
     */
    public boolean checksumValid = false;

    public VerifiedMessage(byte[] data) {
        // The header comes from bytes 5 to 17. copyOfRange pads with zeros when data is shorter
        // than 18, so any input of at least 5 bytes yields a full 13-byte header.
        super(headerBytes(data));

        if (data == null || data.length < 5) {
            LogHelper.logError(this, "Data has incorrect size");
            return;
        }

        // Little-endian: data[2] = 0x34 and data[3] = 0x12 give 0x1234 = 4660.
        page = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
        offset = data[4] & 0xFF;

        if (data.length <= 18) {
            //No bytes after the header, assume checksum valid
            checksumValid = true;
            return;
        }

        //Compute two's complement checksum
        byte sum = 0;
        // The byte sum wraps mod 256, and the last byte must be its negation. For example, a sum
        // of 0x10 needs a last byte of 0xF0.
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }

        byte comp = (byte)((sum ^ 0xFF) + 1);

        checksumValid = comp == data[data.length - 1];
    }

    private static byte[] headerBytes(byte[] data) {
        if (data == null || data.length < 5) {
            return null;
        }
        return Arrays.copyOfRange(data, 5, 18);
    }

}
