/*
 * Keeps process-wide SDK settings as mutable static fields with built-in defaults, and initConfig
 * loads saved overrides for several of them once per process. Setters write both the static field
 * and a persisted key. Many getters read the persisted key first and fall back to the field, so a
 * saved value is seen even before initConfig runs. Interval settings are mirrored in intervalsMap
 * under keys made of a prefix ("G2", "G3", "G4", "W") plus an upload level name. It also builds
 * on-disk paths: a cached persistence base directory, per-tag lock files, and per-name counter
 * files stored as decimal text.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;

import java.io.File;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;

public final class GlobalConfig {
    /**
     * Filled only by setContext and read by getAppVersion and getSafeContext; it stays null until
     * setContext succeeds.
     */
    public static Context appContext;
    public static int status;

    /**
     * Each endpoint field holds Base64 text that is decoded once when the class loads; the fields
     * are public and non-final, so other code can replace them.
     */
    public static String reportUrl = CommonUtil.base64Decode("aHR0cHM6Ly9wLnMuMzYwLmNuL3BzdGF0L3Bsb2cucGhw");

    public static String updateUrl = CommonUtil.base64Decode("aHR0cHM6Ly9wLnMuMzYwLmNuL3VwZGF0ZS91cGRhdGUucGhw");

    public static String appCheckUrl = CommonUtil.base64Decode("aHR0cHM6Ly9nOWhjNC5jbi9hcHAvYWMuZG8=");
    public static String appCheckUrlAlt = CommonUtil.base64Decode("aHR0cHM6Ly9nOWhjNC5jbi9hcHAvYWMxLmRv");
    public static String sdkUrl = CommonUtil.base64Decode("aHR0cHM6Ly9nOWhjNC5jbi9hcHAvc2RrLmRv");
    public static String sdkHost = CommonUtil.base64Decode("aHR0cHM6Ly9zZGsucy4zNjAuY24=");
    public static String abTestUrl = CommonUtil.base64Decode("aHR0cHM6Ly9hYnRlc3QubS5zLjM2MC5jbi9hYnRlc3QvY2xvdWQuc28=");

    /**
     * Relative path; getBaseDir appends it to the app files path.
     */
    public static String persistenceDir = "360/sdk/persistence/";

    /**
     * Default limit handed to controlFlag below and used by getControlFlag when nothing is saved;
     * setLimitItems replaces both.
     */
    public static long limitItems = 1777013L;

    public static boolean initiated = false;

    public static String lastVersion = "";
    public static String appVersion = "";
    public static String controlVersion = "0";
    public static String reserved = "";

    /**
     * An empty string means "not computed yet"; getLockFile and getBaseDir fill these lazily and
     * keep the first result, so a later call with another Context does not change them.
     */
    public static String lockDir = "";
    public static String baseDir = "";

    public static long continueSessionMillis = 30000L;

    public static long packageMaxSize = 5120L;

    public static long reportProtocol = 1L;

    public static long feedback = 0L;

    public static long maxExceptionCount = 100L;

    public static long maxNativeExceptionCount = 20L;

    public static long reportTimerMaxTime = 30L;

    /**
     * Long arithmetic: 2 * 1024 * 1024 = 2097152 bytes, and minStorageSize below is 50 * 1024 *
     * 1024 = 52428800.
     */
    public static long maxNativeCrashFileSize = 2L * 1024 * 1024;

    public static long maxBackupSize = 2L * 1024 * 1024;
    public static long minStorageSize = 50L * 1024 * 1024;
    public static long timeIntervalConfig = 1L;
    /**
     * In-memory copy of interval values that are also persisted under the same keys; initConfig
     * and the interval setters fill it, and getIntervalFromMap reads it.
     */
    public static HashMap<String, Long> intervalsMap = new HashMap<>();
    public static long timeIntervalBg = 28800L;
    public static long reportToSleepTimes = 1L;
    /**
     * Built at class load from the default limitItems, so it changes only through setLimitItems;
     * getControlFlag builds a fresh flag from the persisted value instead of returning this one.
     */
    public static ControlFlag controlFlag = new ControlFlag(limitItems);

    /**
     * Any failure, such as a null argument, is swallowed and leaves appContext unchanged.
     */
    public static void setContext(Context c) {
        try {
            appContext = c.getApplicationContext();
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * Synchronized and guarded by initiated, so concurrent or repeated calls run the loading at
     * most once; it loads saved overrides into the static fields, which the plain getters such as
     * getMinStorageSize and getPackageMaxSize then return.
     */
    public static synchronized void initConfig(Context context) {
        if (initiated) {
            return;
        }

        CommonUtil.initPackageInfo(context);

        String key = CommonUtil.loadAppKey(context);
        // Move the counter file from the package-name based path to the app-key based path once
        if (!SPUtils.getBoolean(context, "tt_upgrade_flag-" + key, Boolean.valueOf(false))) {
            // The old file name is the package name as UTF-8, Base64-encoded with NO_WRAP, the
            // same encoding used for the lock directory. The flag is written whatever moveFile
            // does, so the move is tried at most once per app key.
            String filename = CommonUtil.bytesToString(Base64.encode(CommonUtil.toUtf8Bytes(context.getPackageName()), Base64.NO_WRAP));
            FileUtil.moveFile(getBaseDir(context) + filename, getBaseDir(context) + key);
            SPUtils.putValue(context, "tt_upgrade_flag-" + key, Boolean.valueOf(true));
        }

        // The "?" check keeps a second call from appending the query twice.
        if (!updateUrl.contains("?")) {
            updateUrl = updateUrl + "?p=" + CommonUtil.loadAppKey(context);
        }

        // A version supplied earlier through setAppVersion takes precedence over the package's
        // version name.
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = CommonUtil.getVersionName(context);
        }

        // With no saved value this equals appVersion, so on a first run the two versions match.
        lastVersion = SPUtils.getString(context, "LastVersion", appVersion);

        minStorageSize = SPUtils.getLong(null, context, "MinStorageSize", Long.valueOf(minStorageSize)).longValue();

        maxBackupSize = SPUtils.getLong(null, context, "MaxBackupSize", Long.valueOf(maxBackupSize)).longValue();

        // 104857600 is 100 MiB and 102400 is 100 KiB; for example, 80 MiB available with a saved 2
        // MiB limit caps the limit to 102400 for this process only, since the cap is not
        // persisted.
        if ((CommonUtil.getAvailableMemory(context) < 104857600L) && (maxBackupSize > 102400L)) {
            maxBackupSize = 102400L;
        }

        packageMaxSize = SPUtils.getLong(null, context, "PackageMaxSize", Long.valueOf(packageMaxSize)).longValue();

        feedback = SPUtils.getLong(null, context, "Feedback", Long.valueOf(feedback)).longValue();

        timeIntervalConfig = SPUtils.getLong(null, context, "timeInterval_Config", Long.valueOf(timeIntervalConfig)).longValue();
        // Only the map fills are guarded; a failure is logged and optionally reported, and
        // initialization still completes.
        try {
            intervalsMap.put("G2L1", SPUtils.getLong(null, context, "G2L1", Long.valueOf(86400L)));
            intervalsMap.put("G3L1", SPUtils.getLong(null, context, "G3L1", Long.valueOf(86400L)));
            intervalsMap.put("G4L1", SPUtils.getLong(null, context, "G4L1", Long.valueOf(86400L)));
            intervalsMap.put("WL1", SPUtils.getLong(null, context, "WL1", Long.valueOf(86400L)));
            intervalsMap.put("G2L5", SPUtils.getLong(null, context, "G2L5", Long.valueOf(600L)));
            intervalsMap.put("G3L5", SPUtils.getLong(null, context, "G3L5", Long.valueOf(300L)));
            intervalsMap.put("G4L5", SPUtils.getLong(null, context, "G4L5", Long.valueOf(180L)));
            intervalsMap.put("WL5", SPUtils.getLong(null, context, "WL5", Long.valueOf(30L)));
        } catch (Throwable localThrowable) {
            // The error is sent through QHStatAgent only when CommonUtil.isFlagSet reports flag 2
            // in feedback.
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(localThrowable), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("GlobalConfig", "", localThrowable);
        }

        // Set last, so if any earlier step throws, initiated stays false and the next call repeats
        // the whole load.
        initiated = true;
    }

    public static String getControlVersion(Context context) {
        return SPUtils.getString(context, "ControlVersion", controlVersion);
    }

    public static String getM2(Context context) {
        return ReportStorage.getStringWithKey("QH_SDK_M2", context, "M2", "", false);
    }

    /**
     * True when the stored result is -1 or absent (the default is -1), and false when
     * setSamplingRatio stored -2.
     */
    public static boolean isSamplingUnset(Context context, String keyStr) {
        return CommonUtil.getLongConfig(context, "SamplingResult_" + keyStr, -1L) == -1L;
    }

    public static long getReportToSleepTimes(Context context) {
        return SPUtils.getLong(null, context, "reportToSleepTimes", Long.valueOf(reportToSleepTimes)).longValue();
    }

    public static long getContinueSessionMillis(Context context) {
        return SPUtils.getLong(null, context, "ContinueSessionMillis", Long.valueOf(continueSessionMillis)).longValue();
    }

    /**
     * The key string here must stay identical to the one in setReportProtocol, or the saved value
     * would not be found.
     */
    public static long getReportProtocol(Context context) {
        return SPUtils.getLong(null, context, "ReportPortocol", Long.valueOf(reportProtocol)).longValue();
    }

    public static void setFeedback(Context context, long l) {
        feedback = l;
        SPUtils.putValue(context, "Feedback", Long.valueOf(feedback));
    }

    public static void setMaxExceptionCount(Context context, long l) {
        maxExceptionCount = l;
        SPUtils.putValue(context, "MaxExceptionCount", Long.valueOf(maxExceptionCount));
    }

    public static void setMaxNativeExceptionCount(Context context, long l) {
        maxNativeExceptionCount = l;
        SPUtils.putValue(context, "MaxNativeExceptionCount", Long.valueOf(maxNativeExceptionCount));
    }

    public static void setReportTimerMaxTime(Context context, long l) {
        reportTimerMaxTime = l;
        SPUtils.putValue(context, "ReportTimerMaxTime", Long.valueOf(reportTimerMaxTime));
    }

    /**
     * The key string is repeated in getMaxNativeCrashFileSize and must stay identical there.
     */
    public static void setMaxNativeCrashFileSize(Context context, long l) {
        maxNativeCrashFileSize = l;
        SPUtils.putValue(context, "MaxNativeCrashFileSzie", Long.valueOf(l));
    }

    /**
     * The cached controlFlag is rebuilt here, so code holding the old flag object keeps the old
     * limit.
     */
    public static void setLimitItems(Context context, long l) {
        CommonUtil.logDebug("GlobalConfig", "---------------" + l);
        limitItems = l;
        controlFlag = new ControlFlag(l);
        SPUtils.putValue(context, "LimitItems", Long.valueOf(limitItems));
        CommonUtil.logDebug("GlobalConfig", "LimitItems:" + limitItems);
    }

    /**
     * The Context is used only on the first call; after that the cached path is returned.
     */
    public static String getBaseDir(Context context) {
        if (baseDir.length() == 0) {
            baseDir = FileUtil.getFilesPath(context) + persistenceDir;
        }
        return baseDir;
    }

    public static String getLastVersion() {
        return lastVersion;
    }

    /**
     * The lock directory name is the app files path plus "lock/" plus the encoded package name, so
     * a tag "rep" gives ".../lock/<encoded>.rep.lock". Only the "lock/" directory is created, and
     * a failure to create the file is logged while the path is still returned.
     */
    public static String getLockFile(Context context, String tag) {
        if (lockDir.length() == 0) {
            lockDir = FileUtil.getFilesPath(context) + "lock/" + CommonUtil.bytesToString(Base64.encode(CommonUtil.toUtf8Bytes(context.getPackageName()), Base64.NO_WRAP));
            File localFile = new File(FileUtil.getFilesPath(context) + "lock/");
            if (!localFile.exists()) {
                localFile.mkdir();
            }
        }

        String path = lockDir + "." + tag + ".lock";
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Throwable localThrowable) {
                CommonUtil.logErrorWithThrowable("GlobalConfig", "", localThrowable);
            }
        }
        return path;
    }

    public static long getTTimes(Context context, String packageName) {
        // Any read, parse or logging failure falls back to 1
        long l = 1L;
        try {
            String str = FileUtil.readFile(getBaseDir(context) + packageName);
            // An empty file keeps 1. If readFile returns null, length() throws and the outer catch
            // also returns 1.
            if (str.length() > 0) {
                try {
                    l = Long.parseLong(str);
                } catch (Throwable localThrowable2) {
                    return 1L;
                }
            }
        } catch (Throwable localThrowable1) {
            CommonUtil.logError("GlobalConfig", localThrowable1.toString());
            return 1L;
        }
        try {
            CommonUtil.logDebug("TTimes---packageName", "TTimes:" + l + "-----appkey" + packageName);
            return l;
        } catch (Throwable localThrowable3) {
            CommonUtil.logError("GlobalConfig", localThrowable3.toString());
            return 1L;
        }
    }

    public static long getTimeIntervalBg(Context context) {
        return SPUtils.getLong(null, context, "timeInterval_BG", Long.valueOf(timeIntervalBg)).longValue();
    }

    public static void setAppVersion(String v) {
        appVersion = v;
    }

    public static void setControlVersion(Context context, String ver) {
        controlVersion = ver;
        SPUtils.putValue(context, "ControlVersion", ver);
    }

    public static void setMaxBackupSize(Context context, long l) {
        maxBackupSize = l;
        SPUtils.putValue(context, "MaxBackupSize", Long.valueOf(maxBackupSize));
    }

    public static void setMinStorageSize(Context context, long l) {
        minStorageSize = l;
        SPUtils.putValue(context, "MinStorageSize", Long.valueOf(minStorageSize));
    }

    public static void setReportProtocol(Context context, long l) {
        reportProtocol = l;
        SPUtils.putValue(context, "ReportPortocol", Long.valueOf(reportProtocol));
    }

    /**
     * These getters read through ReportStorage with the static field as default, so a value saved
     * in an earlier run is returned even before the matching setter runs again.
     */
    public static long getMaxExceptionCount(Context context) {
        return ReportStorage.getLong(context, "MaxExceptionCount", maxExceptionCount);
    }

    public static long getMaxNativeExceptionCount(Context context) {
        return ReportStorage.getLong(context, "MaxNativeExceptionCount", maxNativeExceptionCount);
    }

    public static long getReportTimerMaxTime(Context context) {
        return ReportStorage.getLong(context, "ReportTimerMaxTime", reportTimerMaxTime);
    }

    public static long getMaxNativeCrashFileSize(Context context) {
        return ReportStorage.getLong(context, "MaxNativeCrashFileSzie", maxNativeCrashFileSize);
    }

    /**
     * Builds a new ControlFlag on each call from the saved LimitItems, falling back to limitItems.
     */
    public static ControlFlag getControlFlag(Context context) {
        return new ControlFlag(CommonUtil.getLongConfig(context, "LimitItems", limitItems));
    }

    public static void setPackageMaxSize(Context context, long v) {
        packageMaxSize = v;
        SPUtils.putValue(context, "PackageMaxSize", Long.valueOf(packageMaxSize));
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Writes the count as decimal text so getTTimes can parse it back; returns writeFile's result,
     * or false if it throws.
     */
    public static boolean setTTimes(Context context, long tt, String packagename) {
        try {
            return FileUtil.writeFile(getBaseDir(context) + packagename, String.valueOf(tt));
        } catch (Throwable localThrowable) {
            CommonUtil.logErrorWithThrowable("GlobalConfig", "setTTimes", localThrowable);
        }
        return false;
    }

    /**
     * The key is the prefix plus the level's enum name, so a level named L5 gives "WL5", one of
     * the keys preloaded by initConfig.
     */
    public static void setWLevelInterval(Context c, long l, QHStatAgent.DataUploadLevel dataUploadLevel) {
        String key = "W" + dataUploadLevel.name();
        intervalsMap.put(key, Long.valueOf(l));
        SPUtils.putValue(c, key, Long.valueOf(l));
    }

    public static long getMinStorageSize() {
        return minStorageSize;
    }

    public static long getFeedback() {
        return feedback;
    }

    /**
     * Uses the raw offset, so daylight saving is ignored; for example, 19800000 ms / 60 / 60 /
     * 1000 = 5.5 hours.
     */
    public static float getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getRawOffset() / 60.0F / 60.0F / 1000.0F;
    }

    /**
     * Prefers appContext. Without it, the method tries the argument's application context and
     * falls back to the argument itself, which yields null when the argument is null.
     */
    public static Context getSafeContext(Context context) {
        if (appContext == null) {
            CommonUtil.logDebug("GlobalConfig", "applicationContext is null");
            try {
                context = context.getApplicationContext();
            } catch (Throwable ignored) {
            }
            return context;
        }
        return appContext;
    }

    /**
     * A new draw happens only when the ratio differs from the saved one (default -1), so repeating
     * the same ratio keeps the earlier result. A ratio of 0 or below always stores -2.
     */
    public static void setSamplingRatio(Context context, String keyStr, long samplingeRatio) {
        if (samplingeRatio != SPUtils.getLong(null, context, "Sampling_" + keyStr, Long.valueOf(-1L)).longValue()) {
            CommonUtil.logDebug("GlobalConfig", keyStr + "的采样比例设置为：" + samplingeRatio);
            SPUtils.putValue(context, "Sampling_" + keyStr, Long.valueOf(samplingeRatio));
            if (samplingeRatio <= 0L) {
                SPUtils.putValue(context, "SamplingResult_" + keyStr, Long.valueOf(-2L));
                return;
            }
            Random localRandom = new Random();
            int i = localRandom.nextInt(100);
            CommonUtil.logDebug("GlobalConfig", keyStr + "的采样抽签值为：" + i);
            // nextInt(100) yields 0..99. With a ratio of 30, the 30 values 0..29 store -1 and the
            // rest store -2, and a ratio of 100 or more always stores -1.
            if (i < samplingeRatio) {
                SPUtils.putValue(context, "SamplingResult_" + keyStr, Long.valueOf(-1L));
            } else {
                SPUtils.putValue(context, "SamplingResult_" + keyStr, Long.valueOf(-2L));
            }
        }
    }

    public static long getMaxBackupSize() {
        return maxBackupSize;
    }

    public static void setContinueSessionMillis(Context context, long v) {
        continueSessionMillis = v;
        SPUtils.putValue(context, "ContinueSessionMillis", Long.valueOf(continueSessionMillis));
    }

    public static void setG4Interval(Context c, long l, QHStatAgent.DataUploadLevel dataUploadLevel) {
        String key = "G4" + dataUploadLevel.name();
        intervalsMap.put(key, Long.valueOf(l));
        SPUtils.putValue(c, key, Long.valueOf(l));
    }

    public static long getPackageMaxSize() {
        return packageMaxSize;
    }

    /**
     * Lookup order is the persisted key, then intervalsMap, then 30; the G3 and G4 getters below
     * follow the same order with 300 and 180.
     */
    public static long getWLevelInterval(Context c, QHStatAgent.DataUploadLevel dataUploadLevel) {
        String key = "W" + dataUploadLevel.name();
        return SPUtils.getLong(null, c, key, Long.valueOf(getIntervalFromMap(key, 30L))).longValue();
    }

    public static long getTimeIntervalConfig() {
        return timeIntervalConfig;
    }

    public static void setReportToSleepTimes(Context context, long v) {
        reportToSleepTimes = v;
        SPUtils.putValue(context, "reportToSleepTimes", Long.valueOf(reportToSleepTimes));
    }

    /**
     * Returns the mapped value when the key is present, otherwise the given default.
     */
    public static long getIntervalFromMap(String key, long l) {
        long v = l;
        if (intervalsMap.containsKey(key)) {
            v = intervalsMap.get(key).longValue();
        }
        return v;
    }

    public static void setG2Interval(Context c, long l, QHStatAgent.DataUploadLevel dataUploadLevel) {
        String key = "G2" + dataUploadLevel.name();
        intervalsMap.put(key, Long.valueOf(l));
        SPUtils.putValue(c, key, Long.valueOf(l));
    }

    public static long getG3Interval(Context c, QHStatAgent.DataUploadLevel dataUploadLevel) {
        String key = "G3" + dataUploadLevel.name();
        return SPUtils.getLong(null, c, key, Long.valueOf(getIntervalFromMap(key, 300L))).longValue();
    }

    public static void setTimeIntervalBg(Context context, long l) {
        timeIntervalBg = l;
        SPUtils.putValue(context, "timeInterval_BG", Long.valueOf(l));
    }

    /**
     * Lazily fills appVersion from appContext, so setContext should run first if no version was
     * set.
     */
    public static String getAppVersion() {
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = CommonUtil.getVersionName(appContext);
        }
        return appVersion;
    }

    /**
     * getM2 reads the same namespace and key pair, with "" as its default.
     */
    public static void setM2(Context c, String id) {
        ReportStorage.putStringWithKey("QH_SDK_M2", c, "M2", id, false);
        CommonUtil.logDebug("GlobalConfig", "SetM2=" + id);
    }

    public static void setG3Interval(Context c, long l, QHStatAgent.DataUploadLevel dataUploadLevel) {
        String key = "G3" + dataUploadLevel.name();
        intervalsMap.put(key, Long.valueOf(l));
        SPUtils.putValue(c, key, Long.valueOf(l));
    }

    public static long getG4Interval(Context c, QHStatAgent.DataUploadLevel dataUploadLevel) {
        String key = "G4" + dataUploadLevel.name();
        return SPUtils.getLong(null, c, key, Long.valueOf(getIntervalFromMap(key, 180L))).longValue();
    }

    public static void setTimeIntervalConfig(Context context, long l) {
        timeIntervalConfig = l;
        SPUtils.putValue(context, "timeInterval_Config", Long.valueOf(l));
    }

    /**
     * Takes any key, so the caller must pass the exact persisted key, such as "G2L1", for the
     * interval getters and initConfig to see the value.
     */
    public static void setIntervalsMap(Context c, String key, long l) {
        intervalsMap.put(key, Long.valueOf(l));
        SPUtils.putValue(c, key, Long.valueOf(l));
        CommonUtil.logDebug("GlobalConfig", key + ":" + l);
    }
}
