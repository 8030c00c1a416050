package b.c.d.b.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.executor.ExecutorFactory;
import com.qihoo.sdk.report.upload.TaskExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WatcherUploaderTest {
    StandInServer server;
    final long limit = ExecutorFactory.a;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        ExecutorFactory.a = limit;
        SdkTestSupport.reset();
    }

    @Test
    public void aTaskThatRunsTooLongIsReportedToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExecutorFactory.a = 200;
        TaskExecutor.getExecutor(app).submit(() -> {
            Thread.sleep(500);
            return null;
        }).get();

        StandInServer.Received report = server.await("/reportUrl", 5000);
        assertNotNull(report);
        assertEquals("msdk", report.form.get("p"));
        JSONObject slow = new JSONObject(report.decoded.get(0));
        assertEquals(200, slow.getLong("maxTime"));
        assertTrue(slow.getString("callerStack"), slow.getString("callerStack").contains("aTaskThatRunsTooLongIsReportedToTheServer"));
        assertEquals(app.getPackageName(), slow.getString("packageName"));
    }
}
