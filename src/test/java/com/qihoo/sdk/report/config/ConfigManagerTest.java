package com.qihoo.sdk.report.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.SharedPrefsImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    HttpServer server;
    final String updateUrl = GlobalConfig.updateUrl;
    final long limitItems = GlobalConfig.limitItems;
    final long timeIntervalBg = GlobalConfig.timeIntervalBg;
    final long timeIntervalConfig = GlobalConfig.timeIntervalConfig;
    final java.util.HashMap<String, Long> intervals = new java.util.HashMap<>(GlobalConfig.intervalsMap);

    @After
    public void stop() {
        server.stop(0);
        // Later tests in this JVM see the SDK's defaults again.
        GlobalConfig.updateUrl = updateUrl;
        GlobalConfig.limitItems = limitItems;
        GlobalConfig.controlFlag = new ControlFlag(limitItems);
        GlobalConfig.timeIntervalBg = timeIntervalBg;
        GlobalConfig.timeIntervalConfig = timeIntervalConfig;
        GlobalConfig.intervalsMap = intervals;
        SharedPrefsImpl.instanceCache = null;
    }

    /** The update server's answer to GET /update; counts the requests. */
    AtomicInteger serve(AtomicReference<String> config) throws Exception {
        AtomicInteger gets = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> {
            gets.incrementAndGet();
            byte[] body = config.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        GlobalConfig.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
        return gets;
    }

    @Test
    public void serverConfigChangesSettingsAndEventPlans() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AtomicReference<String> config = new AtomicReference<>("{\"LimitItems\":1,\"timeInterval_BG\":100,"
                + "\"intervals\":{\"G2L5\":60},\"eventList\":{\"pay\":{\"l\":9}}}");
        AtomicInteger gets = serve(config);

        ConfigManager.init(ctx);

        assertEquals(1, gets.get());
        assertTrue(GlobalConfig.getControlFlag(ctx).isEnabled(0));
        assertFalse("custom events (bit 16) are off now", GlobalConfig.getControlFlag(ctx).isEnabled(16));
        assertEquals(100, GlobalConfig.getTimeIntervalBg(ctx));
        assertEquals(60, GlobalConfig.getIntervalFromMap("G2L5", 0));
        assertEquals(QHStatAgent.DataUploadLevel.L9, QHStatAgent.resolveUploadLevel(ctx, "pay", QHStatAgent.DataUploadLevel.L5));
        assertEquals(QHStatAgent.DataUploadLevel.L5, QHStatAgent.resolveUploadLevel(ctx, "other", QHStatAgent.DataUploadLevel.L5));

        // Within timeInterval_Config hours of the last load nothing is fetched; a new list replaces the old.
        config.set("{\"eventList\":{\"other\":{\"l\":9}}}");
        ConfigManager.loadConfig(ctx);
        assertEquals(1, gets.get());
        GlobalConfig.setTimeIntervalConfig(ctx, 0);
        ConfigManager.loadConfig(ctx);
        assertEquals(2, gets.get());
        assertEquals(QHStatAgent.DataUploadLevel.L5, QHStatAgent.resolveUploadLevel(ctx, "pay", QHStatAgent.DataUploadLevel.L5));
        assertEquals(QHStatAgent.DataUploadLevel.L9, QHStatAgent.resolveUploadLevel(ctx, "other", QHStatAgent.DataUploadLevel.L5));
    }
}
