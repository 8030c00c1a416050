/*
 * Gathers device identifiers from LDSdk and combines them. getDeviceId polls for a device id,
 * retrying only off the main thread. getStableId hashes the device id, Android id and serial into
 * an MD5 hex string cached in IdStore under "M2", and collectDeviceIds merges the Android id with
 * the comma-separated ids a DeviceIdManager reports. The LDSdk lookups turn exceptions and null
 * into empty strings and report failures through logError, which writes only while
 * QHDevice.logEnabled is set.
 */
package app.deviceid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo360.ld.sdk.LDSdk;

import java.io.Closeable;
import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceIdProvider {
    /**
     * With zero core threads, a maximum of one thread and an unbounded queue, tasks run one at a
     * time on a worker created on demand, which exits as soon as the queue is empty.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Filled by hasPermission on first use and reused after that.
     */
    public static PackageManager packageManager;

    public static String getDeviceId(Context context) {
        String deviceId = "";
        int cnt = 0;
        // The loop calls LDSdk.getDeviceId up to maxRetry + 1 times. For example, cacheLimit 6
        // gives maxRetry 3, so an id that stays empty costs 4 calls and 4 two-second sleeps, while
        // maxRetry 0 gives a single call with no sleep.
        int maxRetry = QHDevice.cacheLimit / 2;
        // On the main thread the body runs once and never sleeps, so the UI thread is not blocked
        // by retries.
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        do {
            try {
                deviceId = LDSdk.getDeviceId();
            } catch (Exception ex) {
                logError("QHDevice", "getDeviceId", ex);
            }
            // Treating null as empty keeps the loop checks and the return value non-null.
            if (null == deviceId) {
                deviceId = "";
            }
            cnt++;
            if (TextUtils.isEmpty(deviceId) && maxRetry > 0 && !mainThread) {
                try {
                    Thread.sleep(2000);
                    logError("QHDevice", "sleep 2000 毫秒", null);
                } catch (Throwable ignored) {
                }
            }
        } while (TextUtils.isEmpty(deviceId) && cnt <= maxRetry && !mainThread);
        return deviceId;
    }

    public static String getAndroidId(Context context) {
        String id = "";
        try {
            id = LDSdk.getAndroidId();
        } catch (Exception ex) {
            logError("QHDevice", "getAndroidId", ex);
        }
        return id == null ? "" : id;
    }

    /**
     * 字符串异或
     *
     * @param ibuffer 需要加密的字符串
     */
    public static String xorWithKey(String ibuffer) {
        // Each char is XORed with K, E and Y in turn, by index modulo 3. Applying the method twice
        // returns the original string, so it both encodes and decodes.
        char[] key = new char[]{'K', 'E', 'Y'};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < ibuffer.length(); ++i) {
            result.append((char) (ibuffer.charAt(i) ^ key[i % key.length]));
        }
        return result.toString();
    }

    /**
     * 获取设备id集合
     *
     * @param context 上下文
     * @return 设备id集合
     */
    public static ArrayList<String> collectDeviceIds(Context context, DeviceIdManager manager) {
        ArrayList<String> ids = new ArrayList<>();
        // The Android id always comes first, even when empty. Manager ids are added only when
        // non-empty and not already present, so sources "a,b" and "b,c" add a, b and c once each.
        ids.add(getAndroidId(context));
        Map<String, String> allDeviceIds = manager.getAllDeviceIds();
        for (String key : allDeviceIds.keySet()) {
            // Each map value must be non-null, or split throws and the whole method fails.
            String [] sourceIds = allDeviceIds.get(key).split(",");
            for (String sourceId : sourceIds) {
                if(!TextUtils.isEmpty(sourceId)&&!ids.contains(sourceId)){
                    ids.add(sourceId);
                }
            }
        }

        return ids;
    }

    public static void closeQuietly(Closeable closable) {
        if (closable != null)
            try {
                closable.close();
            } catch (Throwable t) {
                logError("QHDevice", "", null);
            }
    }

    public static void logError(String tag, String msg, Throwable throwable) {
        if (QHDevice.logEnabled) {
            Log.d("QHDevice_" + tag, msg, throwable);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        try {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            // Any failure, such as a missing PackageManager, is caught and reported as not
            // granted.
            int result = packageManager.checkPermission(permission, context.getPackageName());
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * Returns true when path is already a directory or mkdirs creates it with its parents. A
     * regular file at path gives false and is left untouched.
     */
    public static boolean ensureDir(String path) {
        File f = new File(path);
        if (f.isDirectory()) {
            return true;
        } else if (!f.exists()) {
            return f.mkdirs();
        }
        return false;
    }

    public static String getStableId(Context context) {
        try {
            // A cached hash is returned first, so the result stays the same across calls even if
            // the underlying ids change.
            String ret = IdStore.getCacheValue(context, "M2", "");

            if (!TextUtils.isEmpty(ret)) {
                return ret;
            }

            StringBuilder sb = new StringBuilder();
            // The three ids are joined without separators, so empty parts vanish from the hashed
            // text. Off the main thread, getDeviceId may sleep in two-second steps here.
            sb.append(getDeviceId(context));
            sb.append(getAndroidId(context));
            sb.append(getSerialNo(context));
            // 取 MD5
            String res = sb.toString();

            ret = md5Hex(res);
            // Storing the hash before returning sends later calls down the cached branch.
            IdStore.putCacheValue(context, "M2", ret);

            return ret;

        } catch (Throwable ignored) {
        }
        // Any failure, in the cache or in the lookups, yields an empty string that is not cached.
        return "";
    }

    public static String md5Hex(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(str.getBytes("UTF-8"));
            byte[] digest = instance.digest();
            int value;
            StringBuilder buf = new StringBuilder(32);
            for (int index = 0; index < digest.length; index++) {
                // Masking with 255 maps the signed byte to 0..255, and values below 16 get a
                // leading zero. For example, byte 0x0A becomes "0a", not "a", which keeps the
                // result at 32 hex chars.
                value = digest[index] & 255;
                if (value < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(value));
            }
            return buf.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "md5error";
        }
    }

    @SuppressLint("MissingPermission")
    public static String getSerialNo(Context context) {
        String serial = null;
        try {
            serial = LDSdk.getSerial();
        } catch (Exception ex) {
            logError("QHDevice", "getSerialNo", ex);
        }
        return serial == null ? "" : serial;
    }
}
