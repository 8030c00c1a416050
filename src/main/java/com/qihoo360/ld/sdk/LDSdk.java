package com.qihoo360.ld.sdk;

import android.content.Context;

import com.qihoo360.ld.sdk.internals.DeviceIdProvider;
import com.qihoo360.ld.sdk.util.LDLog;

/**
 * Entry point of the LD SDK: the device ids (IMEI, Android id, serial, LDID, OAID) that one
 * DeviceIdProvider serves behind its safe-mode gates.
 */
public final class LDSdk {
    public static final String SDK_VERSION = "1.0.0";
    /**
     * Every getter shares this one instance, and init configures it.
     */
    public static DeviceIdProvider provider = new DeviceIdProvider();
    public static boolean initialized;

    // DeviceIdProvider.init prefixes a shared static, so only the first call is carried out.
    public static synchronized void init(Context context, LDConfig config) {
        if (initialized) {
            LDLog.warn("LDSdk is already initialized");
            return;
        }
        // Only the application context is passed on, so an Activity given here is not held by the
        // provider.
        provider.init(context.getApplicationContext(), config);
        // This is set only after init returns, so a call whose init threw can be tried again.
        initialized = true;
    }

    public static String getDeviceId() {
        return provider.getImei();
    }

    public static String getAndroidId() {
        return provider.getAndroidId();
    }

    public static String getSerial() {
        return provider.getSerialNo();
    }

    public static String getLDId() {
        return provider.getLdId();
    }

    /**
     * The OAID comes through the callback, possibly later, not as a return value.
     */
    public static void getOAID(DeviceIdCallback callback) {
        provider.getOaid(callback);
    }

    public static void disableSafeMode() {
        provider.disableSafeMode();
    }

    public static boolean isCloudConfigReady() {
        return provider.isCloudConfigReady();
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
