package com.qihoo.sdk.report.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import abtest.client.TestUpdateNotifier;
import abtest.client.UpdateNotifier;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.AppConstants;
import com.qihoo.sdk.report.common.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The A/B client as QHStatAgent.init starts it: in provider mode, through ABTestProvider. */
@RunWith(RobolectricTestRunner.class)
public class ABTestProviderTest extends ABTestSupport {

    /**
     * With enableABTest set, QHStatAgent.init starts the client through ABTestProvider and the
     * app's listener.
     */
    @Before
    public void enableABTest() throws Exception {
        QHConfig.enableABTest = true;
        QHConfig.abTestListener = listener;
        QHStatAgent.init(app);
        settle();
    }

    /**
     * These are static settings; clearing them keeps other test classes from starting the client.
     */
    @After
    public void disableABTest() {
        QHConfig.enableABTest = false;
        QHConfig.abTestListener = null;
    }

    @Test
    public void initThroughTheProviderFetchesAndTheBroadcastReachesTheListener() throws Exception {
        assertTrue(QHStatAgent.qhABTestAPI.enableMultiProcess);
        // After METHOD_INIT the provider holds a delegate for KEY.
        assertNotNull(ABTestProvider.apiDelegates.cells.get(KEY).value);
        assertEquals(1, server.received("/abTestUrl").size());
        assertTrue(prefs().getString("abtest_cachedTests", "").contains("\"101\""));
        // TEST_UPDATED from the provider's notifier reached the app's listener, whose
        // TEST_UPDATED_COMPLETED set the completed flag
        assertEquals(1, updates.get());
        assertTrue(prefs().getBoolean("KEY_ABTEST_UPDATE_IS_COMPLETED", false));

        ABTestSnapshot snapshot = QHStatAgent.getSnapshot();
        assertEquals(3, snapshot.getTests().length);
        assertEquals("red", snapshot.getStringVar("color", "none"));

        // an update with the app's listener gone keeps the flag unset, so the next init notifies again
        server.abTests(KEY, "[{\"testId\":\"301\",\"planId\":\"p3\",\"vars\":{\"color\":\"green\"}}]");
        // With the listener removed, TEST_UPDATED reaches no one, so TEST_UPDATED_COMPLETED is not
        // sent.
        QHStatAgent.setListener(null);
        QHStatAgent.setCustomLabels(Collections.<String, Object>singletonMap("city", "sh"));
        settle();
        assertEquals(2, server.received("/abTestUrl").size());
        assertEquals("green", QHStatAgent.getSnapshot().getStringVar("color", "none"));
        assertFalse(prefs().getBoolean("KEY_ABTEST_UPDATE_IS_COMPLETED", true));
        assertEquals(1, updates.get());
    }

    @Test
    public void aJoinedTestGoesWithItsEventsAndInTheHeader() throws Exception {
        ABTestSnapshot snapshot = QHStatAgent.getSnapshot();
        snapshot.joinTest(snapshot.getTests()[2]);
        settle();
        assertEquals("0,101,103,102", prefs().getString("join_abtest_testList", null));

        QHStatAgent.onEvent(app, "view", (String) null, 1, QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.A);
        settle();
        JSONObject view = SdkTestSupport.event("view").getJSONObject("ext");
        assertEquals("102", view.getString("testId"));
        assertEquals("p2", view.getString("planId"));
        assertEquals(1, view.getInt("isTest"));
        QHStatAgent.onEvent(app, "other", (String) null, 1, QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.A);
        settle();
        // "other" matches no metric, so its ext carries no testId.
        assertFalse(SdkTestSupport.event("other").getJSONObject("ext").has("testId"));
        JSONObject header = SdkTestSupport.report("view").getJSONObject("header").getJSONObject("ext");
        // The header's ext key name is stored encoded; its value is the joined list.
        assertEquals("0,101,103,102", header.getString(CommonUtil.base64Decode(AppConstants.encodedTestValue)));
    }

