/*
 * Null-tolerant helpers for org.json objects that turn exceptions into a false return or a given
 * default. Several of them read or write the nested ext object that HeaderBuilder uses for extra
 * header fields.
 */
package com.qihoo.sdk.report.common;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtil {

    /**
     * Returns false for a null target or when put throws. A null value removes the key and still
     * returns true.
     */
    public static boolean putSafe(JSONObject msg, String key, Object value) {
        if (msg == null) {
            return false;
        }

        try {
            msg.put(key, value);
        } catch (Throwable ignore) {
            // DO nothing
            return false;
        }
        return true;
    }

    //写入header的ext字段
    public static boolean putExt(JSONObject header, String key, Object value) {
        // Creates the ext object on first use. If "ext" exists but is not an object, getJSONObject
        // throws and the method returns false.
        if (header == null) {
            return false;
        }

        try {
            JSONObject ext;
            if (header.has("ext")) {
                ext = header.getJSONObject("ext");
            } else {
                ext = new JSONObject();
                header.put("ext", ext);
            }

            return putSafe(ext, key, value);
        } catch (Throwable ignore) {
            // DO nothing
            return false;
        }
    }

    /**
     * Falls back to def for a null header, a missing ext, a missing key or any exception.
     */
    public static String getExtString(JSONObject header, String key, String def) {
        if (header == null) {
            return def;
        }
        try {
            if (header.has("ext")) {
                JSONObject ext = header.getJSONObject("ext");
                return getString(ext, key, def);
            }
        } catch (Throwable e) {
        }
        return def;
    }

    /**
     * Writes only when body already has the named object, and the value lands in that object's own
     * ext. For example, putNestedExt(b, "h", "x", 1) sets b.h.ext.x to 1.
     */
    public static boolean putNestedExt(JSONObject body, String ext, String key, Object value) {
        boolean ret = false;
        if (body == null) {
            return ret;
        }

        try {
            if (body.has(ext)) {
                JSONObject nest = body.getJSONObject(ext);
                ret = JsonUtil.putExt(nest, key, value);
            }
        } catch (Throwable e) {
            // DO nothing
        }

        return ret;
    }

    /**
     * A value of another type is coerced to a string by org.json. The default is returned only
     * when the key is absent or reading throws.
     */
    public static String getString(JSONObject headerObj, String key, String def) {
        if (headerObj == null) {
            return def;
        }
        try {
            if (headerObj.has(key)) {
                return headerObj.getString(key);
            }
        } catch (Throwable ignore) {
            CommonUtil.logErrorWithThrowable("JSONUtil", "", ignore);
        }
        return def;
    }

    /**
     * A value that cannot be coerced to a long throws; the error is logged and def is returned.
     */
    public static Long getLong(JSONObject headerObj, String key, Long def) {
        if (headerObj == null) {
            return def;
        }
        try {
            if (headerObj.has(key)) {
                return headerObj.getLong(key);
            }
        } catch (Throwable ignore) {
            CommonUtil.logErrorWithThrowable("JSONUtil", "", ignore);
        }
        return def;
    }

    /**
     * Returns false when msg is null or when the existing value under key is not an array;
     * otherwise it creates the array if needed and appends.
     */
    public static boolean appendToArray(JSONObject msg, String key, JSONObject obj) {
        try {
            JSONArray array;
            if (msg.has(key)) {
                array = msg.getJSONArray(key);
            } else {
                array = new JSONArray();
                msg.put(key, array);
            }

            array.put(obj);
        } catch (Throwable ignore) {
            return false;
        }
        return true;
    }
}
