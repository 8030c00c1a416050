package com.qihoo.sdk.report.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.HeaderBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostContentProviderTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    /** Another process of the app writes its records through the provider; they reach the server. */
    @Test
    public void recordsWrittenThroughTheProviderAreStoredAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QHStatAgent.init(app);
        SdkTestSupport.drain();
        String appKey = CommonUtil.loadAppKey(app);
        // The authority is the package name followed by ".HostContentProvider".
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".HostContentProvider");

        ContentValues event = new ContentValues();
        event.put("dataName", "array");
        event.put("appkey", appKey);
        // The header is built the way another process of the app would send it.
        event.put("header", HeaderBuilder.getOrCreateHeader(app, appKey).toString());
        event.put("level", "L5");
        event.put("dataType", "event");
        event.put("item", "{\"key\":\"plugin_event\",\"acc\":1}");
        // An accepted record counts as one updated row.
        assertEquals(1, app.getContentResolver().update(uri, event, null, null));

        // Starts as a copy of the event's values; the fields below turn it into an exception
        // record of a session.
        ContentValues error = new ContentValues(event);
        error.put("dataName", "sessionArray");
        error.put("type", "exception");
        error.put("sessionId", "plugin-session");
        error.put("item", "{\"level\":\"warn\",\"stack\":\"plugin_error\"}");
        assertEquals(1, app.getContentResolver().update(uri, error, null, null));
        SdkTestSupport.drain();

        // After the drain, a record may have been sent or still be stored, so either way counts.
        // The event alone must already have been sent.
        String all = SdkTestSupport.sent() + SdkTestSupport.stored();
        assertTrue(all, all.contains("plugin_event") && all.contains("plugin_error"));
        assertTrue(SdkTestSupport.sent(), SdkTestSupport.sent().contains("plugin_event"));
    }
}
