package com.qihoo.sdk.report.storage;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.upload.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    @Test
    public void eventReachesTheReportThatTheUploadReads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No server here: the SDK's own config load at start fails at once.
        GlobalConfig.updateUrl = GlobalConfig.reportUrl = "http://127.0.0.1:9/";

        QHStatAgent.onEvent(context, "store_test_click");
        // An empty task queued after the event returns only once the write before it has run.
        TaskExecutor.getExecutor(context).submit(() -> { }).get(30, TimeUnit.SECONDS);

        // The upload's own steps: pack data into the backup file, then read it package by package.
        DataStore.instance.flush();
        boolean found = false;
        // The loop stops after 10 packages, or earlier on an empty read, so a file that never
        // empties cannot hang the test.
        for (int i = 0; i < 10 && !found; i++) {
            byte[] line = DataStore.instance.readReportBytes(context);
            if (line.length == 0) {
                break;
            }
            JSONObject report = new JSONObject(CommonUtil.gunzipDecode(line));
            JSONArray events = report.optJSONArray("event");
            // The key counts only when it sits in a report that has a header.
            for (int j = 0; events != null && j < events.length(); j++) {
                found |= "store_test_click".equals(events.getJSONObject(j).getString("key"))
                    && report.has("header");
            }
            // Each package is dropped after reading, so the next read returns the next one.
            DataStore.removeCurrent(context);
        }
        assertTrue(found);
    }
}
