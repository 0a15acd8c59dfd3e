/*
 * Packs a digit string into 8 bytes of two-digit values and unpacks it again, and converts a long
 * to and from its 8 big-endian bytes. encodeDigits and decodeDigits are inverses for 1 to 16
 * digits.
 */
package unnamed;

import android.text.TextUtils;

public class BcdCodec {

    // Each byte holds two digits (00..99); 100..109 holds a single leading digit, 110 is padding
    public static String decodeDigits(byte[] bcd) {
        if (bcd.length != 8) {
            return null;
        } else {
            StringBuffer bcdStr = new StringBuffer(16);

            for(int i = 0; i < 8; ++i) {
                if (bcd[i] == 110) {
                    continue;
                }

                if (bcd[i] >= 100 && bcd[i] <= 109) {
                    bcdStr.append(bcd[i] - 100);
                } else {
                    if (bcd[i] < 0 || bcd[i] > 99) {
                        return null;
                    }

                    // A byte of 23 yields "23" and a byte of 5 yields "05", so every full byte
                    // adds two characters.
                    int digit1 = bcd[i] / 10;
                    int digit0 = bcd[i] - digit1 * 10;
                    bcdStr.append(digit1);
                    bcdStr.append(digit0);
                }
            }

            return bcdStr.toString();
        }
    }

    public static byte[] longToBytes(long x) {
        byte[] array = new byte[8];

        // Fills from the last index so the most significant byte comes first: 258 becomes
        // 0,0,0,0,0,0,1,2.
        for(int i = array.length - 1; i > -1; --i) {
            array[i] = (byte)((int)(255L & x));
            x >>>= 8;
        }

        return array;
    }

    // Packs up to 16 digits from the end, two per byte, leading bytes stay padding
    public static byte[] encodeDigits(String digits) {
        if (digits != null && !TextUtils.isEmpty(digits)) {
            StringBuffer ascii = new StringBuffer();

            for(int i = 0; i < digits.length(); ++i) {
                if (Character.isDigit(digits.charAt(i))) {
                    ascii.append(digits.charAt(i));
                }
            }

            int size = ascii.length();
            // Non-digits were dropped above, so "+1 (23)" counts as 3 digits; more than 16 digits
            // cannot fit in 8 bytes.
            if (size != 0 && size <= 16) {
                byte[] bcd = new byte[]{110, 110, 110, 110, 110, 110, 110, 110};
                int position = size - 1;

                // For "12345", 45 goes to byte 7 and 23 to byte 6, and the lone 1 becomes 10*10+1
                // = 101 in byte 5, which decodeDigits reads back as one digit.
                for(int i = 7; position > -1; --i) {
                    int digit0 = Character.digit(ascii.charAt(position), 10);
                    int digit1 = position > 0 ? Character.digit(ascii.charAt(position - 1), 10) : 10;
                    int digit = digit1 * 10 + digit0;

                    bcd[i] = (byte)digit;
                    position -= 2;
                }

                return bcd;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static Long bytesToLong(byte[] array) {
        if (array != null && array.length == 8) {
            long x = 0L;

            for(int i = 0; i < 8; ++i) {
                // The 0xFF mask stops negative bytes from sign-extending; the shift is skipped
                // after the last byte so eight bytes fill exactly 64 bits.
                x |= (long)array[i] & 0xFFL;
                if (i < 7) {
                    x <<= 8;
                }
            }

            return x;
        } else {
            return null;
        }
    }
}
