package com.qihoo.sdk.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.qihoo.sdk.report.common.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeModuleTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        QHConfig.isAutoCollectNativeCrash = false;
        SdkTestSupport.reset();
    }

    @Test
    public void nativeCrashDumpLeftByTheCollectorIsUploadedWholeAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            text.append("#").append(i).append(" pc 0000").append(i).append(" libapp.so (crash+").append(i).append(")\n");
        }
        byte[] dump = text.toString().getBytes("UTF-8");
        File file = new File(app.getFilesDir(), "_ccrash.dmp");
        Files.write(file.toPath(), dump);
        QHConfig.isAutoCollectNativeCrash = true;

        QHStatAgent.init(app);
        SdkTestSupport.drain();

        JSONObject crash = null;
        for (String payload : SdkTestSupport.sent().split("\n")) {
            if (payload.contains("\"exception\"")) {
                JSONObject exception = new JSONObject(payload).getJSONObject("exception");
                crash = exception.getJSONArray(exception.keys().next()).getJSONObject(0);
            }
        }
        assertTrue(SdkTestSupport.sent(), crash != null && crash.getBoolean("isWholeLog"));
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(crash.getString("native"), Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        assertArrayEquals(dump, out.toByteArray());
        assertFalse(file.exists());
    }
}
