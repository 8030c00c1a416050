package com.qihoo.antispam.holmes.config;

/**
 * What the host app passes to HolmesSdk.init. Empty channel and product id are filled from the
 * manifest and SdkConstants.
 */
public class HolmesConfig {
    public String mAppkey = "";
    /**
     * Null or empty is replaced by InitParams.channel in DetectConfig.fromConfig.
     */
    public String mChannel;
    public String mProductId;
    public String mAppVersionCode = "";
    public boolean mEnableLog;
    public boolean mDebugMode;
    public boolean mWaitCloudConfig;
}
