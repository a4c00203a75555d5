package com.pelratec.earphone.utils;

/**
 * Byte helpers for the BLE frames: hex text, byte concatenation, endian conversion and checksum.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /**
     * Two upper-case hex digits per byte, separated by a space when addSpace is set; "" for null.
     */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return "";
        }
        // Three characters per byte is enough for the spaced form.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            // The mask after the shift drops the sign bits of a negative byte, so (byte) -1 gives
            // "FF" and not a minus sign.
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Concatenates the arrays in order into a new array; null arrays are skipped.
     */
    public static byte[] mergeBytes(byte[]... parts) {
        // If every part is null or empty, the result is an empty array.
        int length = 0;
        for (byte[] part : parts) {
            length += part == null ? 0 : part.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, result, pos, part.length);
                pos += part.length;
            }
        }
        return result;
    }

    public static byte[] intToTwoBytesLittleEndian(int value) {
        // Only the low 16 bits are kept: 0x1234 gives {0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] intToTwoBytesBigEndian(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToFourBytesLittleEndian(int value) {
        // Low byte first: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Unsigned value of bytes[0] (low) and bytes[1] (high). */
    public static int twoBytesToIntLittleEndian(byte[] bytes) {
        // Needs at least two bytes. {0x34, 0x12} gives 0x1234.
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
    }

    public static int fourBytesToIntLittleEndian(byte[] bytes) {
        // The top byte lands in the sign bit, so values above 0x7FFFFFFF come back negative.
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
    }

    /**
     * Checksum of the wallpaper protocol: the sum of all bytes read unsigned, kept to 16 bits and
     * returned little-endian in two bytes (the device echoes it back as a two-byte LE field).
     */
    public static byte[] sum(byte[] data) {
        int total = 0;
        if (data != null) {
            for (byte b : data) {
                // {0xFF, 0x02} sums to 257 and gives {0x01, 0x01}; null or empty data gives {0,
                // 0}. On huge input the int may wrap, but its low 16 bits stay correct.
                total += b & 0xFF;
            }
        }
        return intToTwoBytesLittleEndian(total & 0xFFFF);
    }
}
