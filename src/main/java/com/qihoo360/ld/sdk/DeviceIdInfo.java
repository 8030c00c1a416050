package com.qihoo360.ld.sdk;

/**
 * The advertising ids a device reports through the MSA SDK.
 */
public class DeviceIdInfo {
    /**
     * OaidHelper.deliverOaid sets only isSupported and OAID; isLimited, AAID and VAID stay unset
     * there.
     */
    public boolean isSupported;
    public boolean isLimited;
    public String OAID;
    public String AAID;
    public String VAID;

    public boolean isSupported() {
        return isSupported;
    }

    public String getOAID() {
        return OAID;
    }
}
