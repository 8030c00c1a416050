package com.qihoo.sdk.report.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.AppConstants;
import com.qihoo.sdk.report.common.GlobalConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SurvivalManagerTest {
    StandInServer server;
    Application app;
    /**
     * Saved here so tearDown can restore the host that the diagnosis test changes.
     */
    final String domain = AppConstants.encodedDomain;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppConstants.encodedDomain = domain;
        SdkTestSupport.reset();
    }

    /**
     * Counts successful posts whose payload is a JSON report with a header and type 1. A payload
     * that is not JSON is read as {} and skipped.
     */
    int survivalPings() throws Exception {
        int pings = 0;
        for (StandInServer.Received r : server.received()) {
            for (String payload : r.decoded) {
                JSONObject report = new JSONObject(payload.startsWith("{") ? payload : "{}");
                if (r.status == 200 && report.has("header") && report.optInt("type") == 1) {
                    pings++;
                }
            }
        }
        return pings;
    }

    @Test
    public void survivalPingIsSentOnceADayAndOnMobileAlsoAfterTheBackgroundInterval() throws Exception {
        QHStatAgent.init(app);
        SdkTestSupport.drain();
        // init sends the day's first ping.
        assertEquals(1, survivalPings());

        // On the same day, neither call sends another ping.
        SurvivalManager.uploadIfNeeded(app, -101);
        SurvivalManager.uploadIfNeeded(app, -102);
        SdkTestSupport.drain();
        assertEquals(1, survivalPings());

        // With a zero background interval, -101 still sends nothing, while -102 sends a second
        // ping.
        GlobalConfig.setTimeIntervalBg(app, 0);
        SurvivalManager.uploadIfNeeded(app, -101);
        SdkTestSupport.drain();
        assertEquals(1, survivalPings());
        SurvivalManager.uploadIfNeeded(app, -102);
        SdkTestSupport.drain();
        assertEquals(2, survivalPings());
    }

    @Test
    public void failedPostStoresANetworkDiagnosisWhenItsFeedbackBitIsSet() throws Exception {
        // the fallback host the diagnosis probes is a setting pointed at this machine
        AppConstants.encodedDomain = Base64.encodeToString("127.0.0.1".getBytes(), Base64.NO_WRAP);
        QHStatAgent.init(app);
        SdkTestSupport.drain();
        // 100 failures on each URL keep every post failing for the rest of the test.
        server.fail("/updateUrl", 500, 100);
        server.fail("/reportUrl", 500, 100);
        // Bit 5 of the feedback setting turns the diagnosis on.
        GlobalConfig.setFeedback(app, 1 << 5);

        QHStatAgent.saveEventObject(app, "custom", new JSONObject().put("k", "v"), 0);
        SdkTestSupport.drain();
        String stored = SdkTestSupport.stored().toString();
        // The diagnosis is kept as a stored record, and it names the probed host.
        assertTrue(stored, stored.contains("__DC_Network_Status__") && stored.contains("127.0.0.1"));
    }
}
