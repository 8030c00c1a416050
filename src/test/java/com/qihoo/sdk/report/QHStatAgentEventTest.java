package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.QHStatAgent.SamplingPlan;
import com.qihoo.sdk.report.common.CommonUtil;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QHStatAgentEventTest {
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void eventsAreStoredAndAnL9EventIsUploadedAtOnce() throws Exception {
        QHStatAgent.init(app);
        QHStatAgent.onEvent(app, "plain");
        QHStatAgent.onEvent(app, "attrs", Collections.singletonMap("color", "red"));
        QHStatAgent.onStatusEvent(app, "status", 3);
        // A download event is stored under the key __DC_DOWN__, with the resource id as "si".
        QHStatAgent.onDownEvent(app, "res1", 2, "market", "top", "ok", "ref", "lbl", DataUploadLevel.L5, SamplingPlan.A);
        SdkTestSupport.drain();
        String store = String.join("\n", SdkTestSupport.stored());
        assertTrue(store, store.contains("\"key\":\"plain\""));
        assertTrue(store, store.contains("\"color\":\"red\""));
        assertTrue(store, store.contains("\"key\":\"status\",\"acc\":3"));
        assertTrue(store, store.contains("\"key\":\"__DC_DOWN__\"") && store.contains("\"si\":\"res1\""));
        assertFalse(SdkTestSupport.sent().contains("plain"));

        // An L9 event triggers an upload at once. That report also carries the events stored
        // before it.
        QHStatAgent.onEvent(app, "urgent", (String) null, 1, DataUploadLevel.L9, SamplingPlan.A);
        SdkTestSupport.drain();
        JSONObject report = SdkTestSupport.report("urgent");
        assertEquals(CommonUtil.loadAppKey(app), report.getJSONObject("header").getString("k"));
        assertTrue(report.toString().contains("\"key\":\"plain\""));
    }

    @Test
    public void theServersEventListAndSamplingDecideLevelAndKeeping() throws Exception {
        // The server's event list overrides the level given by the caller: "demoted" drops to 5
        // and "promoted" rises to 9. A sampling value of 0 for plan B and for pages keeps none of
        // them.
        server.serve("/updateUrl", "{\"eventList\":{\"promoted\":{\"l\":9},\"demoted\":{\"l\":5}},\"Sampling\":{\"B\":0,\"activity\":0}}");
        QHStatAgent.init(app);
        // Drained so the config from /updateUrl is in force before the events are logged.
        SdkTestSupport.drain();
        QHStatAgent.onEvent(app, "demoted", (String) null, 1, DataUploadLevel.L9, SamplingPlan.A);
        QHStatAgent.onEvent(app, "sampledOut", (String) null, 1, DataUploadLevel.L5, SamplingPlan.B);
        // pages are sampled under "activity"
        QHStatAgent.onPageStart(app, "sampledPage");
        QHStatAgent.onPageEnd(app, "sampledPage");
        SdkTestSupport.drain();
        String store = String.join("\n", SdkTestSupport.stored());
        assertTrue(store, store.contains("\"key\":\"demoted\""));
        assertFalse(store, store.contains("sampledOut") || store.contains("sampledPage"));
        assertFalse(SdkTestSupport.sent().contains("demoted"));

        // Logged with the default level but raised to 9 by the server, so it uploads at once and
        // takes the stored "demoted" with it.
        QHStatAgent.onEvent(app, "promoted");
        SdkTestSupport.drain();
        assertTrue(SdkTestSupport.report("promoted").toString().contains("\"key\":\"demoted\""));
    }
}
