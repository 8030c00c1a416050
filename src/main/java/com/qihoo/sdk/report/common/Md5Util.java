/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters,
 * two per byte, or an empty string if hashing throws.
 */
package com.qihoo.sdk.report.common;

import java.security.MessageDigest;

public final class Md5Util {

    public static String md5(String plainText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(CommonUtil.toUtf8Bytes(plainText));
            byte[] digest = md.digest();
            StringBuffer buf = new StringBuffer(64);

            for (int i = 0; i < digest.length; i++) {
                // Java bytes are signed, so adding 256 maps a negative byte into 0 to 255: -1
                // becomes 255, giving "ff".
                int c = digest[i];
                if (c < 0) {
                    c += 256;
                }

                // Values below 16 get a leading zero, so 10 becomes "0a" and each byte always
                // gives two characters.
                if (c < 16) {
                    buf.append("0");
                }

                buf.append(Integer.toHexString(c));
            }

            return buf.toString();
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("MD5Utility", "getMD5 error",
                    e);
            return "";
        }
    }
}
