/*
 * Collects static helpers for a reporting SDK: it caches app and device facts (package info, app
 * key, channel, uid, a hashed device identifier, process name) in static fields, turns
 * connectivity into small integer codes, gzips and Base64-encodes payloads and reverses that, and
 * hands report tasks to the executor from TaskExecutor. Many getters fill the shared static
 * PackageManager and PackageInfo on first use so later calls reuse them; these fields carry no
 * locking. The log helpers write only while QHStatAgent.loggingEnabled is set and prefix the tag.
 * The network codes from getConnectionType pass through normalizeNetType into getDataUploadLimit,
 * which picks an interval per network kind. Most failures are caught and become "", 0, -1, null or
 * false instead of being thrown.
 */
package com.qihoo.sdk.report.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.sdk.report.HttpBufferedProvider;
import com.qihoo.sdk.report.HttpBufferedResponse;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.async.NetworkServiceMonitor;
import com.qihoo.sdk.report.upload.TaskExecutor;
import com.qihoo.sdk.report.stats.StatisticsStore;
import com.qihoo360.ld.sdk.LDSdk;
import app.report.runtime.TagTask;
import app.report.runtime.IntReportTask;
import app.report.runtime.JsonReportTask;
import app.report.runtime.UrlConnectionWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * 工具类
 */
@SuppressLint({"SimpleDateFormat"})
public final class CommonUtil {
    // Empty means not loaded yet; loadAppKey and getAppKeyOrDefault test the length, so setting it
    // to "" makes loadAppKey read the manifest again.
    public static String appKey = "";
    // Manifest DC_CHANNEL value, cached by getChannel only while QHStatAgent.channel is null; once
    // set, even to "", it is not read again.
    public static String channel;
    // -1 means unknown; getAppUid caches the uid once it is non-negative and retries while it
    // stays negative.
    public static int appUid = -1;
    // Counter appended to the timestamp by generateSequenceId and raised by one on each call.
    public static long sequence;
    public static String reserved = "";
    // Shared lazily: initPackageInfo fills both fields only while packageManager is null, whereas
    // getVersionCode, getAppUid and getVersionName refill both whenever packageInfo is null.
    public static PackageManager packageManager;
    public static PackageInfo packageInfo;
    // Filled by the first successful or failed getProcessName call and returned from then on,
    // whatever pid later calls pass.
    public static String processName;
    // Hashed device identifier; once non-empty, computeUniqueId returns it without reading the
    // persisted copy or the device ids again.
    public static String uniqueId;
    // Volatile cache for LDSdk.getAndroidId; the placeholder returned when it is empty is never
    // stored here, so an empty result is fetched again next time.
    public static volatile String androidId = "";
    public static volatile String ldId;
    // Uppercase table indexed by nibble value; bytesToHex lowercases its output, so callers see
    // lowercase hex.
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Fills the shared package fields at most once; a failure is logged as "init" and leaves
    // packageInfo null for the lazy getters to retry.
    public static void initPackageInfo(Context paramContext) {
        try {
            if (packageManager == null) {
                packageManager = paramContext.getPackageManager();
                packageInfo = packageManager.getPackageInfo(paramContext.getPackageName(), 0);
            }
        } catch (Throwable throwable) {
            logError("CommonUtil", "init");
        }
    }

    // Same codes as getConnectionType, passed through normalizeNetType, so any value other than
    // -101, -102 or -1 comes back as 0.
    public static int getNetType(Context paramContext) {
        return normalizeNetType(getConnectionType(paramContext));
    }

