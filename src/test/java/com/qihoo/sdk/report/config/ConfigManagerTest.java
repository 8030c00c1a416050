package com.qihoo.sdk.report.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void serverConfigChangesSettingsAndEventPlans() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StandInServer server = SdkTestSupport.start();
        server.serve("/updateUrl", "{\"LimitItems\":1,\"timeInterval_BG\":100,"
                + "\"intervals\":{\"G2L5\":60},\"eventList\":{\"pay\":{\"l\":9}}}");

        String appKey = CommonUtil.loadAppKey(ctx);
        // This header is built and cached before init, so the later check shows the loaded config
        // reaching a header already cached.
        assertTrue(HeaderBuilder.getHeader(ctx, appKey).has("br"));

        ConfigManager.init(ctx);

        // init loads the config exactly once.
        assertEquals(1, server.received("/updateUrl").size());
        assertTrue(GlobalConfig.getControlFlag(ctx).isEnabled(0));
        assertFalse("custom events (bit 16) are off now", GlobalConfig.getControlFlag(ctx).isEnabled(16));
        assertFalse("the cached header drops the brand (bit 4)", HeaderBuilder.getHeader(ctx, appKey).has("br"));
        assertEquals(100, GlobalConfig.getTimeIntervalBg(ctx));
        assertEquals(60, GlobalConfig.getIntervalFromMap("G2L5", 0));
        // The event list raises "pay" to L9. An event not on the list keeps the level the caller
        // passed.
        assertEquals(QHStatAgent.DataUploadLevel.L9, QHStatAgent.resolveUploadLevel(ctx, "pay", QHStatAgent.DataUploadLevel.L5));
        assertEquals(QHStatAgent.DataUploadLevel.L5, QHStatAgent.resolveUploadLevel(ctx, "other", QHStatAgent.DataUploadLevel.L5));

        // Within timeInterval_Config hours of the last load nothing is fetched; a new list replaces the old.
        server.serve("/updateUrl", "{\"eventList\":{\"other\":{\"l\":9}}}");
        ConfigManager.loadConfig(ctx);
        assertEquals(1, server.received("/updateUrl").size());
        // With a zero interval the next load is due at once.
        GlobalConfig.setTimeIntervalConfig(ctx, 0);
        ConfigManager.loadConfig(ctx);
        assertEquals(2, server.received("/updateUrl").size());
        // The second list has no "pay", so its level falls back to the caller's L5.
        assertEquals(QHStatAgent.DataUploadLevel.L5, QHStatAgent.resolveUploadLevel(ctx, "pay", QHStatAgent.DataUploadLevel.L5));
        assertEquals(QHStatAgent.DataUploadLevel.L9, QHStatAgent.resolveUploadLevel(ctx, "other", QHStatAgent.DataUploadLevel.L5));
    }
}