    @Test
    public void theJoinedListIsReadForAnAppKeyTheProviderDidNotInit() throws Exception {
        final Bundle extras = new Bundle();
        extras.putString("key_appkey", "OTHER_KEY");
        // This runs off the test thread with a 10-second limit, so a blocking call fails the test
        // instead of hanging it.
        FutureTask<Bundle> call = new FutureTask<>(() -> app.getContentResolver().call(Uri.parse("content://" + KEY), "getTestList", null, extras));
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        // An app key that was never inited gets an empty string, not null or an error.
        assertEquals("", call.get(10, TimeUnit.SECONDS).getString("testList"));
    }

    @Test
    public void anotherAppKeysListenerGoingLeavesThisOnesUpdates() throws Exception {
        UpdateNotifier.instance.registerListener("OTHER_KEY", listener);
        // A null listener removes only OTHER_KEY's entry; KEY's listener stays registered.
        UpdateNotifier.instance.registerListener("OTHER_KEY", null);
        new TestUpdateNotifier(app, KEY).onTestsUpdated();
        settle();
        // The count is 2: the update from setup plus this one.
        assertEquals(2, updates.get());
    }

    @Test
    public void providerCallsAndItsErrorReply() throws Exception {
        Uri uri = Uri.parse("content://" + KEY);
        Bundle extras = new Bundle();
        extras.putString("key_appkey", KEY);
        Bundle list = app.getContentResolver().call(uri, "getTestList", null, extras);
        assertEquals("0,101,103", list.getString("testList"));
        Bundle byEvent = app.getContentResolver().call(uri, "getTestByEVentName", null, extras);
        assertTrue(byEvent.getString("tests").contains("\"metric\":[\"buy\"]"));
        Bundle tests = app.getContentResolver().call(uri, "METHOD_GET_CURRENTTESTS", null, extras);
        // "ret" is a Parcelable array that converts back into the three TestInfo.
        assertEquals(3, ABTestUtils.toTestInfoArray(tests.getParcelableArray("ret")).length);
        Bundle init = app.getContentResolver().call(uri, "METHOD_INIT", null, extras);
        assertNull(init.getSerializable("ex"));

        Bundle labels = new Bundle();
        labels.putString("city", "gz");
        extras.putBundle("key_CustomLabels", labels);
        app.getContentResolver().call(uri, "METHOD_SET_CUSTOMLABELS", null, extras);
        settle();
        // The label Bundle is stored as JSON under cachedCustomLabels.
        assertEquals("{\"city\":\"gz\"}", prefs().getString("cachedCustomLabels", null));

        Bundle resumed = new Bundle();
        resumed.putString("key_appkey", KEY);
        resumed.putFloat("density", 2f);
        resumed.putInt("screenWidth", 1920);
        resumed.putInt("screenHeight", 1080);
        assertNull(app.getContentResolver().call(uri, "onActivityResumed", null, resumed).getSerializable("ex"));
        assertNull(app.getContentResolver().call(uri, "onActivityPaused", null, extras).getSerializable("ex"));
        extras.putString("dataString", "qihoo." + KEY + "://abtest?callback=x");
        assertNull(app.getContentResolver().call(uri, "onActivityNewIntent", null, extras).getSerializable("ex"));
        // Index 2 is test 102, which is not yet joined.
        extras.putParcelable("joinTest", ABTestUtils.toTestInfoArray(tests.getParcelableArray("ret"))[2]);
        app.getContentResolver().call(uri, "onJoinTest", null, extras);
        settle();
        assertEquals(2f, prefs().getFloat("density", 0), 0);
        assertEquals(1920, prefs().getLong("screenWidth", 0));
        assertEquals("0,101,103,102", prefs().getString("join_abtest_testList", null));
        // no fetch: the link acts only in integrate mode
        assertEquals(2, server.received("/abTestUrl").size());

        Bundle noConfig = new Bundle();
        noConfig.putString("key_appkey", "OTHER_KEY");
        // The provider holds no config for OTHER_KEY, so METHOD_INIT answers with an exception.
        Bundle error = app.getContentResolver().call(uri, "METHOD_INIT", null, noConfig);
        assertNotNull(error.getSerializable("ex"));
    }
}
