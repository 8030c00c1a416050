package com.qihoo.sdk.report.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

/** The A/B client's jobs with the client in this process (ABTestConfig.enableMultiProcess false). */
@RunWith(RobolectricTestRunner.class)
public class ABTestLocalJobsTest extends ABTestSupport {

    @Test
    public void initFetchesCachesPerAppKeyAndNotifies() throws Exception {
        ABTestManager.init(app, KEY, localConfig());
        settle();

        List<StandInServer.Received> fetches = server.received("/abtest");
        assertEquals(1, fetches.size());
        assertEquals(KEY, fetches.get(0).params.get("appkey"));
        assertEquals("test", fetches.get(0).params.get("ch"));
        assertTrue(prefs().getString("abtest_cachedTests", "").contains("\"101\""));
        assertEquals("0,101,103", prefs().getString("join_abtest_testList", null));
        assertEquals(1, updates.get());
        assertTrue(prefs().getBoolean("KEY_ABTEST_UPDATE_IS_COMPLETED", false));
        assertNotNull(QHStatAgent_api());
    }

    static ABTestApi QHStatAgent_api() {
        return com.qihoo.sdk.report.QHStatAgent.qhABTestAPI;
    }
}
