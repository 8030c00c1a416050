package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.common.CrashHandler;
import com.qihoo.sdk.report.common.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QHStatAgentErrorPushTest {
    StandInServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void uncaughtExceptionIsStoredAsFatalAndErrorMessagesAreStored() throws Exception {
        // The default handler is process-wide. The finally block restores it so a failed assertion
        // cannot carry it into later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> chained = new ArrayList<>();
        // Plays the app's own handler, which the SDK's CrashHandler has to pass each crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
        try {
            // Installs CrashHandler over the handler set just above.
            QHStatAgent.onError(app);
            SdkTestSupport.drain();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in worker");
            });
            crashing.start();
            // join makes sure the crash has been handled before the count is checked.
            crashing.join();
            assertEquals("the app's own handler still runs", 1, chained.size());

            QHStatAgent.onError(app, "disk full", "warn");
            SdkTestSupport.drain();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // A record may have been uploaded or kept locally, so both are searched. Spaces appear as
        // + in these texts.
        String all = SdkTestSupport.sent() + SdkTestSupport.stored();
        assertTrue(all, all.contains("boom+in+worker") && all.contains("\"fatal\""));
        assertTrue(all, all.contains("disk+full"));
    }

    @Test
    public void crashesOverTheDailyCapAreNotStoredButStillReachTheAppsHandler() throws Exception {
        // A cap of 1: the first crash is stored and the second is dropped.
        GlobalConfig.setMaxExceptionCount(app, 1);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> chained = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
        try {
            QHStatAgent.onError(app);
            SdkTestSupport.drain();
            for (String message : new String[]{"first crash", "second crash"}) {
                CrashHandler.handlingCrash = false; // each crash ends its process
                Thread crashing = new Thread(() -> {
                    throw new IllegalStateException(message);
                });
                crashing.start();
                crashing.join();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Both crashes reach the app's handler, the one over the cap included.
        assertEquals(2, chained.size());
        String all = SdkTestSupport.sent() + SdkTestSupport.stored();
        assertTrue(all, all.contains("first+crash") && !all.contains("second+crash"));
    }

    @Test
    public void pushEventAndEventObjectAreSentAtOnceAndKeptWhenTheSendFails() throws Exception {
        QHStatAgent.init(app);
        SdkTestSupport.drain();
        JSONObject data = new JSONObject().put("k", "v1");
        // No drain follows this call: the object has to be at the server as soon as the call
        // returns true.
        assertTrue(QHStatAgent.saveEventObject(app, "custom", data, 0));
        assertTrue(SdkTestSupport.sent(), SdkTestSupport.sent().contains("\"custom\":[{\"k\":\"v1\"}]"));

        QHStatAgent.onPushEvent(app, "msg-1", 1, "promo");
        SdkTestSupport.drain();
        assertEquals("msg-1", SdkTestSupport.event("__DC_PUSH__").getJSONObject("seg").getString("id"));

        // Both upload addresses answer with 500, so the push event that follows has to be kept in
        // the local store.
        server.fail("/updateUrl", 500, 100);
        server.fail("/reportUrl", 500, 100);
        QHStatAgent.onPushEvent(app, "msg-2", 1, "promo");
        SdkTestSupport.drain();
        assertTrue(SdkTestSupport.stored().toString(), SdkTestSupport.stored().toString().contains("msg-2"));
    }
}
