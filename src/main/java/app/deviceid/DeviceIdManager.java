/*
 * Keeps one device identifier in sync across several storage places: a file on shared storage, a
 * system setting and an app cache. Each place is wrapped as a DeviceIdSource with a priority.
 * Callers register sources with addSource and order them with sortSources. getBestDeviceId then
 * walks the list and keeps the first non-empty id in the deviceId field, while saveDeviceId sets
 * that field and offers the value to each source. Each source remembers its last read value in
 * cachedId and will not overwrite a non-empty stored id unless it is updatable and the new value
 * differs.
 */
package app.deviceid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 管理设备ID的各个来源
 *
 */
public class DeviceIdManager {

    /**
     * Memoized result of getBestDeviceId or saveDeviceId; null means not yet resolved, and
     * clearDeviceId resets it so the next lookup rereads the sources.
     */
    public String deviceId = null;
    /**
     * Sources in lookup order; getBestDeviceId stops at the first one that yields a non-empty id,
     * so the order set by sortSources decides which stored value wins.
     */
    public List<DeviceIdSource> sources;

    /**
     * Tells whether at least four hours (14400000 ms) have passed since the timestamp stored under
     * "LastTime_" plus type in the JSON cache file. If the file is missing, empty or unparsable,
     * or lacks the key, last stays 0 and the result is true. For example, a stored time 3 hours
     * before now gives a difference of 10800000, below the limit, so the result is false.
     */
    public boolean isRefreshDue(Context context, int type) {
        long now = System.currentTimeMillis();
        long last = 0;
        String key = "LastTime_" + type;
        try {
            String str = IdStore.readCachedFile(context, IdStore.getFilesSdkDir(context), "dc_cache_file");
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                if (json.has(key))
                    last = json.getLong(key);
            }
        } catch (Throwable e) {
        }
        return now - last >= 14400000L;
    }

    public DeviceIdManager() {
        sources = new LinkedList<DeviceIdManager.DeviceIdSource>();
    }

    /**
     * Reads every source and maps its sourceName to the id it returned, using an empty string
     * where the id is null or empty. A source that throws is logged and left out of the map.
     * Sources sharing a sourceName overwrite each other, and the later one in the list wins.
     */
    public synchronized Map<String, String> getAllDeviceIds() {
        Map<String, String> map = new HashMap<String, String>();
        for (DeviceIdSource source : sources) {
            try {
                String id = source.readId();
                if (TextUtils.isEmpty(id)) {
                    id = "";
                    map.put(source.sourceName, id);
                } else {
                    // Only non-empty ids are logged, together with the source name.
                    DeviceIdProvider.logError("DeviceIdManager", source.sourceName + "=" + id, null);
                    map.put(source.sourceName, id);
                }
            } catch (Exception e) {
                DeviceIdProvider.logError("DeviceIdManager", "getAllDeviceId failed: ", e);
            }
        }
        return map;
    }

    public synchronized void addSource(DeviceIdSource source) {
        this.sources.add(source);
    }

    /**
     * Ignores null or empty ids, so a blank value never replaces the memoized one. Otherwise it
     * memoizes the id and offers it to each source. Each writeId decides for itself whether to
     * store the id, and a throwing source is logged without stopping the loop over the rest.
     */
    public synchronized void saveDeviceId(String deviceId) {
        if (deviceId == null || deviceId.length() == 0) {
            return;
        }
        this.deviceId = deviceId;
        for (DeviceIdSource source : sources) {
            try {
                source.writeId(this.deviceId);
            } catch (Exception e) {
                DeviceIdProvider.logError("DeviceIdManager", "saveDeviceId failed: ", e);
            }
        }
    }

    /**
     * 获取device id的逻辑： 按优先级遍历id sources，返回第一个能读取到device id的source 保存device id字段，即使这个id是从较低
     * 优先级的id source中读到。
     */
    public synchronized String getBestDeviceId() {
        // Once an id is known, the sources are not read again until clearDeviceId runs.
        if (deviceId != null) {
            return deviceId;
        }
        // A null or empty read, or an exception, falls through to the next source in the list.
        for (DeviceIdSource source : sources) {
            try {
                String id = source.readId();
                if (!TextUtils.isEmpty(id)) {
                    DeviceIdProvider.logError("DeviceIdManager", source.sourceName + "=" + id, null);
                    deviceId = id;
                    break;
                }

            } catch (Exception e) {
                DeviceIdProvider.logError("DeviceIdManager", "getBestDeviceId failed: ", e);
            }
        }

        // Callers get an empty string rather than null when no source had an id; deviceId stays
        // null, so the next call tries the sources again.
        if (deviceId == null) {
            return "";
        }
        return deviceId;
    }

    public synchronized void clearDeviceId() {
        deviceId = null;
        DeviceIdProvider.logError("DeviceIdManager", "set currentId =null", null);
    }

    /**
     * Reorders the list in place with PriorityComparator; unlike the list's other users, it takes
     * no lock on the manager.
     */
    public void sortSources() {
        Collections.sort(this.sources, new PriorityComparator(this));
    }

    /** 设备id源 */
    public static abstract class DeviceIdSource implements Comparable<Object> {

        /**
         * Compared by compareTo, where higher values sort earlier; the subclasses set 2 for the
         * file, 3 for the setting and 4 for the cache.
         */
        public int priority = 0;
        public String sourceName = null;
        /**
         * Last value read from the backing store by readId or writeId; writeId uses it to decide
         * whether it may overwrite.
         */
        public String cachedId = null;
        public Context context;
        /**
         * When false, writeId leaves an existing non-empty stored id in place.
         */
        public boolean updatable;

        public DeviceIdSource(PriorityComparator priorityComparator) {
        }

        public DeviceIdSource() {
        }

        /**
         * Returns true only when the id was actually stored.
         */
        public abstract boolean writeId(String id);

        @Override
        public int compareTo(Object o) {
            if (o instanceof DeviceIdSource) {
                // Subtracts this priority from the other's, so a higher priority sorts first. For
                // example, this at 4 against another at 2 gives 2 - 4 = -2, which places the
                // priority-4 source before. Objects that are not sources compare as equal.
                return ((DeviceIdSource) o).priority - priority;
            } else {
                return 0;
            }
        }

        public abstract String readId();

    }

    /** 文件夹Id source */
    public static class ExternalIdSource extends DeviceIdSource {

        /**
         * Reads the id from a file. With an empty jsonKey the whole file content is the id;
         * otherwise the id is one string entry of a JSON object in that file.
         */
        public ExternalIdSource(Context context, boolean updatable, String name, String jKey) {
            this.context = context;
            this.fileName = name;
            this.jsonKey = jKey;
            this.updatable = updatable;
            this.priority = 2;
            this.sourceName = "sdcard";
        }

        public final String fileName;
        public final String jsonKey;

        @Override
        public boolean writeId(String id) {
            // Without external storage write permission, the file is not touched and false is
            // returned.
            if (!DeviceIdProvider.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DeviceIdProvider.logError("DeviceIdManager", "not has permission android.permission.WRITE_EXTERNAL_STORAGE", null);
                return false;
            }

            try {
                if (!DeviceIdProvider.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    DeviceIdProvider.logError("DeviceIdManager", "not has permission android.permission.WRITE_EXTERNAL_STORAGE", null);
                } else {
                    // Refreshes cachedId from the file with the same parsing as readId, so the
                    // overwrite check below sees the current stored value. A missing file, bad
                    // JSON or missing key yields an empty string.
                    if (TextUtils.isEmpty(jsonKey))
                        cachedId = IdStore.readCachedFile(context, null, fileName);
                    else {
                        String value;
                        try {
                            String str = IdStore.readCachedFile(context, IdStore.getSdkDir(), fileName);
                            if (!TextUtils.isEmpty(str)) {
                                JSONObject json = new JSONObject(str);
                                if (json.has(jsonKey))
                                    value = json.getString(jsonKey);
                                else
                                    value = "";
                            } else {
                                value = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            value = "";
                        }
                        cachedId = value;
                    }
                }

            } catch (Exception e) {
                DeviceIdProvider.logError("DeviceIdManager", "failed: getExternStoreId file", null);
            }

            // An existing non-empty id blocks the write unless the source is updatable and the new
            // id differs; an empty stored id is always replaced.
            if (!TextUtils.isEmpty(cachedId)) {
                if (!updatable)
                    return false;
                else if (cachedId.equals(id))
                    return false;
            }

            try {
                // Writes either the whole file or only the JSON key, matching how readId reads it;
                // a failure returns false.
                if (TextUtils.isEmpty(jsonKey))
                    IdStore.writeCacheFile(context, null, fileName, id);
                else
                    IdStore.saveCacheValue(context, fileName, jsonKey, id);
            } catch (Exception e) {
                DeviceIdProvider.logError("DeviceIdManager", "failed: exter write id: " + id + " to file", null);
                return false;
            }

            return true;
        }

        @Override
        public String readId() {
            try {
                // Reading also checks the write permission, and returns an empty string when it is
                // missing.
                if (!DeviceIdProvider.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    DeviceIdProvider.logError("DeviceIdManager", "not has permission android.permission.WRITE_EXTERNAL_STORAGE", null);
                    return "";
                }

                // 根据json key来读取,若 jsonKey 为空，则直接获取整个文件的值
                if (TextUtils.isEmpty(jsonKey))
                    cachedId = IdStore.readCachedFile(context, null, fileName);
                else {
                    String value;
                    try {
                        String str = IdStore.readCachedFile(context, IdStore.getSdkDir(), fileName);
                        if (!TextUtils.isEmpty(str)) {
                            JSONObject json = new JSONObject(str);
                            if (json.has(jsonKey))
                                value = json.getString(jsonKey);
                            else
                                value = "";
                        } else {
                            value = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        value = "";
                    }
                    cachedId = value;
                }

                return cachedId;
            } catch (Exception e) {
                DeviceIdProvider.logError("DeviceIdManager", "failed: getExternStoreId file", null);
                return "";
            }
        }

    }

    /** 设置Id source */
    public static class SettingIdSource extends DeviceIdSource {
        /**
         * Name of the system setting that holds the id. One specific name switches to an encoded
         * copy kept under the name plus "_NEW".
         */
        public final String settingName;

        /**
         * Reads the id from Settings.System, with priority 3.
         */
        public SettingIdSource(Context context, boolean updatable, String name) {
            this.context = context;
            this.updatable = updatable;
            this.priority = 3;
            this.settingName = name;
            this.sourceName = "setting";
        }

        @Override
        public boolean writeId(String id) {
            if (!DeviceIdProvider.hasPermission(context, "android.permission.WRITE_SETTINGS")) {
                DeviceIdProvider.logError("DeviceIdManager", "not has permission android.permission.WRITE_SETTINGS", null);
                return false;
            }

            // From API 23 the manifest permission alone is not enough; Settings.System.canWrite
            // must also allow the write.
            boolean ok = true;
            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context)) {
                ok = false;
            }
            if (!ok) {
                DeviceIdProvider.logError("DeviceIdManager", "not has WRITE_SETTINGS permission", null);
                return false;
            }

            try {
                if (!DeviceIdProvider.hasPermission(context, "android.permission.WRITE_SETTINGS")
                        || (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context))) {
                    DeviceIdProvider.logError("DeviceIdManager", "not has permission android.permission.WRITE_SETTINGS", null);
                } else {
                    // For the special setting name, the id is read from the "_NEW" entry and
                    // decoded with DeviceIdProvider.xorWithKey. If that entry is empty but the
                    // plain entry has a value, the plain value is copied in encoded form to
                    // "_NEW", so later reads use the encoded entry.
                    if (this.settingName.equals("360DC_DeviceId_NEWID")) {
                        String curId = Settings.System.getString(context.getContentResolver(), settingName + "_NEW");
                        if (TextUtils.isEmpty(curId)) {
                            cachedId = Settings.System.getString(context.getContentResolver(), settingName);
                            if (!TextUtils.isEmpty(cachedId)) {
                                // 旧值编码后另存一份到 _NEW
                                Settings.System.putString(context.getContentResolver(), settingName + "_NEW", DeviceIdProvider
                                        .xorWithKey(cachedId));
                            }
                        } else {
                            // 原来有一份新值，那么解密
                            cachedId = DeviceIdProvider.xorWithKey(curId);
                        }
                    } else {
                        cachedId = Settings.System.getString(context.getContentResolver(), settingName);
                    }
                    if (TextUtils.isEmpty(cachedId)) {
                        DeviceIdProvider.logError("DeviceIdManager", "id from setting is empty" + Thread.getAllStackTraces(), null);
                    }
                }
            } catch (Exception e) {
                DeviceIdProvider.logError("DeviceIdManager", "get settings saved id failed: ", e);
            }

            // Same overwrite rule as the file source: an updatable source still skips a write of
            // an identical id.
            if (!TextUtils.isEmpty(cachedId)) {
                if (!updatable)
                    return false;
                else if (cachedId.equals(id))
                    return false;
            }

            // For the special name only the encoded "_NEW" entry is written, and the plain entry
            // keeps its old value.
            if (this.settingName.equals("360DC_DeviceId_NEWID")) {
                // 此时用新的方式存储一份
                Settings.System.putString(context.getContentResolver(), settingName + "_NEW", DeviceIdProvider.xorWithKey(id));
            } else {
                Settings.System.putString(context.getContentResolver(), settingName, id);
            }
            return true;
        }

        @Override
        public String readId() {
            try {
                // When permission is missing, the previous cachedId is returned without reading;
                // it is null if nothing was read before.
                if (!DeviceIdProvider.hasPermission(context, "android.permission.WRITE_SETTINGS")) {
                    DeviceIdProvider.logError("DeviceIdManager", "not has permission android.permission.WRITE_SETTINGS", null);
                    return cachedId;
                }

                boolean ok = true;
                if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context)) {
                    ok = false;
                }
                if (!ok) {
                    DeviceIdProvider.logError("DeviceIdManager", "not has permission android.permission.WRITE_SETTINGS", null);
                    return cachedId;
                }

                // Same migration as in writeId: on the first read the plain value is encoded into
                // "_NEW".
                if (this.settingName.equals("360DC_DeviceId_NEWID")) {
                    String curId = Settings.System.getString(context.getContentResolver(), settingName + "_NEW");
                    if (TextUtils.isEmpty(curId)) {
                        cachedId = Settings.System.getString(context.getContentResolver(), settingName);
                        if (!TextUtils.isEmpty(cachedId)) {
                            // 旧值编码后另存一份到 _NEW
                            Settings.System.putString(context.getContentResolver(), settingName + "_NEW", DeviceIdProvider
                                    .xorWithKey(cachedId));
                        }
                    } else {
                        // 原来有一份新值，那么解密
                        cachedId = DeviceIdProvider.xorWithKey(curId);
                    }
                } else {
                    cachedId = Settings.System.getString(context.getContentResolver(), settingName);
                }
                if (TextUtils.isEmpty(cachedId)) {
                    DeviceIdProvider.logError("DeviceIdManager", "id from setting is empty" + Thread.getAllStackTraces(), null);
                }

            } catch (Exception e) {
                // Errors are logged, and whatever cachedId holds at that point is returned.
                DeviceIdProvider.logError("DeviceIdManager", "get settings saved id failed: ", e);
            }
            return cachedId;
        }
    }

    /**
     * cache Id Source
     */
    public static class CacheIdSource extends DeviceIdSource {

        /**
         * Key under which IdStore keeps the id.
         */
        public final String cacheKey;

        /**
         * Cache-backed source with the highest priority, 4, so it sorts first.
         */
        public CacheIdSource(Context context, boolean updatable, String cacheKey) {
            this.updatable = updatable;
            this.context = context;
            this.priority = 4;
            this.cacheKey = cacheKey;
            this.sourceName = "cache";
        }

        @Override
        public boolean writeId(String id) {

            // Reads the current value with an empty-string default, so the overwrite check below
            // works on a non-null value.
            cachedId = IdStore.getCacheValue(context, cacheKey, "");
            if (TextUtils.isEmpty(cachedId)) {
                DeviceIdProvider.logError("DeviceIdManager", "get settings saved id failed: ", null);
            }

            if (!TextUtils.isEmpty(cachedId)) {
                if (!updatable)
                    return false;
                else if (cachedId.equals(id))
                    return false;
            }
            // The result of the store call is returned as the outcome of the write.
            return IdStore.putCacheValue(context, cacheKey, id);
        }

        @Override
        public String readId() {
            cachedId = IdStore.getCacheValue(context, cacheKey, "");
            if (TextUtils.isEmpty(cachedId)) {
                DeviceIdProvider.logError("DeviceIdManager", "get settings saved id failed: ", null);
            }
            return cachedId;
        }

    }
}
