/*
 * Serves device identifiers (IMEI, Android ID, serial number, LD id and OAID) behind a safe-mode
 * gate, and keeps each one found in static fields on DeviceIdCache so that later calls skip the
 * store. init must run before any other method, because it alone sets the context, config, cache,
 * safe-mode helper and cloud config manager. The synchronous getters first check safe mode and,
 * for hardware ids, the OS version. They then try the static copy, and only after that fetch from
 * the cache store. OAID is fetched on a shared executor and delivered through a callback. Cloud
 * config status changes arrive through onActive, which refreshes or disables safe mode.
 */
package com.qihoo360.ld.sdk.internals;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import app.tasks.OaidTask;

import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.LDConfig;
import com.qihoo360.ld.sdk.util.LDLog;
import com.qihoo360.ld.sdk.utils.SdkConstants;
import com.qihoo360.ld.sdk.utils.ThreadPools;

import java.util.concurrent.ExecutorService;

public final class DeviceIdProvider implements CloudConfigManager.CloudConfigListener,
        DeviceIdSource {

    /**
     * Static, so every provider shares one executor; getOaid returns before the OAID is known.
     */
    public static ExecutorService executor = ThreadPools.newExecutor();

    public LDConfig config;
    public Context context;
    public DeviceIdCache cache;
    public CloudConfigManager cloudConfig;
    public SafeModeHelper safeModeManager;

    public static DeviceIdCache getCache(DeviceIdProvider provider) {
        return provider.cache;
    }

    // region 公开接口的实现
    @Override
    public final String getImei() {
        try {
            // Safe mode blocks IMEI outright, with no opt-in flag like the ones Android ID and
            // OAID have.
            if (config.isEnableSafeMode()) {
                LDLog.warn("getDeviceId now is safe mode");
                return null;
            }
            // Android 10 及以上无法获取 IMEI
            if (Build.VERSION.SDK_INT >= 29) {
                LDLog.warn("current os version is not support imei");
                return null;
            }
            // An empty string counts as not cached, so an empty result is fetched again on every
            // call.
            if (!TextUtils.isEmpty(DeviceIdCache.imei)) {
                LDLog.debug(" user memory cache imei/meid");
                return DeviceIdCache.imei;
            }
            // The result is written to a static field, so all providers share it once it is
            // non-empty.
            return DeviceIdCache.imei = cache.fetch(cache.store, DataType.IMEI, 2L);
        } catch (Throwable e) {
            LDLog.error("getDeviceId", e);
            // The caller gets only the operation name; the cause appears only in the log.
            throw new RuntimeException("getDeviceId");
        }
    }

    @Override
    public final String getAndroidId() {
        try {
            // In safe mode, Android ID is still returned when isEnableAndroidIdInSafeMode is set.
            if (config.isEnableSafeMode() && !config.isEnableAndroidIdInSafeMode()) {
                LDLog.warn("getAndroidId is disable in safe mode");
                return null;
            }
            if (!TextUtils.isEmpty(DeviceIdCache.androidId)) {
                LDLog.debug(" user memory cache androidID");
                return DeviceIdCache.androidId;
            }
            return DeviceIdCache.androidId = cache.fetch(cache.store, DataType.ANDROID_ID, 3L);
        } catch (Throwable e) {
            LDLog.error("getAndroidId", e);
            throw new RuntimeException("getAndroidId");
        }
    }

    @Override
    public final String getSerialNo() {
        try {
            if (config.isEnableSafeMode()) {
                LDLog.warn("getSerial now is safe mode");
                return null;
            }
            // Android 10 及以上无法获取序列号
            if (Build.VERSION.SDK_INT >= 29) {
                LDLog.warn("current os version is not support serNo");
                return null;
            }
            if (!TextUtils.isEmpty(DeviceIdCache.serialNo)) {
                LDLog.debug(" user memory cache serNo");
                return DeviceIdCache.serialNo;
            }
            return DeviceIdCache.serialNo = cache.fetch(cache.store, DataType.SERIAL_NO, 2L);
        } catch (Throwable e) {
            LDLog.error("getSerial", e);
            throw new RuntimeException("getSerial");
        }
    }

    @Override
    public final String getLdId() {
        try {
            if (!TextUtils.isEmpty(DeviceIdCache.ldId)) {
                LDLog.debug(" user memory cache LDId");
                return DeviceIdCache.ldId;
            }
            // LD id has no safe-mode or OS-version check and is read with fetchDirect instead of
            // fetch.
            return DeviceIdCache.ldId = cache.fetchDirect(cache.store, DataType.LDID);
        } catch (Throwable e) {
            LDLog.error("getLDId", e);
            throw new RuntimeException("getLDId");
        }
    }

    @Override
    public final boolean isCloudConfigReady() {
        try {
            // Unlike the getters, a failure here is reported as false rather than thrown.
            return DeviceIdCache.isCloudConfigReady(context);
        } catch (Throwable e) {
            LDLog.error("isCloudConfigReady", e);
            return false;
        }
    }
    // endregion

    // region 内部逻辑接口
    @Override
    public final void init(Context context, LDConfig config) {
        // 自定义外部配置
        this.context = context;
        this.config = config;
        // Prefixes the static permission with the package name; each init call prepends it again.
        SdkConstants.permission = context.getPackageName() + SdkConstants.permission;

        this.cache = new DeviceIdCache(this.context, config);
        this.safeModeManager = new SafeModeHelper(context, config);

        cloudConfig = new CloudConfigManager();
        // The provider is registered before load, so onActive can receive any status that load
        // reports to listeners.
        cloudConfig.listeners.add(this);
        cloudConfig.load(this.context);
        safeModeManager.refresh();
    }

    @Override
    public final void getOaid(DeviceIdCallback callback) {
        try {
            if (callback == null) {
                LDLog.warn("getOAID callback is null ");
                return;
            }

            // The callback receives null instead of nothing, so a waiting caller still completes.
            if (config.isEnableSafeMode() && !config.isEnableOaidInSafeMode()) {
                LDLog.warn("getOAID is disable in safe mode");
                callback.onValue(null);
                return;
            }
            executor.submit(new OaidTask(this, callback));
        } catch (Throwable e) {
            // Exceptions are only logged, and the callback is not invoked in that case.
            LDLog.error("getOAID", e);
        }
    }

    @Override
    public final void disableSafeMode() {
        try {
            final Intent intent = new Intent(SafeModeHelper.ACTION_DISABLE_SAFE_MODE);
            // The broadcast is limited to receivers holding the package-prefixed permission set in
            // init, and it is sent before the local config changes.
            context.sendBroadcast(intent, SdkConstants.permission);

            config.disableSafeMode();
            safeModeManager.refresh();
        } catch (Exception e) {
            LDLog.debug("disableSafeMode");
        }
    }
    // endregion

    // region 监听器回调
    @Override
    public final void onActive(int status) {
        try {
            LDLog.debug("onActive:type %d ", status);
            // Statuses 1 and 2 re-evaluate safe mode. Status 3 only clears it in config, with no
            // broadcast or refresh. Any other value is ignored.
            switch (status) {
                case 1:
                case 2:
                    safeModeManager.refresh();
                    break;
                case 3:
                    config.disableSafeMode();
                    break;
            }
        } catch (Throwable e) {
            LDLog.error("onActive", e);
        }
    }

    // endregion
}
