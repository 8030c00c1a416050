package com.qihoo.antispam.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HolmesUtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // InfoProvider instances stay in the static infos across tests, so a provider built in one
        // test would answer in the next; each test starts with an empty registry.
        DeviceInfo.InfoProvider.infos.clear();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // logLevel is static, so the level the tests change is put back to 1 for other test
        // classes.
        HolmesLogger.logLevel = 1;
    }

    private int holmesLogs() {
        return ShadowLog.getLogsForTag("holmes").size();
    }

    /** Level 3 (log enabled) keeps warnings and drops debug; MAX_VALUE is silent; level 1 splits long text. */
    @Test
    public void loggerKeepsMessagesAtOrAboveItsLevelAndSplitsLongTextWhole() {
        // At level 3 the debug line is dropped and the warning kept, so exactly one "holmes"
        // entry, "w 7", is logged.
        HolmesLogger.logLevel = 3;
        HolmesLogger.debug(null, "d %s", "x");
        HolmesLogger.warn(null, "w %d", 7);
        assertEquals(1, holmesLogs());
        assertEquals("w 7", ShadowLog.getLogsForTag("holmes").get(0).msg);
        // At Integer.MAX_VALUE even errors are dropped, so the count stays at 1.
        HolmesLogger.logLevel = Integer.MAX_VALUE;
        HolmesLogger.error(null, "e");
        assertEquals(1, holmesLogs());

        HolmesLogger.logLevel = 1;
        ShadowLog.clear();
        StringBuilder text = new StringBuilder();
        // 7000 characters come out as 3 entries whose lengths add back to 7000, so the cuts lose
        // and repeat nothing.
        for (int i = 0; i < 7000; i++) {
            text.append('a');
        }
        HolmesLogger.logLong(null, text.toString());
        int logged = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("holmes")) {
            logged += item.msg.length();
        }
        assertEquals(3, holmesLogs());
        assertEquals(7000, logged);
    }

    /** The roaming flag is read after the field's name, wherever it stands, and only if it is there. */
    @Test
    public void roamingFlagIsReadOnlyAfterItsField() {
        String name = "gsm.operator.isroaming";
        // The text starts inside the entry, just after the field's name; the value in the next
        // brackets is still read as 1.
        assertEquals(1, DeviceInfo2.parseBooleanValue(name + "]: [true]\n[ro.x]: [1]", name));
        // A different field whose name also mentions roaming gives 0, not its "true".
        assertEquals(0, DeviceInfo2.parseBooleanValue("[ril.operator.roaming]: [true]", name));
    }

    /**
     * An IMEI is cached AES-encrypted under <data>/.sdk/ and <sdcard>/.sdk/; a later run reads it
     * back, from the card copy when the app copy is gone, where the device no longer gives one.
     */
    @Test
    public void imeiIsCachedEncryptedAndReadBackFromEitherCopy() throws Exception {
        org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // an older device hands out its IMEI once
        new DeviceInfo.InfoProvider(DeviceInfo.IdType.IMEI, new DeviceInfo.Permission[]{DeviceInfo.Permission.READ_PHONE}, app) {
            @Override
            public Object get(Object... args) {
                return "866123456789012";
            }
        };
        assertEquals("866123456789012", DeviceInfo.getImei(app));
        // Both cache files must exist under these names after the first read.
        File appCopy = new File(app.getFilesDir().getParent(), ".sdk/ceea167_0");
        File cardCopy = new File(Environment.getExternalStorageDirectory(), ".sdk/ceea167_7");
        assertTrue(appCopy.exists() && cardCopy.exists());
        // The IMEI must not appear as plain text in the cached file.
        assertFalse(new String(Files.readAllBytes(appCopy.toPath())).contains("866123456789012"));

        // next run, on SDK 35 the LD SDK gives no IMEI: the cache answers
        DeviceInfo.InfoProvider.infos.clear();
        // With the provider cleared and the app copy deleted, the IMEI can come only from the card
        // copy.
        assertTrue(appCopy.delete());
        assertEquals("866123456789012", DeviceInfo.getImei(app));
    }

    /** SdkFileStore keeps files under .sdk/ inside the app data dir and on the card. */
    @Test
    public void sdkFileStoreWritesReadsAndDeletesInBothPlaces() {
        SdkFileStore.initDirs(app);
        for (boolean internal : new boolean[]{true, false}) {
            assertTrue(SdkFileStore.writeFile("f", new byte[]{1, 2}, internal));
            // A second write replaces the first rather than appending, so the read gives {3}.
            assertTrue(SdkFileStore.writeFile("f", new byte[]{3}, internal));
            assertArrayEquals(new byte[]{3}, SdkFileStore.readFile("f", internal));
            assertTrue(SdkFileStore.deleteFile("f", internal));
            // Reading a deleted file gives an empty array, not null.
            assertArrayEquals(new byte[0], SdkFileStore.readFile("f", internal));
        }
        assertTrue(new File(app.getFilesDir().getParent(), ".sdk/f").exists());
    }
}
