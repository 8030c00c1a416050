/*
 * Wraps SPUtils with static getters and setters for string and long values, passing each context
 * through GlobalConfig.getSafeContext first. The plain getString, putString and putLong pass a
 * null app key with expiry turned on. Header extension tags live in ten slots under numbered keys.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;

import internal.util.text.builder.PathUtil;

import java.util.HashMap;

/**
 * 封装数据存取操作
 */
public final class ReportStorage {

    public static void init() {
    }

    /**
     * Gives the key joined to the app key through PathUtil.concat, or the key alone when the app
     * key is null.
     */
    public static String valueOrDefault(String appKey, String key) {
        return (appKey != null) ? PathUtil.concat(appKey, key) : key;
    }

    public static HashMap<String, Long> longValues = new HashMap<String, Long>();
    public static HashMap<String, String> stringValues = new HashMap<String, String>();

    public static String getString(Context ctx, String key, String defaultV) {
        return getStringWithKey(null, ctx, key, defaultV, true);
    }

    public static void putString(Context ctx, String key, String v) {
        putStringWithKey(null, ctx, key, v, true);
    }

    public static void putStringWithKey(String appKey, Context ctx, String key, String v, boolean expire) {
        valueOrDefault(appKey, key);
        SPUtils.putValueWithAppKey(GlobalConfig.getSafeContext(ctx), appKey, key, v, expire);
    }

    public static String getStringWithKey(String appKey, Context ctx, String key, String defaultV, boolean expire) {
        return SPUtils.getStringInFile(appKey, GlobalConfig.getSafeContext(ctx), key, defaultV, expire);
    }

    public static long getLong(Context ctx, String key, long defaultV) {
        // Uses a null app key; the default is boxed before the call.
        return SPUtils.getLong(null, GlobalConfig.getSafeContext(ctx), key, Long.valueOf(defaultV));
    }

    public static void putLong(Context ctx, String key, long v) {
        valueOrDefault(null, key);
        SPUtils.putValueInFile(null, GlobalConfig.getSafeContext(ctx), key, Long.valueOf(v), true);
    }

    public static String headerExtTagKey(int index) {
        // Slots are zero-based but keys one-based: index 0 maps to "header_ext_tag1", index 9 to
        // "header_ext_tag10".
        index = index + 1;
        return "header_ext_tag" + index;
    }

    public static void putHeaderExtTag(Context ctx, String value, int index) {
        String key = headerExtTagKey(index);
        putString(ctx, key, value);
    }

    public static String[] getHeaderExtTags(Context ctx) {
        final int MAX_COUNT = 10;
        // The array always has 10 entries; slots with no stored value stay null, so gaps are
        // possible.
        String[] tags = new String[MAX_COUNT];
        for (int i = 0; i < MAX_COUNT; i++) {
            String key = headerExtTagKey(i);
            String value = SPUtils.getString(ctx, key, null);
            if (value != null) {
                tags[i] = value;
            }
        }
        return tags;
    }

    public static void remove(Context context, String key) {
        // Removes the key through SPUtils with the safe context.
        SPUtils.removeValue(GlobalConfig.getSafeContext(context), key);
    }
}
