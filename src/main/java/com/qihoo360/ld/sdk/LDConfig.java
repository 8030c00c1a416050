package com.qihoo360.ld.sdk;

/**
 * What the LD SDK may read. Safe mode withholds IMEI, serial and OAID, and the Android id unless
 * it is allowed in safe mode.
 */
public final class LDConfig {
    public String appkey;
    /**
     * Volatile because SafeModeHelper clears it from a broadcast on the main thread while other
     * threads read it.
     */
    public volatile boolean safeMode;
    /**
     * The Android id stays readable in safe mode until disableAndroidIdInSafeMode is called. The
     * OAID starts withheld, and no setter here turns it on.
     */
    public boolean androidIdInSafeMode = true;
    public boolean oaidInSafeMode;
    public boolean msaSdk = true;

    public LDConfig setAppkey(String appkey) {
        this.appkey = appkey;
        return this;
    }

    public LDConfig enableSafeMode() {
        safeMode = true;
        return this;
    }

    public LDConfig disableSafeMode() {
        safeMode = false;
        return this;
    }

    public LDConfig disableMsaSdk() {
        msaSdk = false;
        return this;
    }

    public LDConfig disableAndroidIdInSafeMode() {
        androidIdInSafeMode = false;
        return this;
    }

    public boolean isEnableSafeMode() {
        return safeMode;
    }

    public boolean isEnableAndroidIdInSafeMode() {
        return androidIdInSafeMode;
    }

    public boolean isEnableOaidInSafeMode() {
        return oaidInSafeMode;
    }

    public boolean isEnableMsaSdk() {
        return msaSdk;
    }
}
