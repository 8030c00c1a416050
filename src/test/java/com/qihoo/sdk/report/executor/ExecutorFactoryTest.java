package com.qihoo.sdk.report.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.qihoo.sdk.report.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExecutorFactoryTest {
    /**
     * It sleeps 400 ms, twice the 200 ms limit set below, so its run counts as slow.
     */
    static final class SlowTask implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(400);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Test
    public void slowTaskIsReportedWithItsCaller() throws Exception {
        try {
            StandInServer server = SdkTestSupport.start();
            ExecutorFactory.init(RuntimeEnvironment.getApplication());
            // This is set after init, and the report echoes it back as maxTime.
            ExecutorFactory.maxTime = 200;
            ScheduledExecutorService executor = ExecutorFactory.wrap(Executors.newSingleThreadScheduledExecutor());

            // A 1 ms task ends far under the limit; the final count shows it is not reported.
            executor.schedule(() -> { }, 1, TimeUnit.MILLISECONDS).get();
            executor.submit(new SlowTask()).get();

            // The report is posted asynchronously, so wait up to 10 s for it.
            StandInServer.Received post = server.await("/reportUrl", 10000);
            assertNotNull(post);
            assertEquals("msdk", post.form.get("p"));
            JSONObject report = new JSONObject(post.decoded.get(0));
            assertTrue(report.getString("info"), report.getString("info").contains(SlowTask.class.getName()));
            // The caller's stack is taken where the task was submitted, so it names this test
            // method.
            assertTrue(report.getString("callerStack").contains("slowTaskIsReportedWithItsCaller"));
            assertEquals(200, report.getLong("maxTime"));
            // The pause gives any late second report time to arrive before the count.
            Thread.sleep(300);
            assertEquals("the quick task is not reported", 1, server.received("/reportUrl").size());
        } finally {
            SdkTestSupport.reset();
        }
    }
}
