package com.qihoo.sdk.report.storage;

import java.util.HashMap;

/**
 * Page depth and referer state that ReportFileStore carries from one flush to the next.
 */
public final class ActivityStateStore {
    public static final ActivityStateStore instance = new ActivityStateStore();

    public final HashMap<String, Object> values = new HashMap<>();

    public synchronized String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Null when the key is unset.
     */
    public synchronized Long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /**
     * A null value clears the key.
     */
    public synchronized void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
