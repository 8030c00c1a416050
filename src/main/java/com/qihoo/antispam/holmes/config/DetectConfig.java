package com.qihoo.antispam.holmes.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.antispam.util.DeviceInfo2;
import com.qihoo.antispam.util.HashUtils;
import com.qihoo.antispam.util.HolmesLogger;

import java.util.UUID;

/**
 * Everything one SDK instance runs with: the host's config, the device facts sent with each
 * request, and the switches the cloud config sets.
 */
public class DetectConfig {
    public Context context;
    public String appKey;
    public String channel;
    public String packageName;
    public String appVersion;
    public String sdkVersion;
    public String productId;
    public String m1 = "";
    public String m2 = "";
    public String osVersion;
    public String deviceModel;
    public String serverOs;
    public String serverDeviceModel;
    public String sdkInstanceId;
    public String instanceId;
    public String organization = "";
    public String gorganization = "";
    public String fix = "";
    public String testServerUrl = "";
    public String reportParam = "";
    public Integer sdkUpdateVersion = 0;
    public int hostMode;
    public int hostIndex;
    public int sdkPatch;
    public int crashEnabled;
    public int isLogUrlSwitch;
    public int isHttp;
    public long uploadInterval;
    public long authMonitTime;
    public long trigFieldTime;
    public boolean debugMode;
    public boolean forceUpload;
    public boolean testMode;
    public boolean offlineMode;
    public boolean offlineCache;
    public boolean isCollection;
    public boolean disableTracking;
    public boolean enabled = true;

    public static DetectConfig fromConfig(Context context, HolmesConfig config, InitParams initParams) {
        DetectConfig c = new DetectConfig();
        c.context = context.getApplicationContext();
        c.appKey = config.mAppkey;
        // A null or empty host channel falls back to InitParams.channel.
        c.channel = TextUtils.isEmpty(config.mChannel) ? initParams.channel : config.mChannel;
        c.productId = config.mProductId;
        c.appVersion = config.mAppVersionCode;
        c.sdkVersion = initParams.sdkVersion;
        c.debugMode = config.mDebugMode;
        c.packageName = context.getPackageName();
        // serverOs and serverDeviceModel start equal to the local values.
        c.osVersion = c.serverOs = Build.VERSION.RELEASE;
        c.deviceModel = c.serverDeviceModel = Build.MODEL;
        // sdkInstanceId is new on each fromConfig call, while instanceId below persists across
        // runs.
        c.sdkInstanceId = UUID.randomUUID().toString();
        // one id per install, kept with the SDK's other preferences
        SharedPreferences prefs = c.context.getSharedPreferences("holmes", Context.MODE_PRIVATE);
        c.instanceId = prefs.getString("iid", null);
        if (c.instanceId == null) {
            c.instanceId = UUID.randomUUID().toString();
            // apply writes in the background, but the value is already in memory for this run.
            prefs.edit().putString("iid", c.instanceId).apply();
        }
        // A failure here leaves any id not yet computed at "" and does not stop init.
        try {
            // m1 hashes the IMEI, m2 the IMEI, Android id and serial together
            String imei = orEmpty(DeviceInfo2.getDeviceId(c.context));
            c.m1 = HashUtils.md5Hex(imei);
            c.m2 = HashUtils.md5Hex(imei + orEmpty(DeviceInfo2.getAndroidId(c.context)) + orEmpty(DeviceInfo2.getSerial(c.context)));
        } catch (Throwable e) {
            HolmesLogger.error(e, "device ids");
        }
        return c;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
