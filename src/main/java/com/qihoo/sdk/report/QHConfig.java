package com.qihoo.sdk.report;

import android.content.Context;
import android.content.Intent;

import app.stat2.ConfigUpdateTask;

import com.qihoo.sdk.report.abtest.ABTestListener;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.DefaultHttpProvider;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.upload.TaskExecutor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's static configuration, set by the app before QHStatAgent.init. Server addresses are not
 * part of it.
 */
public final class QHConfig {
    /** Sends every request; DefaultHttpProvider unless the app plugs in its own. */
    public static HttpBufferedProvider httpProvider = new DefaultHttpProvider();
    /** SHA-256 fingerprints that DefaultHttpProvider pins; empty means no pinning. */
    public static Set<String> pinnedKeys = new HashSet<String>();
    /** Called from NetworkService.onStartCommand on API 26+, e.g. to call startForeground. */
    public static NetWorkServiceCallBack networkCallBack;
    /** Non-null: the upload service is started as a foreground service on API 26+. */
    public static Object foregroundConfig;
    /** Authority of the A/B test provider, without the app key that follows it. */
    public static String abTestAuthorityPrefix = "";
    public static ABTestListener abTestListener;
    public static boolean enableABTest;
    public static boolean enableAdMonitor;
    public static boolean advActiveEnabled;
    /** 1 online, 2 on activity resume, 3 manual (AppActiveManager). */
    public static int activeType = 1;
    /** Milliseconds. */
    public static int activeWaitTime;
    /** Seconds that getDeviceIdWithRetry keeps polling for the device id. */
    public static int deviceIdTimeout;
    public static boolean isAutoCollectNativeCrash;
    public static boolean persistAppKey;
    public static boolean useExternalStorage;
    /** Prefix of the data file names; never null. */
    public static String dataPrefix = "";
    public static boolean recorderMode;
    public static boolean localCacheOnly;
    public static boolean debugEnabled;
    public static boolean enableBackgroundUpload;
    /** Bit mask: 2 drops packages that failed to send, 4 turns the file locks off. */
    public static int performanceLevel;
    public static String latitude;
    public static String longitude;
    /** Ad events are uploaded only while this is set (AdvEventTask). */
    public static boolean advEventUploadEnabled;
    public static boolean x;
    public static boolean y;
    /** Beta control params: "_beta" is sent to the A/B control server. */
    public static boolean abTestBeta;

    private static final Map<String, Boolean> flags = new ConcurrentHashMap<String, Boolean>();

    public static void setAppkey(Context context, String appKey) {
        CommonUtil.setAppKey(appKey);
    }

    public static boolean isDebugMode(Context context) {
        return debugEnabled;
    }

    public static boolean isEnabledBackgroundUpload() {
        return enableBackgroundUpload;
    }

    public static boolean isPerformanceLevel(int level) {
        // True only when every bit of level is set: with performanceLevel 6, levels 2, 4 and 6 are
        // true; with 2, level 6 is false.
        return (performanceLevel & level) == level;
    }

    /** Stores a mode flag for this process and persists it for the others. */
    public static void setConfigFlag(Context context, String key, boolean value) {
        // The in-memory value goes first, so this process sees it before the prefs write lands.
        flags.put(key, value);
        SPUtils.putValue(context, key, value);
    }

    /**
     * The pref key is the broadcast action itself. Once cached the map wins: flags is private, so
     * only setConfigFlag replaces it, and a prefs change by another process is not seen here until
     * then.
     */
    private static boolean getConfigFlag(Context context, String key) {
        Boolean value = flags.get(key);
        if (value == null) {
            // A missing key reads as false, so neither mode is on by default.
            value = SPUtils.getBoolean(context, key, false);
            flags.put(key, value);
        }
        return value;
    }

    public static boolean isSafeModel(Context context) {
        return getConfigFlag(context, BroadcastManager.ACTION_SAFE_MODE);
    }

    public static boolean isManualMode(Context context) {
        return getConfigFlag(context, BroadcastManager.ACTION_MANUAL_MODE);
    }

    /**
     * Only the stored flag: no broadcast to other processes and no upload, unlike setSafeModel.
     */
    public static void setDefaultSafeModel(Context context, boolean safe) {
        setConfigFlag(context, BroadcastManager.ACTION_SAFE_MODE, safe);
    }

    public static void setDefaultManualModel(Context context, boolean manual) {
        setConfigFlag(context, BroadcastManager.ACTION_MANUAL_MODE, manual);
    }

    /** Switches safe mode in every process; leaving it starts an upload (ConfigUpdateTask). */
    public static void setSafeModel(Context context, boolean safe) {
        // Both steps are asynchronous: the task goes to the executor, the broadcast to the
        // processes, and neither waits for the other.
        TaskExecutor.getExecutor(context).execute(new ConfigUpdateTask(context, safe));
        CommonUtil.sendBroadcastIntent(context, new Intent(BroadcastManager.ACTION_SAFE_MODE).putExtra("enable", safe));
    }
}
