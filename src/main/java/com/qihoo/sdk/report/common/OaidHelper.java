/*
 * Gets the device OAID from LDSdk and caches it in a static field. getOaid is synchronized and
 * returns the cached value when it is not empty. Otherwise it makes a new latch, asks LDSdk
 * through oaidCallback, and waits up to two seconds for the latch that getOaidLatch exposes. A
 * timeout, an empty result or any other error counts as one failed attempt.
 */
package com.qihoo.sdk.report.common;

import android.text.TextUtils;

import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.LDSdk;

import app.report.runtime.OaidCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class OaidHelper {
    public static int fetchAttempts = 0;
    public static volatile String oaid;
    public static CountDownLatch oaidLatch;

    public static DeviceIdCallback oaidCallback = new OaidCallback();

    public static String setOaid(String oaid) {
        OaidHelper.oaid = oaid;
        return oaid;
    }

    public static CountDownLatch getOaidLatch() {
        return oaidLatch;
    }

    public synchronized static String getOaid() {
        try {
            CommonUtil.logDebug("DeviceIDHelper", "tryTime: " + fetchAttempts + " oaid: " + oaid);
            if (!TextUtils.isEmpty(oaid)) {
                return oaid;
            }
            // After 20 failed attempts no more requests are made; the current value, possibly null
            // or empty, comes back.
            if (fetchAttempts >= 20) {
                return oaid;
            }
            oaidLatch = new CountDownLatch(1);
            LDSdk.getOAID(oaidCallback);
            if (!oaidLatch.await(2, TimeUnit.SECONDS)) {
                throw new RuntimeException("getOAID await timeout");
            }
            if (TextUtils.isEmpty(oaid)) {
                throw new RuntimeException("os is not support oaid");
            }
            return oaid;
        } catch (Throwable e) {
            // Every failure path ends here, so each one counts once.
            fetchAttempts++;
            CommonUtil.logWarn("DeviceIDHelper", "getOAID", e);
            return oaid;
        }
    }
}
