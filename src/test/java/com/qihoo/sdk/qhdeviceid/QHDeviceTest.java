package com.qihoo.sdk.qhdeviceid;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.provider.Settings;

import app.deviceid.DeviceIdProvider;
import app.deviceid.IdStore;

import com.qihoo360.ld.sdk.LDConfig;
import com.qihoo360.ld.sdk.LDSdk;
import com.qihoo360.ld.sdk.internals.DeviceIdCache;
import com.qihoo360.ld.sdk.internals.ValueStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QHDeviceTest {
    static final String ANDROID_ID = "9774d56d682e549c";
    static final String IMEI = "860000000000001";
    Context app;
    ContentResolver cr;

    @Before
    public void freshDevice() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        LDSdk.provider = new com.qihoo360.ld.sdk.internals.DeviceIdProvider();
        LDSdk.initialized = false;
        // The LD SDK's cached ids are cleared so each test reads them from the device settings
        // again.
        DeviceIdCache.imei = DeviceIdCache.androidId = DeviceIdCache.serialNo = DeviceIdCache.ldId = null;
        ValueStore.values.clear();
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, ANDROID_ID);
        LDSdk.init(app, new LDConfig().setAppkey(""));
        // QHDevice's stores and IdStore's directory are cleared so nothing loaded by an earlier
        // test is reused.
        QHDevice.androidIdStore = QHDevice.imeiStore = QHDevice.dm1Store = QHDevice.serialNoStore = null;
        IdStore.sdkDir = null;
    }

    /** The phone of Android 9, where the app may read the IMEI. */
    void phoneWithImei() {
        // SDK_INT is set by reflection; restoreSdk puts back 35, the level the other tests expect.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        DeviceIdCache.imei = IMEI;
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    String external(String key) throws Exception {
        // The external .deviceId file holds one JSON object, one key per id type.
        return new JSONObject(IdStore.readCachedFile(app, null, ".deviceId")).getString(key);
    }

    @Test
    public void idsOfEachTypeAreKeptInSettingsCacheAndExternalFile() throws Exception {
        // An Android id kept by an earlier install is listed with the current one.
        Settings.System.putString(cr, "360DC_DeviceID", "0old");
        // Type 1 lists Android ids comma-joined, older first: "0old" then "9774d56d682e549c".
        String androidIds = QHDevice.getDeviceId(app, 1);
        assertEquals("0old," + ANDROID_ID, androidIds);
        // The joined list is written back to Settings, the cache and the .iddata file alike.
        assertEquals(androidIds, Settings.System.getString(cr, "360DC_DeviceID"));
        assertEquals(androidIds, IdStore.getCacheValue(app, "360DC_DeviceID", ""));
        assertEquals(androidIds, IdStore.readCachedFile(app, null, ".iddata"));

        // Android 10+ gives no serial: one kept on external storage is used and copied to the others.
        IdStore.saveCacheValue(app, ".deviceId", "SerialNo", "serial-1");
        assertEquals("serial-1", QHDevice.getDeviceId(app, 2));
        assertEquals("serial-1", Settings.System.getString(cr, "360DC_DeviceId_SerialNo"));
        assertEquals("serial-1", IdStore.getCacheValue(app, "SerialNo", ""));

        phoneWithImei();
        // M1 is the MD5 hex of the IMEI.
        String m1 = DeviceIdProvider.md5Hex(IMEI);
        assertEquals(m1, QHDevice.getDeviceId(app, QHDevice.IDT_M1));
        assertEquals(m1, Settings.System.getString(cr, "360DC_DeviceId_IMEI"));
        assertEquals(m1, IdStore.getCacheValue(app, "IMEI", ""));
        assertEquals(m1, external("IMEI"));

        // DM1 holds the same MD5 under its own Settings key, cache key and file key.
        assertEquals(m1, QHDevice.getDeviceId(app, QHDevice.IDT_DM1));
        assertEquals(m1, Settings.System.getString(cr, "DC_DeviceId_D_M1"));
        assertEquals(m1, IdStore.getCacheValue(app, "SP_DM1", ""));
        assertEquals(m1, external("FILE_DM1"));

        // M2 hashes the IMEI, the Android id and the serial number joined in that order.
        String m2 = DeviceIdProvider.md5Hex(IMEI + ANDROID_ID + DeviceIdProvider.getSerialNo(app));
        assertEquals(m2, QHDevice.getDeviceId(app, QHDevice.IDT_M2));
        assertEquals("kept as M2", m2, QHDevice.getDeviceId(app, 9));
    }

    @Test
    public void dm1IsReadAgainOnlyAfterTheCacheFileIsMovedIn() {
        IdStore.putCacheValue(app, "SP_DM1", "dm1-a");
        assertEquals("dm1-a", QHDevice.getDeviceId(app, QHDevice.IDT_DM1));
        // Another process writes the cache file (temp file, then a rename into place).
        IdStore.putCacheValue(app, "SP_DM1", "dm1-b");
        // The new cache value is not seen until the file observer reports it.
        assertEquals("dm1-a", QHDevice.getDeviceId(app, QHDevice.IDT_DM1));

        // Robolectric delivers no file events: what inotify reports for the rename.
        QHDevice.fileObserver.onEvent(FileObserver.MODIFY, "dc_cache_file");
        QHDevice.fileObserver.onEvent(FileObserver.MOVED_TO, "dc_cache_file_temp");
        assertEquals("dm1-a", QHDevice.getDeviceId(app, QHDevice.IDT_DM1));
        QHDevice.fileObserver.onEvent(FileObserver.MOVED_TO, "dc_cache_file");
        assertEquals("dm1-b", QHDevice.getDeviceId(app, QHDevice.IDT_DM1));
    }

    @Test
    public void reset24SavesDm1FromTheImeiAgain() throws Exception {
        IdStore.putCacheValue(app, "SP_DM1", "stale");
        assertEquals("stale", QHDevice.getDeviceId(app, QHDevice.IDT_DM1));
        phoneWithImei();

        // reset runs its work on DeviceIdProvider.executor; waiting up to 10 s on an empty task
        // submitted after it lets the assertion follow that work.
        QHDevice.reset(app, 23);
        DeviceIdProvider.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Reset 23 leaves the stale DM1 in place; only reset 24 saves it again from the IMEI.
        assertEquals("stale", QHDevice.getDeviceId(app, QHDevice.IDT_DM1));

        QHDevice.reset(app, 24);
        DeviceIdProvider.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        String m1 = DeviceIdProvider.md5Hex(IMEI);
        assertEquals(m1, QHDevice.getDeviceId(app, QHDevice.IDT_DM1));
        assertEquals(m1, IdStore.getCacheValue(app, "SP_DM1", ""));
        assertEquals(m1, Settings.System.getString(cr, "DC_DeviceId_D_M1"));
    }
}
