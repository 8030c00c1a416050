package com.qihoo360.ld.sdk.internals;

import android.content.Context;
import android.text.TextUtils;

import app.tasks.DeviceIdTask;
import app.tasks.MsaIdentifierListener;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.DeviceIdInfo;
import com.qihoo360.ld.sdk.util.LDLog;
import com.qihoo360.ld.sdk.utils.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Asks the MSA SDK for the advertising ids and hands them to every callback that waited for them.
 * A supported OAID is kept in memory and in preferences.
 */
public final class OaidHelper {
    public static final long MSA_WAIT_SECONDS = 5L;
    public static final String PREFS = "ld_sdk";

    /**
     * fetchId replaces this with a fresh latch each time, since a latch that has counted down
     * cannot be reset.
     */
    public static CountDownLatch latch = new CountDownLatch(1);
    public static ExecutorService executor = ThreadPools.newExecutor();
    /**
     * Checked once, when the class loads.
     */
    public static boolean msaLoaded = isMsaPresent();
    /**
     * Volatile: the delivering thread writes it and readId reads it on other threads.
     */
    public static volatile DeviceIdInfo cachedOaid;

    public final Context context;
    /**
     * Guarded by its own monitor. It is non-empty while a request is under way.
     */
    public final List<DeviceIdCallback> callbacks = new ArrayList<>();

    public OaidHelper(Context context) {
        this.context = context;
    }

    public static boolean isMsaPresent() {
        try {
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            return true;
        } catch (Throwable e) {
            LDLog.error("msa sdk not found", e);
            return false;
        }
    }

    // Callbacks that come while a request is under way wait for its answer.
    public void requestId(Context context, DeviceIdCallback callback, DataType type) {
        boolean first;
        synchronized (callbacks) {
            callbacks.add(callback);
            // Only the caller that takes the list from empty to one entry starts a request.
            // deliverIdInfo empties the list, so the next call starts a new request.
            first = callbacks.size() == 1;
        }
        if (first) {
            executor.submit(new DeviceIdTask(this, context, type));
        }
    }

    // The listener counts the latch down; when the MSA SDK does not answer in time, the kept OAID is
    // handed on instead.
    public static void fetchId(OaidHelper owner, Context context, DataType type) {
        latch = new CountDownLatch(1);
        // The return code is only logged; the wait below runs whatever it is.
        int code = MdidSdkHelper.InitSdk(context, LDLog.enabled, new MsaIdentifierListener(owner));
        LDLog.debug("MdidSdkHelper.InitSdk: %d", code);
        try {
            // Waits at most MSA_WAIT_SECONDS (5 s). When the answer comes in time, nothing is
            // delivered here and delivery is left to the listener.
            if (!latch.await(MSA_WAIT_SECONDS, TimeUnit.SECONDS)) {
                LDLog.warn("msa sdk did not answer");
                deliverOaid(owner, readId(owner, type));
            }
        } catch (InterruptedException e) {
            LDLog.error("fetchId", e);
            // An interrupt is handled like a timeout: the waiting callbacks still get the kept
            // OAID.
            deliverOaid(owner, readId(owner, type));
        }
    }

    public static String readId(OaidHelper owner, DataType type) {
        if (type != DataType.OAID) {
            return null;
        }
        DeviceIdInfo info = cachedOaid;
        // The OAID in memory comes first, then the one an earlier run kept. The result is null
        // when neither exists.
        if (info != null) {
            return info.OAID;
        }
        return owner.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("oaid", null);
    }

    public static void deliverOaid(OaidHelper owner, String oaid) {
        DeviceIdInfo info = new DeviceIdInfo();
        // A null or empty OAID is delivered as unsupported, so it is neither cached nor stored.
        info.isSupported = !TextUtils.isEmpty(oaid);
        info.OAID = oaid;
        deliverIdInfo(owner, info);
    }

    public static void deliverIdInfo(OaidHelper owner, DeviceIdInfo info) {
        // Only a supported, non-empty OAID replaces the cached one; otherwise the old one stays.
        if (info.isSupported && !TextUtils.isEmpty(info.OAID)) {
            cachedOaid = info;
            owner.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("oaid", info.OAID).apply();
        }
        List<DeviceIdCallback> waiting;
        synchronized (owner.callbacks) {
            // The list is copied and cleared under the lock, and the callbacks run outside it. A
            // callback that calls requestId therefore starts a new request instead of waiting on
            // the lock.
            waiting = new ArrayList<>(owner.callbacks);
            owner.callbacks.clear();
        }
        for (DeviceIdCallback callback : waiting) {
            try {
                // One failing callback does not stop the rest.
                callback.onValue(info);
            } catch (Throwable e) {
                LDLog.error("onValue", e);
            }
        }
    }
}
