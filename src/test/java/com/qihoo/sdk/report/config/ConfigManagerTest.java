package com.qihoo.sdk.report.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.GlobalConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void controlConfigFromTheServerIsAppliedAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // LimitItems without bit 16 (custom events) and bit 0 (model)
        server.serve("/updateUrl", "{\"ContinueSessionMillis\":90000,\"Feedback\":4,\"LimitItems\":65534}");
        assertTrue(GlobalConfig.getControlFlag(app).isEnabled(16));

        QHStatAgent.init(app);
        SdkTestSupport.drain();

        assertEquals("GET", server.received("/updateUrl").get(0).method);
        assertEquals(90000L, GlobalConfig.getContinueSessionMillis(app));
        assertTrue(com.qihoo.sdk.report.common.CommonUtil.isFlagSet(GlobalConfig.feedback, 2));
        assertFalse(GlobalConfig.getControlFlag(app).isEnabled(16));
        assertFalse(GlobalConfig.getControlFlag(app).isEnabled(0));
    }
}
