package com.qihoo360.ld.sdk.internals;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.tasks.CloudControlTask;

import com.qihoo360.ld.sdk.util.LDLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's cloud config: a JSON object whose "status" the listeners are told (1 ready, 2 changed,
 * 3 safe mode may be left). It is kept in preferences and fetched again once a day.
 */
public final class CloudConfigManager {
    public interface CloudConfigListener {
        void onActive(int status);
    }

    public static final int STATUS_NOT_READY = 0;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;
    public static final String PREFS = "ld_cloud_config";
    public static final String KEY_CONFIG = "config";
    public static final String KEY_TIME = "time";
    /**
     * Address of the cloud-config server. The tree does not hold it, so it is a setting.
     */
    public static String serverUrl = "";

    /**
     * Copy-on-write, so notifyStatus can walk the list on the update thread while listeners are
     * added on other threads.
     */
    public final List<CloudConfigListener> listeners = new CopyOnWriteArrayList<>();
    public Context context;

    // Tells the listeners the kept config's status at once, then updates it off the caller's thread.
    public void load(Context context) {
        this.context = context;
        // This is the status of the kept config, or 0 when nothing has been kept yet.
        notifyStatus(statusOf(prefs(this).getString(KEY_CONFIG, null)));
        // Runs on DeviceIdProvider's shared executor, so the network read never blocks the caller.
        DeviceIdProvider.executor.submit(new CloudControlTask(this));
    }

    public static boolean isUpdateDue(CloudConfigManager manager) {
        // With no time kept this reads as 0, so the first check is always due.
        return System.currentTimeMillis() - prefs(manager).getLong(KEY_TIME, 0L) >= UPDATE_INTERVAL;
    }

    public static void update(CloudConfigManager manager) {
        // Listeners hear 0, and the kept config and its time are left as they were.
        if (TextUtils.isEmpty(serverUrl)) {
            LDLog.warn("no cloud config server set");
            manager.notifyStatus(STATUS_NOT_READY);
            return;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            // 10 s to connect and 10 s for each read. A timeout ends in the catch and reports 0.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Thrown so that the catch reports 0 and keeps the old config and time.
                throw new IllegalStateException("cloud config http " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            in.close();
            String config = body.toString("UTF-8");
            int status = statusOf(config);
            // An empty or non-JSON body is not stored. The time then stays old, so the next check
            // is due again.
            if (status == STATUS_NOT_READY) {
                throw new IllegalStateException("cloud config not ready: " + config);
            }
            // The config and its time are written together; apply writes to disk off this thread.
            prefs(manager).edit().putString(KEY_CONFIG, config)
                    .putLong(KEY_TIME, System.currentTimeMillis()).apply();
            manager.notifyStatus(status);
        } catch (Throwable e) {
            LDLog.error("cloud config update", e);
            manager.notifyStatus(STATUS_NOT_READY);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // A missing config, or one that is not JSON, is not ready.
    public static int statusOf(String config) {
        if (TextUtils.isEmpty(config)) {
            return STATUS_NOT_READY;
        }
        try {
            // A JSON object without "status" counts as ready (1). "status": 0, or text that is not
            // a JSON object, counts as not ready.
            return new JSONObject(config).optInt("status", 1);
        } catch (JSONException e) {
            return STATUS_NOT_READY;
        }
    }

    public void notifyStatus(int status) {
        for (CloudConfigListener listener : listeners) {
            listener.onActive(status);
        }
    }

    public static SharedPreferences prefs(CloudConfigManager manager) {
        // context is the one that load set; calling this before load throws NullPointerException.
        return manager.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
