package com.qihoo360.ld.sdk.util;

public final class HexUtil {
    public static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits a byte: {0x0a, (byte) 0xff} gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // & 15 after the shift drops the sign bits. (byte) 0xff >> 4 is -1, and -1 & 15 = 15,
            // which gives 'F'.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 15];
            out[2 * i + 1] = DIGITS[bytes[i] & 15];
        }
        return new String(out);
    }
}
