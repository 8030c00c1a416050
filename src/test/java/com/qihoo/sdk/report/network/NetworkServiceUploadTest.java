package com.qihoo.sdk.report.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.InterProcessLock;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.StandInServer.Received;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        // the server's control config: the upload timer ticks every second on any network
        server.serve("/updateUrl", "{\"intervals\":{\"WL5\":1,\"G2L5\":1,\"G3L5\":1,\"G4L5\":1}}");
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    /**
     * The same record can show up in several posts, such as a failed first try and its retry, in
     * the order they were received.
     */
    private List<Received> postsOf(String key) {
        return server.received().stream()
                .filter(r -> r.decoded.stream().anyMatch(d -> d.contains("\"key\":\"" + key + "\"")))
                .collect(Collectors.toList());
    }

    /**
     * True while the record is still held locally, meaning it has not yet been sent and removed.
     */
    private boolean stored(String key) throws Exception {
        return String.join("\n", SdkTestSupport.stored()).contains("\"key\":\"" + key + "\"");
    }

    @Test
    public void theServiceSendsTheStoreAndTheNextTickRetriesAFailedSend() throws Exception {
        QHStatAgent.init(app);
        QHStatAgent.onEvent(app, "first");
        // onEvent writes in the background, so drain before reading the store.
        SdkTestSupport.drain();
        assertTrue(stored("first"));
        QHStatAgent.upload(app);
        SdkTestSupport.drain();
        assertEquals(200, postsOf("first").get(0).status);
        assertFalse(stored("first"));
        // the process's first post goes to the update URL, the later ones to the report URL
        List<Received> posts = server.received().stream().filter(r -> r.method.equals("POST")).collect(Collectors.toList());
        assertEquals("/updateUrl", posts.get(0).path);
        assertEquals("/reportUrl", posts.get(posts.size() - 1).path);

        // Only the next report post fails, and only once.
        server.fail("/reportUrl", 500, 1);
        QHStatAgent.onEvent(app, "second");
        QHStatAgent.upload(app);
        SdkTestSupport.drain();
        assertEquals(500, postsOf("second").get(0).status);
        // A 500 marks the upload as failed and keeps the record for a later try.
        assertTrue(QHStatAgent.isUploadFailed());
        assertTrue(stored("second"));

        // The retry comes from the one-second upload timer set up in setUp, not from a call here.
        // Poll for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (postsOf("second").size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        SdkTestSupport.drain();
        Received retry = postsOf("second").get(1);
        assertEquals(200, retry.status);
        // the retry tells the server of the failed attempt
        JSONObject ext = new JSONObject(retry.decoded.get(0)).getJSONObject("header").getJSONObject("ext");
        // ext.pp is 1 after the single failed attempt, and er holds that attempt's status code.
        assertEquals(1, ext.getInt("pp"));
        assertTrue(ext.getString("er"), ext.getString("er").contains("500"));
        assertFalse(stored("second"));
        assertFalse(QHStatAgent.isUploadFailed());
    }

    @Test
    public void withProtocolsOneAndTwoTheSecondResendsAFailedPostAndNamesTheFirst() throws Exception {
        // With report protocol 12, the failed post of "second" is followed by a second post within
        // the same drain.
        GlobalConfig.setReportProtocol(app, 12);
        QHStatAgent.init(app);
        QHStatAgent.onEvent(app, "first");
        QHStatAgent.upload(app);
        SdkTestSupport.drain();
        server.fail("/reportUrl", 500, 1);
        QHStatAgent.onEvent(app, "second");
        QHStatAgent.upload(app);
        SdkTestSupport.drain();
        List<Received> posts = postsOf("second");
        assertEquals(500, posts.get(0).status);
        // The resend reports one prior failure, the same way the timer retry does in the first
        // test.
        assertEquals(1, new JSONObject(posts.get(1).decoded.get(0)).getJSONObject("header").getJSONObject("ext").getInt("pp"));
        // The record is removed once the resend succeeds.
        assertFalse(stored("second"));
    }

    @Test
    public void aTimerEndedByAZeroIntervalStartsAgainOnTheNextNetworkChange() throws Exception {
        // 99 failures keep every post to the update URL failing, so "first" stays stored.
        server.fail("/updateUrl", 500, 99);
        // A zero interval for L5 ends the upload timer.
        GlobalConfig.setG4Interval(app, 0, QHStatAgent.DataUploadLevel.L5);
        QHStatAgent.init(app);
        QHStatAgent.onEvent(app, "first");
        QHStatAgent.upload(app);
        SdkTestSupport.drain();
        GlobalConfig.setG4Interval(app, 1, QHStatAgent.DataUploadLevel.L5);
        // A network change restarts the timer, now with the one-second interval.
        BroadcastManager.dispatchAction(app, "android.net.conn.CONNECTIVITY_CHANGE");
        SdkTestSupport.drain();
        assertTrue(stored("first"));
        // only the restarted timer's next tick sends it now
        server.fail("/updateUrl", 500, 0);
        long end = System.currentTimeMillis() + 5000;
        while (stored("first") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(stored("first"));
    }

    @Test
    public void threadsOfOneProcessTakeTheReportLockInTurnWithoutRefusal() throws Exception {
        AtomicInteger refused = new AtomicInteger();
        Runnable sender = () -> {
            InterProcessLock lock = InterProcessLock.open(app, "report");
            // 1500 rounds on two threads make the threads contend for the lock. Within one
            // process, tryLock must not refuse.
            for (int i = 0; i < 1500; i++) {
                if (!lock.tryLock()) {
                    refused.incrementAndGet();
                }
                // unlock runs even after a refusal, so a refused round leaves the lock free for
                // the other thread.
                lock.unlock();
            }
        };
        Thread other = new Thread(sender);
        other.start();
        sender.run();
        other.join();
        assertEquals("no other process holds it", 0, refused.get());
    }
}
