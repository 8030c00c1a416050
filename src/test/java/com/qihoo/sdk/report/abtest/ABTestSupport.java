package com.qihoo.sdk.report.abtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import abtest.client.AbTestManager;
import abtest.client.RemoteAbTestClient;
import abtest.client.UpdateNotifier;

import app.deviceid.IdStore;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.upload.TaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/** A fresh A/B client state per test, the stand-in server as A/B and control server, and a wait for the client's queues. */
public abstract class ABTestSupport {
    /** The manifest's DC_APPKEY, also the provider's authority. */
    static final String KEY = "YOUR_APP_KEY";
    /** Server data: 100 has no vars; the user is in 101; 102 can be joined; 103 is flagged "1" (joined by the client, never listed). */
    static final String TESTS = "{\"testList\":\"0,101\",\"tests\":["
            + "{\"testId\":\"100\",\"testName\":\"plain\",\"planId\":\"p0\"},"
            + "{\"testId\":\"101\",\"testName\":\"color\",\"planId\":\"p1\",\"planName\":\"red\",\"planIndex\":1,"
            + "\"vars\":{\"color\":\"red\",\"on\":true,\"ratio\":0.5},\"metric\":[\"buy\"]},"
            + "{\"testId\":\"102\",\"testName\":\"size\",\"planId\":\"p2\",\"planName\":\"big\",\"vars\":{\"size\":\"big\"},\"metric\":[\"view\"]},"
            + "{\"testId\":\"103\",\"testName\":\"auto\",\"planId\":\"p3\",\"flag\":\"1\",\"vars\":{\"hidden\":\"x\"}}]}";

    Application app;
    StandInServer server;
    /**
     * This counts onTestsUpdated calls from either mode.
     */
    final AtomicInteger updates = new AtomicInteger();
    final ABTestListener listener = new ABTestListener() {
        @Override
        public void onTestsUpdated() {
            updates.incrementAndGet();
        }
    };

    @Before
    public void freshClient() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test. Each is reset, so a test starts with no instances,
        // provider state, listeners, receivers or stored screen metrics.
        ABTestManager.instances.clear();
        ABTestManager.newIntentFlag = false;
        ABTestProvider.appContextHolder.value = null;
        ABTestProvider.apiDelegates.cells.clear();
        UpdateNotifier.instance.listeners.clear();
        UpdateNotifier.instance.receiver = null;
        UpdateNotifier.instance.completedReceiver = null;
        AbTestManager.density = 0;
        AbTestManager.screenWidth = AbTestManager.screenHeight = 0;
        BroadcastManager.registered = false;
        BroadcastManager.listeners.clear();
        QHStatAgent.qhABTestAPI = null;
        server = SdkTestSupport.start();
        server.abTests(KEY, TESTS);
    }

    @After
    public void stopServer() {
        SdkTestSupport.reset();
    }

    /** Runs what the client queued (its executors, then the main looper) until all is done. */
    void settle() throws Exception {
        // Work on one queue can post to another, so a single pass may leave later work undone;
        // four rounds cover those chains.
        for (int round = 0; round < 4; round++) {
            flush(RemoteAbTestClient.executor);
            flush(TaskExecutor.executor);
            flush(ABTestUtils.executor);
            SdkTestSupport.drain();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * This waits for an empty task. On an executor that runs tasks in order, earlier work is done
     * by then. A null executor has run nothing yet.
     */
    static void flush(ExecutorService executor) throws Exception {
        if (executor != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(10, TimeUnit.SECONDS);
        }
    }

    SharedPreferences prefs() {
        // Stored state is kept per app key.
        return IdStore.getPrefs(app, KEY);
    }

    /** An in-process client for KEY, as an app without the stat SDK's provider mode starts it. */
    ABTestConfig localConfig() {
        ABTestConfig config = new ABTestConfig();
        config.listener = listener;
        // The channel is sent with a fetch as "ch".
        config.channel = "test";
        return config;
    }
}
