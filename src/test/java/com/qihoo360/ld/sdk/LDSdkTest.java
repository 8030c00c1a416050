package com.qihoo360.ld.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.qihoo360.ld.sdk.internals.DeviceIdCache;
import com.qihoo360.ld.sdk.internals.DeviceIdProvider;
import com.qihoo360.ld.sdk.internals.OaidHelper;
import com.qihoo360.ld.sdk.internals.ValueStore;
import com.qihoo360.ld.sdk.utils.SdkConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LDSdkTest {
    static final String ANDROID_ID = "9774d56d682e549c";
    Context app;

    @Before
    public void freshSdk() {
        // The SDK keeps its state in statics, so each test resets it before init runs again.
        LDSdk.provider = new DeviceIdProvider();
        LDSdk.initialized = false;
        // The suffix is joined to the package name, which is the permission the broadcast test
        // sends with.
        SdkConstants.permission = ".permission.LD_SDK";
        DeviceIdCache.imei = DeviceIdCache.androidId = DeviceIdCache.serialNo = DeviceIdCache.ldId = null;
        ValueStore.values.clear();
        OaidHelper.cachedOaid = null;
        app = RuntimeEnvironment.getApplication();
        // A fixed Android ID lets the getters be compared against a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** What the SDK's own executor runs next comes after the work init queued there. */
    static void drainSdkExecutor() throws Exception {
        DeviceIdProvider.executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
    }

    static DeviceIdInfo oaid() throws Exception {
        // ArrayBlockingQueue refuses null, so a null answer is queued as the string "null". The
        // capacity of one fits the single callback.
        final BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        LDSdk.getOAID(new DeviceIdCallback() {
            @Override
            public void onValue(DeviceIdInfo info) {
                answer.add(info == null ? "null" : info);
            }
        });
        Object info = answer.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", info);
        // Turns the "null" marker back into null.
        return info instanceof DeviceIdInfo ? (DeviceIdInfo) info : null;
    }

    @Test
    public void servesTheIdsThisOsAllowsAndKeepsTheLdId() {
        LDSdk.init(app, new LDConfig().setAppkey(""));
        assertEquals(ANDROID_ID, LDSdk.getAndroidId());
        // Android 10+ gives apps neither IMEI nor serial.
        assertNull(LDSdk.getDeviceId());
        assertNull(LDSdk.getSerial());
        String ldId = LDSdk.getLDId();
        // The LDID is 32 characters long.
        assertEquals(32, ldId.length());
        // A new process reads the LDID it made before.
        DeviceIdCache.ldId = null;
        ValueStore.values.clear();
        assertEquals(ldId, LDSdk.getLDId());
    }

    @Test
    public void safeModeWithholdsIdsUntilDisabled() throws Exception {
        LDSdk.init(app, new LDConfig().setAppkey("").enableSafeMode().disableAndroidIdInSafeMode());
        // With no cloud-config server the update reports not-ready, which leaves safe mode on.
        drainSdkExecutor();
        assertFalse(LDSdk.isCloudConfigReady());
        assertNull(LDSdk.getAndroidId());
        // In safe mode the OAID callback receives null.
        assertNull(oaid());

        LDSdk.disableSafeMode();
        assertEquals(ANDROID_ID, LDSdk.getAndroidId());
        assertNotNull(oaid());
    }

    @Test
    public void broadcastFromAnotherProcessEndsSafeMode() {
        LDSdk.init(app, new LDConfig().setAppkey("").enableSafeMode().disableAndroidIdInSafeMode());
        assertNull(LDSdk.getAndroidId());
        // What DeviceIdProvider.disableSafeMode sends from another process of the app.
        app.sendBroadcast(new Intent("ld.intent.action.DISABLE_SAFE_MODE"),
                app.getPackageName() + ".permission.LD_SDK");
        // The broadcast is delivered on the main looper, which must be idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ANDROID_ID, LDSdk.getAndroidId());
    }

    @Test
    public void oaidComesFromMsaAndIsKept() throws Exception {
        LDSdk.init(app, new LDConfig().setAppkey(""));
        DeviceIdInfo first = oaid();
        assertTrue(first.isSupported());
        // The OAID is 36 characters long, and a second request returns the same value.
        assertEquals(36, first.getOAID().length());
        assertEquals(first.getOAID(), oaid().getOAID());
    }
}
