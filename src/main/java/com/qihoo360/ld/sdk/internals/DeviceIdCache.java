package com.qihoo360.ld.sdk.internals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo360.ld.sdk.LDConfig;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the ids from the system and keeps the ones DeviceIdProvider served in static fields.
 */
public final class DeviceIdCache {
    public static String imei;
    public static String androidId;
    public static String serialNo;
    public static String ldId;

    public final ValueStore.Updater store = new ValueStore.Updater();
    public final LDConfig config;
    public final OaidHelper oaidHelper;
    public final Context context;

    public DeviceIdCache(Context context, LDConfig config) {
        this.context = context;
        this.config = config;
        this.oaidHelper = new OaidHelper(context);
    }

    /**
     * Reads the id on the store's thread and waits at most timeoutSeconds for it. Null when the
     * read gave nothing in time.
     */
    public String fetch(ValueStore.Updater store, final DataType type, long timeoutSeconds) throws InterruptedException {
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The key is type.name(), the same key that fetchDirect reads.
        store.update(type.name(), new Callable<String>() {
            @Override
            public String call() {
                return read(type);
            }
        }, new ValueStore.Callback() {
            @Override
            public void onValue(Object value) {
                // This may run after the wait has given up; a value set then is not seen by that
                // caller.
                result[0] = (String) value;
                done.countDown();
            }
        });
        // The await result is ignored. A timeout returns whatever result[0] holds now, null if
        // nothing came.
        done.await(timeoutSeconds, TimeUnit.SECONDS);
        return result[0];
    }

    /**
     * Reads the id on the caller's thread, unless the store already holds it.
     */
    public String fetchDirect(ValueStore.Updater store, DataType type) {
        // An empty value counts as missing and is read again.
        String value = (String) ValueStore.values.get(type.name());
        if (TextUtils.isEmpty(value)) {
            value = read(type);
            // Null is not stored, because ConcurrentHashMap refuses null values.
            if (value != null) {
                ValueStore.values.put(type.name(), value);
            }
        }
        return value;
    }

    /**
     * The LDID is the SDK's own id: made at random once and kept in the app's preferences.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String read(DataType type) {
        switch (type) {
            case IMEI:
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getImei came with API 26; older systems have only getDeviceId. Without the phone
                // permission either call throws SecurityException to the caller.
                return Build.VERSION.SDK_INT >= 26 ? tm.getImei() : tm.getDeviceId();
            case ANDROID_ID:
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            case SERIAL_NO:
                // From API 26 the serial needs Build.getSerial and the phone permission;
                // Build.SERIAL is the older field.
                return Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
            case LDID:
                // Kept in OaidHelper's preferences file, next to the OAID.
                SharedPreferences prefs = context.getSharedPreferences(OaidHelper.PREFS, Context.MODE_PRIVATE);
                String id = prefs.getString("ldid", null);
                if (TextUtils.isEmpty(id)) {
                    // A random UUID with its dashes removed: 32 hex digits.
                    id = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("ldid", id).apply();
                }
                return id;
            default:
                // Only OAID reaches here; readId answers null for any other type.
                return OaidHelper.readId(oaidHelper, type);
        }
    }

    public static boolean isCloudConfigReady(Context context) {
        // Ready means a config was stored once, whatever its status. update stores only a config
        // whose status is not 0.
        return context.getSharedPreferences(CloudConfigManager.PREFS, Context.MODE_PRIVATE)
                .contains(CloudConfigManager.KEY_CONFIG);
    }
}
