package com.qihoo.sdk.report.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExecutorFactoryTest {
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
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String reportUrl = GlobalConfig.reportUrl;
        try {
            GlobalConfig.reportUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
            ExecutorFactory.init(RuntimeEnvironment.getApplication());
            ExecutorFactory.a = 200;
            ScheduledExecutorService executor = ExecutorFactory.wrap(Executors.newSingleThreadScheduledExecutor());

            executor.schedule(() -> { }, 1, TimeUnit.MILLISECONDS).get();
            executor.submit(new SlowTask()).get();

            String body = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            assertTrue(body.startsWith("p=msdk&content="));
            JSONObject report = new JSONObject(CommonUtil.gunzipDecode(body.substring("p=msdk&content=".length()).getBytes()));
            assertTrue(report.getString("info"), report.getString("info").contains(SlowTask.class.getName()));
            assertTrue(report.getString("callerStack").contains("slowTaskIsReportedWithItsCaller"));
            assertEquals(200, report.getLong("maxTime"));
            Thread.sleep(300);
            assertEquals("the quick task is not reported", 0, posts.size());
        } finally {
            server.stop(0);
            GlobalConfig.reportUrl = reportUrl;
            ExecutorFactory.a = 10000L;
        }
    }
}
