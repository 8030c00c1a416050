package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.upload.TaskExecutor;
import com.qihoo360.ld.sdk.LDConfig;
import com.qihoo360.ld.sdk.LDSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeModuleTest {

    /** The app's HTTP plug-in point: keeps each posted body and answers 200. */
    static class RecordingProvider implements HttpBufferedProvider {
        final List<String> posts = new ArrayList<>();

        @Override
        public HttpBufferedResponse doGet(String url, Map<String, String> headers) {
            return response(404);
        }

        @Override
        public HttpBufferedResponse doPost(String url, Map<String, String> headers, byte[] content) {
            posts.add(new String(content));
            return response(200);
        }

        static HttpBufferedResponse response(int code) {
            return new HttpBufferedResponse() {
                public int getResponseCode() { return code; }
                public byte[] getOutput() { return new byte[0]; }
                public byte[] getError() { return new byte[0]; }
            };
        }
    }

    @Test
    public void nativeCrashPayloadDecodesToTheDumpText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordingProvider server = new RecordingProvider();
        QHConfig.httpProvider = server;
        GlobalConfig.updateUrl = GlobalConfig.reportUrl = "http://127.0.0.1:9/";
        // Larger than the stream's 8 KB buffer, so both the buffered and the flushed parts count.
        StringBuilder dump = new StringBuilder();
        for (int i = 0; dump.length() < 20000; i++) {
            dump.append("#").append(i).append(" pc 0000").append(i * 7).append(" libapp.so\n");
        }
        File file = new File(context.getFilesDir(), "_ccrash.dmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(dump.toString().getBytes("UTF-8"));
        }

        // The device ids the header's m2 comes from, as the app's stat proxy starts them.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        LDSdk.initialized = false;
        LDSdk.init(context, new LDConfig().setAppkey(""));
        QHStatAgent.init(context);
        NativeModule.flushNativeCrash(context);
        TaskExecutor.getExecutor(context).submit(() -> { }).get(30, TimeUnit.SECONDS);

        String crash = null;
        for (String post : server.posts) {
            // The SDK puts the Base64 text into the form as it is.
            String content = post.substring(post.indexOf("&content=") + 9);
            JSONObject report = new JSONObject(CommonUtil.gunzipDecode(content.getBytes()));
            if (report.has("exception")) {
                JSONObject bySession = report.getJSONObject("exception");
                crash = bySession.getJSONArray(bySession.keys().next()).getJSONObject(0).getString("native");
            }
        }
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(crash, Base64.NO_WRAP)));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        assertEquals(dump.toString(), text.toString("UTF-8"));
        // Sent, so the dump is gone.
        assertFalse(file.exists());
    }
}