    // Returns -101 for Wi-Fi, -102 for mobile data, -1 when no network is available and connected,
    // and 0 for other connected types or when the lookup throws.
    public static int getConnectionType(Context paramContext) {
        int connectionType = 0;
        try {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE; a null manager makes
            // the call throw, which is caught and leaves 0.
            NetworkInfo networkInfo = ((ConnectivityManager) paramContext.getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    connectionType = -101;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    connectionType = -102;
                }
            } else {
                connectionType = -1;
            }
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "", throwable);
        }

        return connectionType;
    }

    // Flag 2 is Base64.NO_WRAP; the bytes are turned into text with the platform default charset,
    // and malformed input throws IllegalArgumentException to the caller.
    public static String base64Decode(String paramString) {
        return new String(Base64.decode(paramString, 2));
    }

    // Returns false when the INTERNET permission is not granted, when there is no active network,
    // or on any exception; unlike getConnectionType it tests isAvailable only, not isConnected.
    public static boolean isNetworkAvailable(Context paramContext) {
        try {
            // Switching to the application context keeps the system service lookup off an Activity
            // or Service context.
            paramContext = paramContext.getApplicationContext();
            if (!hasPermission(paramContext, "android.permission.INTERNET")) {
                logError("CommonUtil", "lost----> android.permission.INTERNET");
                return false;
            } else {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    return true;
                } else {
                    logError("CommonUtil", "Network error");
                    return false;
                }
            }
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "", throwable);
            return false;
        }
    }

    // Reads DC_APPKEY from the manifest only while appKey is empty; when the key is missing
    // getMetaData gives "", so each later call reads the manifest again.
    public static String loadAppKey(Context context) {
        if (appKey.length() > 0) {
            return appKey;
        }
        appKey = getMetaData(context, "DC_APPKEY");
        return appKey;
    }

    // Null or empty input yields a zero-length array rather than a gzip stream with only a header;
    // the three VM errors are rethrown as checked Exceptions named after the error, and I/O errors
    // propagate unchanged.
    public static byte[] gzip(String paramString) throws Exception {
        try {
            if (paramString != null && paramString.length() != 0) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
                gzipStream.write(toUtf8Bytes(paramString));
                // finish writes the gzip trailer before toByteArray is read; without it the result
                // would be truncated.
                gzipStream.finish();
                gzipStream.close();
                byte[] result = byteStream.toByteArray();
                byteStream.close();
                return result;
            } else {
                return new byte[0];
            }
        } catch (OutOfMemoryError error) {
            throw new Exception("OutOfMemoryError");
        } catch (InternalError error) {
            throw new Exception("InternalError");
        } catch (StackOverflowError error) {
            throw new Exception("StackOverflowError");
        }
    }

    // Gives the runtime class name of the context, e.g. the Activity subclass, or "" for null.
    public static String getClassSimpleName(Context paramContext) {
        return paramContext == null ? "" : paramContext.getClass().getSimpleName();
    }

    // Returns the short class name of the top activity of the first running task, or "" for null
    // context, missing GET_TASKS grant, no task, or any exception; getRunningTasks(1) returns at
    // most one entry.
    public static String getTopActivityName(Context paramContext) {
        if (paramContext == null) {
            return "";
        }

        try {
            ActivityManager activityManager = (ActivityManager) paramContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (!hasPermission(paramContext, "android.permission.GET_TASKS")) {
                logError("CommonUtil", "android.permission.GET_TASKS");
                return "";
            }

            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            if (runningTasks != null && !runningTasks.isEmpty()) {
                ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
                return taskInfo != null && taskInfo.topActivity != null ? taskInfo.topActivity.getShortClassName() : "";
            }

            return "";
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "android.permission.GET_TASKS", throwable);
            return "";
        }
    }

    // Despite the name this returns the hashed identifier from computeUniqueId, not the raw device
    // id from the no-argument getDeviceId.
    public static String getDeviceId(Context paramContext) {
        return computeUniqueId(paramContext);
    }

    // Default policy is 1; the long from getLongConfig is narrowed to int.
    public static int getLocalReportPolicy(Context paramContext) {
        return (int) getLongConfig(paramContext, "local_report_policy", 1L);
    }

    // The label is cast to String, so a label of another CharSequence type throws
    // ClassCastException, which is caught and gives "".
    public static String getAppName(Context context) {
        try {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }

            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "AppName", throwable);
            return "";
        }
    }

    // Returns "" when LDSdk throws an Exception or returns null; Errors are not caught here.
    public static String getDeviceSerial() {
        String sdkSerial = null;

        try {
            sdkSerial = LDSdk.getSerial();
        } catch (Exception ignored) {
            logWarn("CommonUtil", "getDeviceSerial", ignored);
        }

        return sdkSerial == null ? "" : sdkSerial;
    }

    // Null context gives 0; a lookup failure is logged and also gives 0, and leaves packageInfo
    // null so the next call retries.
    public static int getVersionCode(Context paramContext) {
        int versionCode = 0;
        if (paramContext == null) {
            return 0;
        } else {
            try {
                if (packageInfo == null) {
                    packageManager = paramContext.getPackageManager();
                    packageInfo = packageManager.getPackageInfo(paramContext.getPackageName(), 0);
                }

                versionCode = CommonUtil.packageInfo.versionCode;
            } catch (Throwable throwable) {
                logErrorWithThrowable("CommonUtil", "getVersionCode", throwable);
            }

            return versionCode;
        }
    }

    public static void resetStatistics(Context paramContext) {
        StatisticsStore.getInstance(paramContext).reset();
    }

    // "activity" is the value of Context.ACTIVITY_SERVICE; availMem is in bytes, and any failure
    // gives -1.
    public static long getAvailableMemory(Context paramContext) {
        try {
            ActivityManager am = (ActivityManager) paramContext.getSystemService("activity");
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.availMem;
        } catch (Throwable throwable) {
            return -1L;
        }
    }

    // After a failure appUid stays -1, which getTrafficStats treats as unknown and reports as zero
    // traffic.
    public static int getAppUid(Context paramContext) {
        if (appUid >= 0) {
            return appUid;
        } else {
            try {
                if (packageInfo == null) {
                    packageManager = paramContext.getPackageManager();
                    packageInfo = packageManager.getPackageInfo(paramContext.getPackageName(), 0);
                }

                appUid = packageInfo.applicationInfo.uid;
            } catch (Throwable throwable) {
                logErrorWithThrowable("CommonUtil", "", throwable);
            }

            return appUid;
        }
    }

    // Looks in three places in turn: the in-memory cache, the copy persisted by
    // GlobalConfig.getM2, then an MD5 of device id, Android id and serial, which is saved with
    // setM2. Returns null when all three sources are empty and "" when anything throws. Example:
    // device id "", Android id placeholder, serial "ABC" hashes "ABC" alone.
    public static String computeUniqueId(Context paramContext) {
        try {
            if (!TextUtils.isEmpty(uniqueId)) {
                return uniqueId;
            }
            uniqueId = GlobalConfig.getM2(paramContext);
            if (!TextUtils.isEmpty(uniqueId)) {
                return uniqueId;
            }

            // getDeviceIdWithRetry can sleep for several seconds off the main thread, so the first
            // call on a worker thread may block.
            String deviceId = getDeviceIdWithRetry();
            String androidIdValue = getAndroidId();
            String serial = getDeviceSerial();
            // The placeholder is what getAndroidId returns when LDSdk gives nothing, so this
            // condition means no source produced a value; null is returned and nothing is
            // persisted.
            if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(serial) && androidIdValue.equals("0000000000000000")) {
                return null;
            }

            // Parts are joined without separators and the placeholder is dropped, so only real
            // values reach the hash.
            uniqueId = Md5Util.md5(deviceId + (androidIdValue.equals("0000000000000000") ? "" : androidIdValue) + serial);
            GlobalConfig.setM2(paramContext, uniqueId);
            return uniqueId;
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "", throwable);
            return "";
        }
    }

    // Output is Base64 text without line breaks; empty or null input gives an empty array because
    // gzip gives one.
    public static byte[] compressAndEncode(String paramString) throws Exception {
        return Base64.encode(gzip(paramString), Base64.NO_WRAP);
    }

    // "up" holds bytes sent and "dn" bytes received by the app's uid since boot; an unknown uid
    // gives 0 for both.
    public static HashMap<String, Long> getTrafficStats(Context paramContext) {
        HashMap<String, Long> tmpStat = new HashMap<>();
        tmpStat.put("up", 0L);
        tmpStat.put("dn", 0L);
        int uid = getAppUid(paramContext);
        if (uid < 0) {
            tmpStat.put("up", 0L);
            tmpStat.put("dn", 0L);
        } else {
            long rxBytes = TrafficStats.getUidRxBytes(uid);
            tmpStat.put("up", TrafficStats.getUidTxBytes(uid));
            tmpStat.put("dn", rxBytes);
        }

        return tmpStat;
    }

    // Timestamp and counter are joined without a separator, e.g. millis 1000 and sequence 7 give
    // "10007"; the counter is read before it is raised.
    public static String generateSequenceId() {
        return String.valueOf(System.currentTimeMillis()) + String.valueOf(sequence++);
    }

    // Runs logcat with -d so the process dumps the current buffer and exits, then keeps only the
    // last 30720 characters of the text.
    public static String readLogcat() {
        int maxLength = 30720;
        String[] command = new String[]{"logcat", "-d", "-v", "threadtime"};
        StringBuilder output = new StringBuilder();
        java.lang.Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                // keep only the last part of the log
                if (output.length() > maxLength) {
                    // Trims from the front after each line, e.g. a length of 30800 drops the first
                    // 80 characters, so the tail of the log is kept.
                    output.delete(0, output.length() - maxLength);
                }
            }
        } catch (Throwable throwable) {
            output.append("\n[error:" + command.toString() + "]");
        } finally {
            // The three process streams are closed even after a failure, so the pipes are
            // released.
            if (process != null) {
                closeQuietly(process.getOutputStream());
                closeQuietly(process.getInputStream());
                closeQuietly(process.getErrorStream());
            }
        }

        return output.toString();
    }

    // Returns 1 when the given system class can be loaded and 0 when the lookup throws.
    public static int isOhosSystem() {
        try {
            Class.forName("ohos.utils.system.SystemCapability");
            return 1;
        } catch (Throwable throwable) {
            return 0;
        }
    }

    // Falls back to a fixed default key when appKey is empty; unlike loadAppKey it never reads the
    // manifest.
    public static String getAppKeyOrDefault() {
        return appKey.length() > 0 ? appKey : "DEFAULT_APPKEY";
    }

    // A null or empty versionName becomes "", and failures are logged and also give "".
    public static String getVersionName(Context paramContext) {
        String versionName = "";

        try {
            if (packageInfo == null) {
                packageManager = paramContext.getPackageManager();
                packageInfo = packageManager.getPackageInfo(paramContext.getPackageName(), 0);
            }

            versionName = CommonUtil.packageInfo.versionName;
            if (versionName == null || versionName.length() <= 0) {
                versionName = "";
            }
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "VersionInfo", throwable);
        }

        return versionName;
    }

    // Any failure counts as not granted.
    public static boolean hasPermission(Context paramContext, String paramString) {
        try {
            boolean granted = false;
            if (packageManager == null) {
                packageManager = paramContext.getPackageManager();
            }

            // The check runs against this app's own package, so it reports whether the permission
            // is granted to this app at run time.
            if (packageManager.checkPermission(paramString, paramContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }

            return granted;
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "checkPermissions", throwable);
            return false;
        }
    }

    // Starts NetworkService through the context from GlobalConfig.getSafeContext and passes the
    // logging flag; the immediately extra is added only when true.
    public static void startNetworkService(Context paramContext, boolean immediately) {
        try {
            Context safeContext = GlobalConfig.getSafeContext(paramContext);
            Intent intent = new Intent(safeContext, NetworkService.class);
            intent.putExtra("EnableLogging", QHStatAgent.loggingEnabled);
            if (immediately) {
                intent.putExtra("immediately", true);
            }

            // A foreground start is used only from Android O on and only when
            // QHConfig.foregroundConfig is set; otherwise a plain service start is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && QHConfig.foregroundConfig != null) {
                safeContext.startForegroundService(intent);
            } else {
                safeContext.startService(intent);
            }

            // Called only after the start request returned without throwing.
            NetworkServiceMonitor.onServiceStarted();
        } catch (Throwable throwable) {
            // Failures are reported through QHStatAgent.onError only when bit 2 of
            // GlobalConfig.feedback is set; otherwise they are dropped silently.
            if (isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(paramContext, getStackTraceString(throwable), "dcsdk");
            }
        }
    }

    // Caches the LDSdk value only when non-empty; an empty or null result, or a throw, is fetched
    // again next call and may be returned as null.
    public static String getLdId() {
        if (!TextUtils.isEmpty(ldId)) {
            return ldId;
        } else {
            try {
                ldId = LDSdk.getLDId();
            } catch (Throwable throwable) {
                logErrorWithThrowable("CommonUtil", "getLDId", throwable);
            }

            return ldId;
        }
    }

    // Retries LDSdk's device id off the main thread, sleeping 2000 ms after each empty result, for
    // up to deviceIdTimeout / 2 extra tries. Example: timeout 10 gives maxRetries 5, so up to 6
    // calls and 6 sleeps (12 s) before "" is returned. On the main thread, or with maxRetries 0,
    // there is one call and no sleep.
    public static String getDeviceIdWithRetry() {
        String deviceId = null;
        int maxRetries = QHConfig.deviceIdTimeout / 2;
        Looper looper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        boolean isUiThread;
        if (looper == mainLooper) {
            isUiThread = true;
        } else {
            isUiThread = false;
        }

        logDebug("CommonUtil", "isUIThread=" + isUiThread);
        int attempts = 0;

        do {
            deviceId = getDeviceId();
            ++attempts;
            if (TextUtils.isEmpty(deviceId) && maxRetries > 0 && !isUiThread) {
                try {
                    Thread.sleep(2000L);
                } catch (Throwable ignored) {
                }
            }
        } while (TextUtils.isEmpty(deviceId) && attempts <= maxRetries && !isUiThread);

        // getDeviceId already maps null to "", so this keeps the result non-null either way.
        if (deviceId == null) {
            deviceId = "";
        }

        return deviceId;
    }

    // The Base64 output is ASCII, so the UTF-8 decode gives the same characters.
    public static String compressAndEncodeToString(String paramString) throws Exception {
        return bytesToString(compressAndEncode(paramString));
    }

    public static String getOsVersion() {
        String android_osVersion = Build.VERSION.RELEASE;
        if (QHStatAgent.loggingEnabled) {
            logDebug("android_osVersion", "OsVersion" + android_osVersion);
        }

        return android_osVersion;
    }

    // Any meta-data type is turned into trimmed text, e.g. an integer 123 becomes "123"; a null
    // context, missing key, null value or failure gives "".
    public static String getMetaData(Context paramContext, String paramString) {
        if (paramContext == null) {
            return "";
        } else {
            try {
                if (packageManager == null) {
                    packageManager = paramContext.getPackageManager();
                }

                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(paramContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey(paramString)) {
                    Object value = applicationInfo.metaData.get(paramString);
                    return value == null ? "" : value.toString().trim();
                }
            } catch (Throwable throwable) {
                logErrorWithThrowable("CommonUtil", "Could not read " + paramString + " meta-data from AndroidManifest.xml.", throwable);
            }

            return "";
        }
    }

    // Falls back to the platform default charset; a null argument throws NullPointerException
    // again in the fallback and reaches the caller.
    public static byte[] toUtf8Bytes(String paramString) {
        try {
            return paramString.getBytes("UTF-8");
        } catch (Throwable throwable) {
            return paramString.getBytes();
        }
    }

    // Core size 0, at most one thread and an unbounded queue: tasks run one at a time in
    // submission order, and the idle worker ends after 60 ms.
    public static ExecutorService createExecutor() {
        return new ThreadPoolExecutor(0, 1, 60L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    // Maps known MCC+MNC codes to fixed operator names, with 46000, 46002 and 46007 sharing one
    // name; any other code is returned unchanged and null stays null.
    public static String mapOperatorName(String operator) {
        if (operator != null) {
            if (operator.equalsIgnoreCase("46000") || operator.equalsIgnoreCase("46002") || operator.equalsIgnoreCase("46007")) {
                operator = "\u4e2d\u56fd\u79fb\u52a8";
            } else if (operator.equalsIgnoreCase("46001")) {
                return "\u4e2d\u56fd\u8054\u901a";
            } else if (operator.equalsIgnoreCase("46003")) {
                return "\u4e2d\u56fd\u7535\u4fe1";
            }
        }

        return operator;
    }

    // Writes two characters per byte, high nibble first; e.g. byte -1 masks to 0xff and gives
    // "ff", and 0x0A gives "0a".
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            int position = index * 2;
            chars[position] = HEX_DIGITS[value >>> 4];
            chars[position + 1] = HEX_DIGITS[value & 0xf];
        }
        return new String(chars).toLowerCase();
    }

    // Raw device id from LDSdk; a throw or null result gives "".
    public static String getDeviceId() {
        String deviceId;
        try {
            deviceId = LDSdk.getDeviceId();
        } catch (Throwable throwable) {
            logWarn("CommonUtil", "getDeviceId", throwable);
            deviceId = null;
        }

        return deviceId == null ? "" : deviceId;
    }

    // Returns the tokens after the second whitespace-separated field of the first line of
    // /proc/cpuinfo. Example: "Processor : ARMv7 rev 2" gives "ARMv7 rev 2". An empty file gives
    // "".
    public static String readCpuInfo() {
        String[] cpuInfo = new String[]{"", ""};
        FileReader fileReader = null;
        BufferedReader reader = null;

        try {
            fileReader = new FileReader("/proc/cpuinfo");
            reader = new BufferedReader(fileReader, 8192);
            String firstLine = reader.readLine();
            if (firstLine == null) {
                return "";
            }

            String[] parts = firstLine.split("\\s+");
            for (int index = 2; index < parts.length; ++index) {
                cpuInfo[0] = cpuInfo[0] + parts[index] + " ";
            }

            // If there is no second line, readLine returns null and the split throws; the
            // exception is caught and the first-line value is still returned.
            parts = reader.readLine().split("\\s+");
            cpuInfo[1] = cpuInfo[1] + parts[2];
            reader.close();
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "", throwable);
        } finally {
            closeQuietly(reader);
            closeQuietly(fileReader);
        }

        return cpuInfo[0].trim();
    }

    // Expects Base64 text bytes of gzip data, the reverse of compressAndEncode. Null, empty, or a
    // length not a multiple of 4 gives "", e.g. 10 bytes gives "" while 12 bytes is decoded.
    public static String gunzipDecode(byte[] paramArrayOfByte) throws Exception {
        if (paramArrayOfByte != null && paramArrayOfByte.length != 0) {
            if (paramArrayOfByte.length % 4 > 0) {
                return "";
            }

            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(paramArrayOfByte, Base64.NO_WRAP));
                GZIPInputStream gzipStream = new GZIPInputStream(inputStream);
                byte[] buffer = new byte[256];

                int read;
                while ((read = gzipStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, read);
                }

                // ByteArrayOutputStream.toString uses the platform default charset, not the UTF-8
                // used by gzip.
                String result = outputStream.toString();

                try {
                    gzipStream.close();
                    inputStream.close();
                    outputStream.close();
                } catch (Exception ignored) {
                }

                return result;
            } catch (OutOfMemoryError error) {
                throw new Exception("OutOfMemoryError");
            } catch (InternalError error) {
                throw new Exception("InternalError");
            } catch (StackOverflowError error) {
                throw new Exception("StackOverflowError");
            } catch (Throwable throwable) {
                if (isFlagSet(GlobalConfig.feedback, 2)) {
                    // With feedback bit 2 set, the error report includes the raw input text after
                    // the stack trace.
                    QHStatAgent.onError(GlobalConfig.appContext, getStackTraceString(throwable) + "\n" + new String(paramArrayOfByte), "dcsdk");
                }

                logErrorWithThrowable("CommonUtil", "", throwable);
                return "";
            }
        } else {
            return "";
        }
    }

    // Tests whether the manifest declares the permission, not whether it is granted; an app with
    // no declared permissions has a null array, which throws inside the try and gives false.
    public static boolean hasRequestedPermission(Context paramContext, String permissionName) {
        try {
            if (packageManager == null) {
                packageManager = paramContext.getPackageManager();
            }

            String[] requestedPermissions = packageManager.getPackageInfo(paramContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : requestedPermissions) {
                if (permissionName.equals(permission)) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "checkPermission", throwable);
        }

        return false;
    }

    // Queues a TagTask on the executor that TaskExecutor.getExecutor returns for this context.
    public static void submitEventTask(Context paramContext, String paramString) {
        TagTask task = new TagTask(paramContext, paramString);
        TaskExecutor.getExecutor(paramContext).execute(task);
    }

    // Falls back to the platform default charset if UTF-8 decoding throws.
    public static String bytesToString(byte[] paramArrayOfByte) {
        try {
            return new String(paramArrayOfByte, "UTF-8");
        } catch (Throwable throwable) {
            return new String(paramArrayOfByte);
        }
    }

    public static void setAppKey(String paramString) {
        appKey = paramString;
    }

    // Asks the multiprocess preferences provider for the event settings, passing defaults
    // (LimitItems, a sampling result of -1 for the given name, and a report policy of 1), and
    // stores the returned bundle in TaskExecutor.bundleHolder so getLongConfig on this thread
    // reads it. initAuthorityUri must run before authorityUri is used.
    public static void refreshSamplingResult(Context paramContext, String paramString) {
        Bundle defaults = new Bundle();
        defaults.putLong("LimitItems", GlobalConfig.limitItems);
        defaults.putLong("SamplingResult_" + paramString, -1L);
        defaults.putLong("local_report_policy", 1L);
        Bundle extras = new Bundle();
        extras.putBundle("default", defaults);
        try {
            ContentResolver contentResolver = paramContext.getContentResolver();
            MultiprocessSharedPreferences.initAuthorityUri(paramContext);
            Bundle values = contentResolver.call(MultiprocessSharedPreferences.authorityUri, "GET_EVENT_SP_VALUES", null, extras);
            TaskExecutor.bundleHolder.set(values);
            logDebug("CommonUtil", "bundle" + extras.toString());
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "", throwable);
        }
    }

    // Returns the cached id, else fetches it from LDSdk; when still empty it returns the
    // placeholder that computeUniqueId treats as no Android id.
    public static String getAndroidId() {
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        } else {
            try {
                androidId = LDSdk.getAndroidId();
            } catch (Exception exception) {
                logErrorWithThrowable("CommonUtil", "getAndroidId", exception);
            }

            if (TextUtils.isEmpty(androidId)) {
                return "0000000000000000";
            }

            return androidId;
        }
    }

    // Tags not starting with QHStatAgent get the QHStatAgent_ prefix, and messages get a fixed
    // prefix; nothing is written while logging is off.
    public static void logError(String paramString1, String paramString2) {
        if (QHStatAgent.loggingEnabled) {
            try {
                paramString1 = paramString1.startsWith("QHStatAgent") ? paramString1 : "QHStatAgent_" + paramString1;
                Log.e(paramString1, "2.17.7_dd3fbd2b " + paramString2);
            } catch (Throwable ignored) {
            }
        }
    }

    // A channel set on QHStatAgent wins; otherwise the manifest DC_CHANNEL value is read once and
    // cached, "" included.
    public static String getChannel(Context paramContext) {
        String agentChannel = QHStatAgent.channel;
        if (agentChannel == null) {
            if (channel == null) {
                channel = getMetaData(paramContext, "DC_CHANNEL");
            }

            return channel;
        }

        return agentChannel;
    }

    public static String getAppKey() {
        return appKey;
    }

    // Reads /proc/<pid>/cmdline one char at a time in ISO-8859-1 up to the first NUL or end of
    // file; a read failure stores the pid as text. Either result is cached and reused for any
    // later pid.
    public static String getProcessName(int pid) {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        } else {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;

            try {
                String path = "/proc/" + pid + "/cmdline";
                br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "iso-8859-1"));

                int read;
                // The loop stops on 0 as well as -1, because cmdline ends the name with a NUL
                // before its arguments.
                while ((read = br.read()) > 0) {
                    sb.append((char) read);
                }

                processName = sb.toString();
            } catch (Throwable throwable) {
                processName = String.valueOf(pid);
            } finally {
                logDebug("CommonUtil", "processName: " + processName + " pid: " + pid);

                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (Throwable ignored) {
                }
            }

            return processName;
        }
    }

    // Same tag and prefix rules as logError, with the throwable's stack trace appended by Log.e.
    public static void logErrorWithThrowable(String paramString1, String paramString2, Throwable paramThrowable) {
        if (QHStatAgent.loggingEnabled) {
            try {
                paramString1 = paramString1.startsWith("QHStatAgent") ? paramString1 : "QHStatAgent_" + paramString1;
                Log.e(paramString1, "2.17.7_dd3fbd2b " + paramString2, paramThrowable);
            } catch (Throwable ignored) {
            }
        }
    }

    // Returns "" if the platform call throws.
    public static String getStackTraceString(Throwable paramThrowable) {
        try {
            return Log.getStackTraceString(paramThrowable);
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "getErrorInfo", throwable);
            return "";
        }
    }

    // Null is ignored and any close failure is swallowed, so this is usable in finally blocks.
    public static void closeQuietly(Closeable paramClosable) {
        if (paramClosable != null) {
            try {
                paramClosable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    // Starts the network service only when none of manual mode, safe mode or recorder mode is on;
    // otherwise it only logs which mode stopped it.
    public static void reportAppStart(Context paramContext, boolean immediately) {
        try {
            String info;
            if (QHConfig.isManualMode(paramContext)) {
                info = "isManualMode";
                String tag = "true";
                logDebug(info, tag);
            } else if (QHConfig.isSafeModel(paramContext)) {
                info = "isSafeMode";
                String tag = "true";
                logDebug(info, tag);
            } else if (QHConfig.recorderMode) {
                info = "isRecorderMode";
                String tag = "true";
                logDebug(info, tag);
            } else {
                logDebug("isManualMode", "false");
                startNetworkService(paramContext, immediately);
            }
        } catch (Throwable throwable) {
            // Failures are reported through QHStatAgent.onError only when feedback bit 2 is set.
            if (isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(paramContext, getStackTraceString(throwable), "dcsdk");
            }
        }
    }

    // Tests the given bit of value. Example: a feedback value of 4 has bit 2 set. Indexes
    // above 63 are always false. Because the test is "> 0", bit 63 yields a negative mask result
    // and reads as false.
    public static boolean isFlagSet(long value, int bit) {
        logDebug("CommonUtil", "getFlag: number: " + value + " falgName: " + bit);
        boolean isSet;
        if (bit > 63) {
            isSet = false;
        } else {
            long mask = 1L << bit;
            isSet = (value & mask) > 0L;
        }

        return isSet;
    }

    // Sends the request through QHConfig.httpProvider and wraps the response as an
    // HttpURLConnection; a method other than POST or GET sends nothing and wraps a null response.
    public static HttpURLConnection openConnection(String url, String method, String body, String charsetName) throws Exception {
        logDebug("CommonUtil", "makeConnection: path: " + url + " method: " + method + " data: " + body + " charset: " + charsetName);
        HttpBufferedProvider provider = QHConfig.httpProvider;
        HttpBufferedResponse response = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        // The User-Agent carries a random number from 0 to 99, so it differs between requests.
        headers.put("User-Agent", String.format(Locale.getDefault(), "dcsdk(r:%d)", Integer.valueOf(new Random().nextInt(100))));
        if (method.equalsIgnoreCase("POST")) {
            // The body is encoded with the platform default charset, not with charsetName, and a
            // null body throws for POST.
            response = provider.doPost(url, headers, body.getBytes());
        } else if (method.equalsIgnoreCase("GET")) {
            response = provider.doGet(url, headers);
        }

        return new UrlConnectionWrapper(new URL(url), response);
    }

    // Reads the stream to its end in 5120-byte chunks and decodes it with charsetName; a null
    // stream or any read or decode failure gives null. The caller's stream is left open.
    public static String readStreamToString(InputStream inputStream, String charsetName) {
        String result = null;
        if (inputStream == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[5120];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            result = outputStream.toString(charsetName);
        } catch (Throwable throwable) {
            if (outputStream == null) {
                return result;
            }
        }

        try {
            outputStream.close();
        } catch (Throwable ignored) {
        }

        return result;
    }

    // Queues a JsonReportTask on the context's executor; keepExisting is passed to the task
    // unchanged.
    public static void submitJsonTask(Context paramContext, JSONObject json, boolean keepExisting) {
        JsonReportTask task = new JsonReportTask(paramContext, json, keepExisting);
        TaskExecutor.getExecutor(paramContext).execute(task);
    }

    // The bundle attached to the current task thread is preferred. Without it, the value is read
    // through SPUtils, and paramLong is the fallback in both cases.
    public static long getLongConfig(Context paramContext, String paramString, long paramLong) {
        try {
            Bundle bundle = TaskExecutor.bundleHolder.get();
            if (bundle != null) {
                // The default is returned when the bundle lacks the key.
                paramLong = bundle.getLong(paramString, paramLong);
            } else {
                paramLong = SPUtils.getLong(null, paramContext, paramString, Long.valueOf(paramLong));
                logDebug("CommonUtil", "getLong key= " + paramString + " threadLocal is null");
            }
        } catch (Throwable throwable) {
            logErrorWithThrowable("CommonUtil", "", throwable);
        }

        return paramLong;
    }

    // Debug lines carry the current thread id so interleaved task threads can be told apart.
    public static void logDebug(String paramString1, String paramString2) {
        try {
            if (QHStatAgent.loggingEnabled) {
                paramString1 = paramString1.startsWith("QHStatAgent") ? paramString1 : "QHStatAgent_" + paramString1;
                Log.d(paramString1, "(" + Thread.currentThread().getId() + ") " + paramString2);
            }
        } catch (Throwable ignored) {
        }
    }

    // Same tag and prefix rules as logError, written at warn level with the throwable.
    public static void logWarn(String paramString1, String paramString2, Throwable paramThrowable) {
        if (QHStatAgent.loggingEnabled) {
            try {
                paramString1 = paramString1.startsWith("QHStatAgent") ? paramString1 : "QHStatAgent_" + paramString1;
                Log.w(paramString1, "2.17.7_dd3fbd2b " + paramString2, paramThrowable);
            } catch (Throwable ignored) {
            }
        }
    }

    // Queues an IntReportTask with the given name and value on the context's executor.
    public static void submitIntTask(Context paramContext, String paramString, int paramInt) {
        IntReportTask task = new IntReportTask(paramContext, paramString, paramInt);
        TaskExecutor.getExecutor(paramContext).execute(task);
    }

    // The key extra is added only for positive keys, and only receivers holding
    // AppConstants.messagePermission get the broadcast.
    public static void sendBroadcastWithValue(Context context, String action, int key, String value) {
        Intent intent = new Intent(action);
        if (key > 0) {
            intent.putExtra("key", key);
        }
        intent.putExtra("value", value);
        context.sendBroadcast(intent, AppConstants.messagePermission);
    }

    // Restricted to receivers holding AppConstants.messagePermission.
    public static void sendBroadcastIntent(Context paramContext, Intent paramIntent) {
        paramContext.sendBroadcast(paramIntent, AppConstants.messagePermission);
    }

    // Mobile (-102) uses the G4 interval, Wi-Fi (-101) the W-level interval, and every other code,
    // including disconnected -1 and unknown 0, the G3 interval.
    public static long getDataUploadLimit(Context paramContext, QHStatAgent.DataUploadLevel level) {
        int netType = getNetType(paramContext);
        return switch (netType) {
            case -102 -> GlobalConfig.getG4Interval(paramContext, level);
            case -101 -> GlobalConfig.getWLevelInterval(paramContext, level);
            default -> GlobalConfig.getG3Interval(paramContext, level);
        };
    }

    // Finds the run of frames matching the given class and method, then walks the frames after it:
    // an android.* frame or an Activity subclass gives false, a Service subclass gives true, the
    // first match deciding. No match, a match in the last frame, or an unloadable class gives
    // false.
    public static boolean isCalledFromService(StackTraceElement[] paramArrayOfStackTraceElement, String paramString1, String paramString2) {
        try {
            int startIndex = 0;
            if (paramArrayOfStackTraceElement != null) {
                boolean found = false;
                boolean stopped = false;

                for (int i = 0; i < paramArrayOfStackTraceElement.length; ++i) {
                    StackTraceElement element = paramArrayOfStackTraceElement[i];
                    // startIndex ends up at the first frame after the last matching frame, so
                    // recursive matching frames are skipped.
                    if (found) {
                        startIndex = i;
                    }

                    if (element.getClassName().equals(paramString1) && element.getMethodName().equals(paramString2)) {
                        found = true;
                    } else if (startIndex > 0) {
                        stopped = true;
                        break;
                    }
                }

                // the caller must be followed by at least one other frame
                if (!stopped) {
                    startIndex = 0;
                }
            }

            if (startIndex == 0) {
                return false;
            }

            for (int index = startIndex; index < paramArrayOfStackTraceElement.length; ++index) {
                StackTraceElement element = paramArrayOfStackTraceElement[index];
                if (element.getClassName().startsWith("android.")) {
                    return false;
                }

                // Class.forName on a frame class that cannot be loaded throws, which is caught
                // below and gives false.
                if (Activity.class.isAssignableFrom(Class.forName(element.getClassName()))) {
                    return false;
                }

                if (Service.class.isAssignableFrom(Class.forName(element.getClassName()))) {
                    return true;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    // Passes the three known codes through and maps anything else, including 0 for other network
    // types, to 0.
    public static int normalizeNetType(int connectionType) {
        return switch (connectionType) {
            case -102 -> -102;
            case -101 -> -101;
            case -1 -> -1;
            default -> 0;
        };
    }
}
