package com.qihoo360.ld.sdk;

/**
 * Receives the advertising ids, or null when they cannot be had.
 */
public interface DeviceIdCallback {
    /**
     * OaidHelper hands on an info whose isSupported is false when the OAID is empty.
     */
    void onValue(DeviceIdInfo info);
}
