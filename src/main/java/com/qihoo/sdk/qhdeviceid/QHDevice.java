/*
 * Holds the SDK's static configuration and resolves device identifiers by numeric type.
 * getDeviceId dispatches on that type. Some types read raw values straight from DeviceIdProvider.
 * Others go through a lazily built DeviceIdManager that combines settings, shared-cache and
 * external-file sources: it prefers a stored id, falls back to hashing a raw one, and saves again
 * when a refresh is due. The stores, the file observer and the permission map are static and
 * shared by all callers. Store creation is guarded by the class monitor, which the synchronized
 * getDm1Store also uses.
 */
package com.qihoo.sdk.qhdeviceid;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import app.deviceid.DeviceIdManager;
import app.deviceid.DeviceIdProvider;
import app.deviceid.DeviceResetTask;
import app.deviceid.IdStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class QHDevice {
    public static final int IDT_M1 = 0x14;
    public static final int IDT_M2 = 0x15;
    public static final int IDT_QDID = 0x17;
    public static final int IDT_DM1 = 0x18;
    public static String channel = "360";
    public static String appKey;
    public static final String sdkVersion = "2.6.7_1";
    public static boolean logEnabled;
    public static int cacheLimit;
    /** Folder on external storage that holds the shared id files (.deviceId, .iddata). */
    public static String externalDirName = "qhDeviceSDK";

    /**
     * A key absent from this map counts as permitted; see checkPermission.
     */
    public static final Map<String, Boolean> permissionControls = new HashMap<>();

    /**
     * Same as saveDeviceId: writes the DM1 id again from the current raw device id.
     */
    public static void refreshDeviceId(Context context){
        saveDeviceId(context);
    }

    /**
     * 设置某项权限是否允许，未设置的默认允许
     *
     * @param key    权限项
     * @param permit 是否允许
     */
    public static void addPermissionControl(String key, Boolean permit) {
        // A null permit can be stored, and checkPermission treats it as allowed.
        permissionControls.put(key, permit);
    }

    /**
     * Volatile so that the double-checked creation in getDeviceId sees a fully constructed
     * observer.
     */
    public static volatile DeviceFileObserver fileObserver = null;
    public static DeviceIdManager androidIdStore;
    public static DeviceIdManager imeiStore;
    public static DeviceIdManager dm1Store;
    public static DeviceIdManager serialNoStore;

    /**
     * Invoked by DeviceFileObserver after the cache file is moved in; it goes through getDm1Store,
     * so the store is created first if needed.
     */
    public static void flushDm1Store(Context context){
        getDm1Store(context).clearDeviceId();
    }

    /**
     * Static synchronized, so it shares the QHDevice.class lock with the store-building blocks in
     * getDeviceId, and the DM1 manager is built at most once.
     */
    public static synchronized DeviceIdManager getDm1Store(Context context){
        if(dm1Store == null){
            dm1Store = new DeviceIdManager();
            dm1Store.addSource(new DeviceIdManager.SettingIdSource(context, true, "DC_DeviceId_D_M1"));
            dm1Store.addSource(new DeviceIdManager.CacheIdSource(context, true, "SP_DM1"));
            dm1Store.addSource(new DeviceIdManager.ExternalIdSource(context, true, ".deviceId", "FILE_DM1"));
            dm1Store.sortSources();
        }
        return dm1Store;
    }

    /**
     * Only an explicit false denies; a missing key or a stored null counts as allowed.
     */
    public static boolean checkPermission(String key) {
        Boolean retToken = permissionControls.get(key);
        return retToken == null || retToken;
    }

    /**
     * Writes the MD5 hex of the raw device id into the DM1 store; when no raw id is available,
     * nothing is written.
     */
    public static void saveDeviceId(Context context){
        DeviceIdManager deviceIdManager = getDm1Store(context);
        String imei = DeviceIdProvider.getDeviceId(context);
        if(!TextUtils.isEmpty(imei)){
            deviceIdManager.saveDeviceId(DeviceIdProvider.md5Hex(imei));
        }
    }

    /**
     * 获取设备号
     *
     * @param context      上下文context
     * @param deviceIdType 调用此方法：传入用户需要的id类型，如果没有则返回空字符串
     * @return 设备号
     */
    @Deprecated
    public static String getDeviceId(Context context, int deviceIdType) {
        // Stays empty for any type with no branch below, and for any exception.
        String deviceId = "";
        // The observer and the stores live in static fields, so they are given the application
        // context rather than the caller's.
        final Context ctx = context.getApplicationContext();
        try {
            // Double-checked locking: once the observer exists, the volatile read lets callers
            // skip the lock.
            if (fileObserver == null) {
                synchronized (QHDevice.class){
                    if (fileObserver == null) {
                        fileObserver = new DeviceFileObserver(ctx,
                                IdStore.getFilesSdkDir(ctx));
                        fileObserver.startWatching();
                    }
                }
            }
            // Type 9 reads a value cached under the key M2, with an empty default.
            if (deviceIdType == 9) {
                deviceId = IdStore.getCacheValue(ctx, "M2", "");
            } else if (deviceIdType == 1) {
                synchronized (QHDevice.class) {
                    if (androidIdStore == null) {
                        androidIdStore = new DeviceIdManager();
                        androidIdStore.addSource(new DeviceIdManager.SettingIdSource(ctx,
                                true, "360DC_DeviceID"));
                        androidIdStore.addSource(new DeviceIdManager.CacheIdSource(ctx,
                                true, "360DC_DeviceID"));
                        androidIdStore.addSource(new DeviceIdManager.ExternalIdSource(ctx,
                                true, ".iddata", null));
                        androidIdStore.sortSources();
                    }
                }
                List<String> ids = DeviceIdProvider.collectDeviceIds(ctx, androidIdStore);
                // Sorting makes the joined string independent of source order. For example, ids b
                // and a give ",a,b", and substring(1) drops the leading comma to give "a,b".
                Collections.sort(ids);
                StringBuilder buf = new StringBuilder();
                for (String id : ids) {
                    buf.append(",").append(id);
                }
                if (buf.length() > 0) {
                    deviceId = buf.substring(1);
                    DeviceIdProvider.logError("QHDevice", "AndroidID=" + deviceId, null);
                }
                // When the store reports a refresh is due, the joined list is saved, even if
                // empty, and the time is recorded under LastTime_ plus the type, here LastTime_1.
                if (androidIdStore.isRefreshDue(ctx, deviceIdType)) {
                    androidIdStore.saveDeviceId(deviceId);
                    IdStore.putCacheValue(ctx, "LastTime_" + deviceIdType,
                            System.currentTimeMillis());
                }
                // With more than ten ids the reply is trimmed: the current Android ID comes first,
                // then up to nine others taken from a random start.
                if (ids.size() > 10) {
                    String curId = DeviceIdProvider.getAndroidId(ctx);
                    ids.remove(curId);
                    int count = ids.size();
                    // Doubling the list lets the window wrap around. For example, 12 ids minus the
                    // current one leave count 11, the list grows to 22, and pos 8 reads indexes 8
                    // to 16, which are the originals 8, 9, 10 and 0 to 5. Count is at least 10
                    // here, so nextInt gets a positive bound.
                    ids.addAll(ids);
                    Random random = new Random();
                    int pos = random.nextInt(count);
                    buf = new StringBuilder(curId);
                    for(int i=pos; i<ids.size() && i<pos+9; i++){ //从随机位置起最多追加9条
                        // A substring check: an id whose text already appears anywhere in the
                        // buffer, including the current id, is skipped, so fewer than nine may be
                        // appended.
                        if(buf.indexOf(ids.get(i)) < 0){
                            buf.append(",").append(ids.get(i));
                        }
                    }
                    // Returns directly, so the joined string built above is not the result in this
                    // case.
                    return buf.toString();
                }
            } else if (deviceIdType == 2) {
                synchronized (QHDevice.class) {
                    if (serialNoStore == null) {
                        serialNoStore = new DeviceIdManager();
                        serialNoStore.addSource(new DeviceIdManager.SettingIdSource(ctx,
                                false, "360DC_DeviceId_SerialNo"));
                        serialNoStore.addSource(new DeviceIdManager.CacheIdSource(ctx,
                                false, "SerialNo"));
                        serialNoStore.addSource(new DeviceIdManager.ExternalIdSource(ctx,
                                false, ".deviceId", "SerialNo"));
                        serialNoStore.sortSources();
                    }
                }
                // Prefers a stored id. Only when none is stored is the raw serial hashed to MD5
                // hex; an empty raw value stays empty.
                deviceId = serialNoStore.getBestDeviceId();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = DeviceIdProvider.getSerialNo(ctx);
                    if (!TextUtils.isEmpty(deviceId)) {
                        deviceId = DeviceIdProvider.md5Hex(deviceId);
                    }
                }
                // Unlike the IMEI branch, this saves even an empty id when a refresh is due.
                if (serialNoStore.isRefreshDue(ctx, deviceIdType)) {
                    serialNoStore.saveDeviceId(deviceId);
                    IdStore.putCacheValue(ctx, "LastTime_" + deviceIdType,
                            System.currentTimeMillis());
                }
            } else if (deviceIdType == IDT_M1) {
                synchronized (QHDevice.class) {
                    if(imeiStore == null){
                        imeiStore = new DeviceIdManager();
                        imeiStore.addSource(new DeviceIdManager.SettingIdSource(ctx,
                                false, "360DC_DeviceId_IMEI"));
                        imeiStore.addSource(new DeviceIdManager.CacheIdSource(ctx,
                                false, "IMEI"));
                        imeiStore.addSource(new DeviceIdManager.ExternalIdSource(ctx,
                                false, ".deviceId", "IMEI"));
                        imeiStore.sortSources();
                    }
                }
                deviceId = imeiStore.getBestDeviceId();
                // If there is no raw IMEI after ten minutes of uptime, the branch falls through
                // with an empty id, and the check below keeps that from being saved.
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = DeviceIdProvider.getDeviceId(ctx);
                    if (!TextUtils.isEmpty(deviceId)) {
                        deviceId = DeviceIdProvider.md5Hex(deviceId);
                    } else if(SystemClock.elapsedRealtime() < 600 * 1000){ //开机10分钟以内，系统可能未初始化
                        DeviceIdProvider.logError("QHDevice", "获取失败，系统可能未初始化", null);
                        return "";
                    }
                }
                if (!TextUtils.isEmpty(deviceId) &&
                        imeiStore.isRefreshDue(ctx, deviceIdType)) {
                    imeiStore.saveDeviceId(deviceId);
                    IdStore.putCacheValue(ctx, "LastTime_" + deviceIdType,
                            System.currentTimeMillis());
                }
                // Reads the store again after saving, so the caller gets whichever id the store
                // ranks best, which may differ from the value just computed.
                deviceId = imeiStore.getBestDeviceId();
            } else if(deviceIdType == IDT_DM1){
                DeviceIdManager deviceIdManager = getDm1Store(ctx);
                deviceId = deviceIdManager.getBestDeviceId();
                // With nothing stored, the hashed raw IMEI is saved; if there is no raw IMEI, the
                // empty value itself is saved, with no refresh-time check.
                if(TextUtils.isEmpty(deviceId)){
                    String imei = DeviceIdProvider.getDeviceId(ctx);
                    if(!TextUtils.isEmpty(imei)){
                        deviceId = DeviceIdProvider.md5Hex(imei);
                    } else {
                        deviceId = imei;
                    }
                    deviceIdManager.saveDeviceId(deviceId);
                }
            }  else if (deviceIdType == IDT_M2) {
                // Types IDT_M2, 5, 6 and 7 return their provider value unchanged, with no hashing
                // or saving here.
                return DeviceIdProvider.getStableId(ctx);
            } else if (deviceIdType == 5) {
                return DeviceIdProvider.getAndroidId(ctx);
            } else if (deviceIdType == 6) {
                return DeviceIdProvider.getSerialNo(ctx);
            } else if (deviceIdType == 7) {
                return DeviceIdProvider.getDeviceId(ctx);
            }

        } catch (Throwable e) {
            // Any failure, including one during store construction or a provider call, is logged
            // and turns the result into an empty string.
            DeviceIdProvider.logError("QHDevice", "", e);
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Maps each name to the integer code getDeviceId dispatches on; MAC (3) and QDID (IDT_QDID)
     * have no branch there, so they yield an empty string.
     */
    @Deprecated
    public enum DataType {
        IMEI(IDT_M1),
        AndroidID(1),
        SerialNo(2),
        MAC(3),
        M2(IDT_M2),
        QDID(IDT_QDID);
        public final int value;

        DataType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    // 调用此方法：传入用户需要的id类型，如果没有则返回空字符串
    @Deprecated
    public static String getDeviceId(Context context, DataType deviceIdType) {
        // Passes the application context and the enum's code on to the integer overload.
        return getDeviceId(context.getApplicationContext(), deviceIdType.getValue());
    }

    // 上限大于180时按180计，非正数时不修改
    public static void init(String key, String cha, int max, boolean log) {
        appKey = key;
        // An empty or null channel keeps the current channel.
        if (!TextUtils.isEmpty(cha)) {
            channel = cha;
        }
        // For example, max 200 gives 180, max 30 gives 30, and max 0 or -5 keeps the earlier
        // value, which starts at 0.
        if ((max > 0) && (max <= 180))
            cacheLimit = max;
        else if (max > 180)
            cacheLimit = 180;
        logEnabled = log;
    }

    /**
     * Runs the reset on DeviceIdProvider's executor and returns at once; a failure to create or
     * submit the task is swallowed, and the task's outcome is not reported back.
     */
    public static void reset(Context context, int resetType) {
        try {
            final Context ctx = context.getApplicationContext();
            DeviceResetTask command = new DeviceResetTask(resetType, ctx);
            DeviceIdProvider.executor.submit(command);
        } catch (Throwable ignored) {

        }
    }
}
