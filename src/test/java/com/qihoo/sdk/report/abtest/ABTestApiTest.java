package com.qihoo.sdk.report.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;

import abtest.client.LocalAbTestClient;
import app.deviceid.IdStore;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.ReportJsonFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ABTestApiTest {
    /**
     * The same key is the provider's authority, so api.uri below reaches the provider that holds
     * the delegate.
     */
    static final String APP_KEY = "YOUR_APP_KEY";

    @Test
    public void eventRecordsCarryTheTestTheyBelongTo() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // What METHOD_INIT leaves in the provider.
        ABTestProvider.appContextHolder.setValue(ctx);
        ABTestProvider.apiDelegates.put(APP_KEY, new LocalAbTestClient());
        IdStore.putSharedValue(ctx, APP_KEY, "abtest_cachedTests", "{\"testList\":\"7\",\"tests\":["
                + "{\"testId\":\"7\",\"planId\":\"p1\",\"metric\":[\"buy\"]},"
                + "{\"testId\":\"8\",\"planId\":\"p3\",\"metric\":[\"view\"]}]}");
        IdStore.putSharedValue(ctx, APP_KEY, "join_abtest_testList", "0,7");
        ABTestApi api = new ABTestApi();
        api.uri = Uri.parse("content://" + APP_KEY);
        api.appKey = APP_KEY;
        api.enableMultiProcess = true;
        // attachAbTest reads the joined tests through this static, which is reset at the end so
        // later tests do not see this api.
        QHStatAgent.qhABTestAPI = api;

        assertEquals("0,7", api.getTestValue(ctx));

        JSONObject buy = new JSONObject();
        ReportJsonFactory.attachAbTest(ctx, buy, "buy");
        JSONObject ext = buy.getJSONObject("ext");
        assertEquals("7", ext.getString("testId"));
        assertEquals("p1", ext.getString("planId"));
        assertEquals(1, ext.getInt("isTest"));

        JSONObject view = new JSONObject();
        ReportJsonFactory.attachAbTest(ctx, view, "view");
        // A test whose metric matches but that is not joined still gives an ext, without isTest.
        assertFalse("test 8 is not joined", view.getJSONObject("ext").has("isTest"));
        JSONObject other = new JSONObject();
        ReportJsonFactory.attachAbTest(ctx, other, "other");
        // An event that no cached test names as a metric is left as it was, with no ext added.
        assertEquals("{}", other.toString());
        QHStatAgent.qhABTestAPI = null;
    }
}
