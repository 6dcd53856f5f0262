package com.intel.xml.util.impl;

/**
 * Small helpers for strings.
 */
public final class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /**
     * @return <code>true</code> if the string is null or empty
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return the string, or the default value if the string is null
     */
    public static String defaultString(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    /**
     * Writes the first bytes of an array in hex, for logging. A length beyond the array is cut
     * to the array length.
     * 
     * @param b the bytes
     * @param len the number of bytes to write
     * @return the bytes as space-separated hex pairs
     */
    public static String toHexString(byte[] b, int len) {
        // A negative len makes the loop skip, giving an empty string.
        if (len > b.length) {
            len = b.length;
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Every pair, the first too, is preceded by a space: {0x1A, 0x02} gives " 1a 02".
            sb.append(' ');
            // The shift sign-extends a negative byte, so the mask keeps only the high nibble: byte
            // 0xFF gives index 15, "f".
            sb.append(HEX_DIGITS[(b[i] >> 4) & 0xF]);
            sb.append(HEX_DIGITS[b[i] & 0xF]);
        }
        return sb.toString();
    }
}
