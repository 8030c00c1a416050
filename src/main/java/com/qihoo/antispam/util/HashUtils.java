/*
 * Turns strings into lowercase hexadecimal MD5 digests, giving an empty string instead of a digest
 * for placeholder-like inputs and on any failure. hashPrefixes runs md5Hex on at most eight
 * leading characters of each string in a set. Each method first asks PatchProxy and, if the result
 * is supported, returns that result instead of running its own body.
 */
package com.qihoo.antispam.util;

import android.text.TextUtils;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HashUtils {
    public static ChangeQuickRedirect changeQuickRedirect;

    public static String md5Hex(String value) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{value}, null, changeQuickRedirect, true, 339, new Class[]{String.class}, String.class);
        if (patchResult.isSupported) {
            return (String) patchResult.result;
        }
        String hex = "";
        try {
            if (TextUtils.isEmpty(value)) {
                return "";
            }
            // Besides empty input, "unknown" and "null" in any letter case, "0" and "[]" also map
            // to "" rather than a digest.
            if (value.isEmpty() || value.equals("") || value.equals("unknown") || value.equalsIgnoreCase("unknown")
                    || value.equals("0") || value.equalsIgnoreCase("null") || value.equals("[]")) {
                return "";
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(value.getBytes("UTF-8"));
            hex = bytesToHex(md5.digest());
            // MD5 of empty input
            if (hex.equalsIgnoreCase("d41d8cd98f00b204e9800998ecf8427e")) {
                hex = "";
            }
        } catch (Throwable th) {
            // Any failure is logged at error level and leaves hex as "", so no exception reaches
            // the caller.
            HolmesLogger.error(th, null, new Object[0]);
        }
        return hex;
    }

    public static String bytesToHex(byte[] bytes) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{bytes}, null, changeQuickRedirect, true, 340, new Class[]{byte[].class}, String.class);
        if (patchResult.isSupported) {
            return (String) patchResult.result;
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : bytes) {
            // Masking maps the signed byte into 0..255: byte -1 becomes 255 and prints "ff", while
            // 10 gets a leading zero and prints "0a", so every byte gives two characters.
            int i = b & 255;
            if (i < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(i));
        }
        return sb.toString();
    }

    public static Set hashPrefixes(Set set) {
        PatchProxyResult patchResult = PatchProxy.proxy(new Object[]{set}, null, changeQuickRedirect, true, 342, new Class[]{Set.class}, Set.class);
        if (patchResult.isSupported) {
            return (Set) patchResult.result;
        }
        // A null or empty set yields null, not an empty set.
        if (set == null || set.isEmpty()) {
            return null;
        }
        HashSet hashSet = new HashSet(2);
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String value = (String) it.next();
            // "abcdefghij" is hashed as "abcdefgh"; shorter strings are hashed whole, and equal
            // results collapse into one set entry.
            if (value.length() >= 8) {
                hashSet.add(md5Hex(value.substring(0, 8)));
            } else {
                hashSet.add(md5Hex(value));
            }
        }
        return hashSet;
    }
}
