package com.qihoo.sdk.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.network.SurvivalManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeModuleTest {
    Application app;
    File file;
    byte[] dump;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        // The dump the SDK picks up from filesDir under this name.
        file = new File(app.getFilesDir(), "_ccrash.dmp");
        StringBuilder text = new StringBuilder();
        // Each line is at least 32 bytes ("#0 pc 00000 libapp.so (crash+0)\n"), so 500 lines
        // exceed 16000 bytes, far over the 1000-byte limit set below.
        for (int i = 0; i < 500; i++) {
            text.append("#").append(i).append(" pc 0000").append(i).append(" libapp.so (crash+").append(i).append(")\n");
        }
        dump = text.toString().getBytes("UTF-8");
        Files.write(file.toPath(), dump);
        // Static switch; tearDown turns it off again.
        QHConfig.isAutoCollectNativeCrash = true;
        // today's survival ping is on record, so no other report holds the send lock meanwhile
        SurvivalManager.resetState(app);
    }

    @After
    public void tearDown() {
        QHConfig.isAutoCollectNativeCrash = false;
        SdkTestSupport.reset();
    }

    /** The crash records the server received. */
    static List<JSONObject> crashes() throws Exception {
        List<JSONObject> crashes = new ArrayList<>();
        for (String payload : SdkTestSupport.sent().split("\n")) {
            if (payload.contains("\"exception\"")) {
                JSONObject exception = new JSONObject(payload).getJSONObject("exception");
                // Each exception object holds one array under a single key; its first record is
                // the crash.
                crashes.add(exception.getJSONArray(exception.keys().next()).getJSONObject(0));
            }
        }
        return crashes;
    }

    @Test
    public void nativeCrashDumpLeftByTheCollectorIsUploadedWholeAndRemoved() throws Exception {
        QHStatAgent.init(app);
        SdkTestSupport.drain();

        JSONObject crash = crashes().get(0);
        assertTrue(crash.getBoolean("isWholeLog"));
        // The dump travels gzip-compressed, then Base64-encoded without line breaks; decoding both
        // steps must give the file byte for byte.
        byte[] sent = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(crash.getString("native"), Base64.NO_WRAP))).readAllBytes();
        assertArrayEquals(dump, sent);
        // The dump is deleted once sent.
        assertFalse(file.exists());
    }

    @Test
    public void dumpOverTheSizeLimitIsSentCutAndTheDailyCapKeepsLaterDumps() throws Exception {
        // 1000-byte limit, one native crash a day.
        GlobalConfig.setMaxNativeCrashFileSize(app, 1000);
        GlobalConfig.setMaxNativeExceptionCount(app, 1);
        QHStatAgent.init(app);
        SdkTestSupport.drain();
        assertFalse(crashes().get(0).getBoolean("isWholeLog"));
        // A cut dump is sent with isWholeLog false and no crc.
        assertFalse(crashes().get(0).has("crc"));

        // A second dump on the same day is over the cap: nothing more is sent and the file stays.
        Files.write(file.toPath(), dump);
        NativeModule.scheduleNativeTask(app);
        SdkTestSupport.drain();
        assertEquals(1, crashes().size());
        assertTrue(file.exists());
    }
}
