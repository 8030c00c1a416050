package com.qihoo.sdk.report.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.SPUtils;

import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppActiveManagerTest {
    StandInServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        // Both switches are static, so tearDown turns them off again.
        QHConfig.enableAdMonitor = true;
        QHConfig.advEventUploadEnabled = true;
    }

    @After
    public void tearDown() {
        QHConfig.enableAdMonitor = false;
        QHConfig.advEventUploadEnabled = false;
        SdkTestSupport.reset();
    }

    /**
     * Returns once an empty task, submitted after earlier work, has run.
     */
    static void await(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get();
    }

    /**
     * The activation body is encrypted with a key the tree does not hold (a placeholder), so the
     * activation stops before its post; the first call is recorded. A later day's run, once an
     * activation is on record, posts the retention event to the ad server.
     */
    @Test
    public void activationRecordsTheFirstCallAndRetentionPostsToTheAdServer() throws Exception {
        QHStatAgent.init(app);
        SdkTestSupport.drain();
        await(AppActiveManager.getExecutor(app));
        long firstCall = SPUtils.getLong(null, app, "KEY_FIRST_CALL_TIME", 0L);
        assertTrue(firstCall > 0);
        assertEquals(0, server.received("/appCheckUrl").size());

        // Moves the first call back one day (24 * 3600 * 1000 = 86,400,000 ms) and records a
        // successful upload, so this run counts as a later day with an activation on record.
        SPUtils.putValue(app, "KEY_FIRST_CALL_TIME", firstCall - 24 * 3600 * 1000L);
        SPUtils.putValue(app, "KEY_UPLOAD_SUCCESS_TIME", firstCall);
        AppActiveManager.uploadActiveNow();
        await(AppActiveManager.getExecutor(app));
        // The retention post is sent asynchronously, so wait up to 1 s for it.
        StandInServer.Received retain = server.await("/sdkUrl", 1000);
        assertNotNull(retain);
        assertEquals("$retain1", retain.form.get("event_name"));
        assertEquals("9774d56d682e549c", retain.form.get("androidid"));
        assertTrue(SPUtils.getLong(null, app, "KEY_UPLOAD_RETAIN_TIME", 0L) > 0);
    }

    @Test
    public void businessEventIsPostedToTheAdServerRetryingAFailedPost() throws Exception {
        QHStatAgent.init(app);
        SdkTestSupport.drain();
        // The first ad post fails once; the second post is its retry.
        server.fail("/sdkUrl", 500, 1);
        QHStatAgent.onOrder("order-7", "CNY", 12.5);
        SdkTestSupport.drain();
        await(AdvEventManager.getExecutor(app));
        // Exactly two posts are expected: the failed one and the successful retry.
        assertEquals(2, server.received("/sdkUrl").size());
        StandInServer.Received order = server.received("/sdkUrl").get(1);
        assertEquals(200, order.status);
        assertEquals("$order", order.form.get("event_name"));
        assertEquals(app.getPackageName(), order.form.get("pkg"));
    }
}
