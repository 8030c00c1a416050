package com.qihoo360.ld.sdk.internals;

import android.content.Context;

import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.LDConfig;

/**
 * The ids the LD SDK serves.
 */
public interface DeviceIdSource {
    String getImei();

    String getAndroidId();

    String getSerialNo();

    String getLdId();

    boolean isCloudConfigReady();

    void init(Context context, LDConfig config);

    /**
     * The OAID comes through the callback rather than as a return value.
     */
    void getOaid(DeviceIdCallback callback);

    void disableSafeMode();
}
