package com.qihoo.sdk.report.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import app.deviceid.IdStore;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** The A/B client with the client in this process (ABTestConfig.enableMultiProcess false). */
@RunWith(RobolectricTestRunner.class)
public class ABTestLocalTest extends ABTestSupport {

    /**
     * Only A/B fetches; control requests go to /su/index.php and are counted apart.
     */
    List<StandInServer.Received> fetches() {
        return server.received("/abTestUrl");
    }

    @Test
    public void initFetchesCachesPerAppKeyAndNotifies() throws Exception {
        ABTestManager.init(app, KEY, localConfig());
        settle();

        assertEquals(1, fetches().size());
        assertEquals(KEY, fetches().get(0).params.get("appkey"));
        assertEquals("test", fetches().get(0).params.get("ch"));
        assertTrue(prefs().getString("abtest_cachedTests", "").contains("\"101\""));
        // the server's list, then the flag "1" test the client joins by itself
        assertEquals("0,101,103", prefs().getString("join_abtest_testList", null));
        assertEquals(1, updates.get());
        assertTrue(prefs().getBoolean("KEY_ABTEST_UPDATE_IS_COMPLETED", false));
        assertEquals(KEY, QHStatAgent.qhABTestAPI.appKey);
        // the joined list goes with the next fetch
        ABTestManager.getInstance(KEY).setCustomLabels(map("city", "bj"));
        settle();
        assertEquals("0,101,103", fetches().get(1).params.get("testList"));

        // a second app key has its own experiments and cache; its beta_update_test extra moves the A/B address
        server.abTests("SECOND_KEY", "[{\"testId\":\"501\",\"planId\":\"p5\",\"vars\":{\"color\":\"pink\"}}]");
        ABTestConfig second = localConfig();
        // The beta_update_test extra moves only SECOND_KEY's fetches; KEY keeps fetching
        // /abTestUrl.
        second.extras.putString("beta_update_test", server.url("/beta"));
        ABTestManager.init(app, "SECOND_KEY", second);
        settle();
        assertEquals("SECOND_KEY", server.received("/beta").get(0).params.get("appkey"));
        assertEquals("pink", ABTestManager.getInstance("SECOND_KEY").getSnapshot().getStringVar("color", "none"));
        assertEquals("red", ABTestManager.getInstance(KEY).getSnapshot().getStringVar("color", "none"));
        // The joined list is kept per app key, and SECOND_KEY has none yet, so its first fetch
        // sends no testList.
        assertNull(server.received("/beta").get(0).params.get("testList"));
    }

    @Test
    public void fetchRulesAndControlParams() throws Exception {
        // cv 2 is stored as ab_control_version, t as controlInterval, and ab_tui as timerInterval
        // in minutes.
        server.abControl("{\"cv\":\"2\",\"c\":{\"g\":{\"t\":1,\"ab_tui\":5,\"ab_tmr\":3}}}");
        // In safe mode nothing is requested at all, control included.
        QHConfig.setDefaultSafeModel(app, true);
        ABTestManager.init(app, KEY, localConfig());
        settle();
        assertTrue(server.received().isEmpty());

        QHConfig.setDefaultSafeModel(app, false);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network neither a control request nor a fetch is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        ABTestManager.init(app, KEY, localConfig());
        settle();
        assertEquals(0, fetches().size());

        shadowOf(cm).setActiveNetworkInfo(network);
        ABTestManager.init(app, KEY, localConfig());
        settle();
        List<StandInServer.Received> control = server.received("/su/index.php");
        assertEquals(1, control.size());
        assertEquals(KEY, control.get(0).params.get("k"));
        // No control version is stored yet, so "0" is sent; the reply's "2" is then kept.
        assertEquals("0", control.get(0).params.get("cv"));
        assertEquals("2", prefs().getString("ab_control_version", null));
        assertEquals(1, prefs().getLong("controlInterval", 0));
        assertEquals(5, prefs().getLong("timerInterval", 0));
        assertEquals(1, fetches().size());

        // changed labels force a fetch
        ABTestManager.getInstance(KEY).setCustomLabels(map("city", "bj"));
        settle();
        assertEquals(2, fetches().size());
        // the same labels, or a new init, within the 5 minutes the server gave and the control
        // interval: no fetch, no control request
        ABTestManager.getInstance(KEY).setCustomLabels(map("city", "bj"));
        ABTestManager.init(app, KEY, localConfig());
        settle();
        assertEquals(2, fetches().size());
        assertEquals(1, server.received("/su/index.php").size());
        // once the interval has passed, a connectivity change fetches again
        prefs().edit().putLong("lastTestUpdate", System.currentTimeMillis() - 6 * 60 * 1000L).commit();
        // (sent as the system sends it: holding the permission the SDK's receiver asks for)
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), AppConstants.messagePermission);
        settle();
        assertEquals(3, fetches().size());
    }

    @Test
    public void snapshotServesCachedTestsAndDefaults() throws Exception {
        ABTestManager.init(app, KEY, localConfig());
        settle();

        ABTestSnapshot snapshot = ABTestManager.getInstance(KEY).getSnapshot();
        TestInfo[] tests = snapshot.getTests();
        assertEquals(3, tests.length);
        assertEquals("101", tests[1].testId);
        assertTrue(tests[1].isJoinTest);
        assertFalse(tests[2].isJoinTest);
        assertEquals("red", snapshot.getStringVar("color", "none"));
        assertEquals("big", snapshot.getStringVar("size", "none"));
        assertTrue(snapshot.getBooleanVar("on", false));
        assertEquals(0.5, snapshot.getDoubleVar("ratio", 0), 0);
        // "hidden" belongs only to 103, the flag "1" test, and the default comes back.
        assertEquals("none", snapshot.getStringVar("hidden", "none"));
        // A string var read as a double gives the default.
        assertEquals(7.0, snapshot.getDoubleVar("color", 7.0), 0);
        assertEquals("102", snapshot.getTestByEventName("view").testId);
        assertNull(snapshot.getTestByEventName("none"));

        // An app key that was never inited gives an empty snapshot, and joining through it must
        // not throw.
        ABTestSnapshot other = ABTestManager.getInstance("OTHER_KEY").getSnapshot();
        assertEquals(0, other.getTests().length);
        assertEquals("none", other.getStringVar("color", "none"));
        other.joinTest(tests[2]);
    }

    @Test
    public void aFetchReportsTheStoredScreenSize() throws Exception {
        // The fetch sends the stored width and height as dw and dh.
        IdStore.putSharedValue(app, KEY, "density", 2f);
        IdStore.putSharedValue(app, KEY, "screenWidth", 1920);
        IdStore.putSharedValue(app, KEY, "screenHeight", 1080);
        ABTestManager.init(app, KEY, localConfig());
        settle();
        assertEquals("1920", fetches().get(0).params.get("dw"));
        assertEquals("1080", fetches().get(0).params.get("dh"));
    }

    @Test
    public void joinTestJoinsACachedTestOnceAndReportsIt() throws Exception {
        ABTestManager.init(app, KEY, localConfig());
        settle();
        ABTestSnapshot snapshot = ABTestManager.getInstance(KEY).getSnapshot();
        TestInfo size = snapshot.getTests()[2];
        snapshot.joinTest(size);
        settle();
        // the join's own send is skipped while another upload holds the report lock; the next one takes it
        QHStatAgent.upload(app);
        settle();
        // 102 is appended after the list the server gave.
        assertEquals("0,101,103,102", prefs().getString("join_abtest_testList", null));
        JSONObject join = SdkTestSupport.event("$join_test");
        assertTrue(join.toString(), join.toString().contains("\"testId\":\"102\""));
        assertTrue(join.toString(), join.toString().contains("\"planId\":\"p2\""));
        assertTrue(ABTestManager.getInstance(KEY).getSnapshot().getTests()[2].isJoinTest);

        // This counts $join_test occurrences in what was sent; a repeat join and an uncached test
        // must add none.
        int sent = SdkTestSupport.sent().split("\\$join_test").length;
        snapshot.joinTest(size);
        TestInfo unknown = new TestInfo();
        unknown.testId = "999";
        // 999 is not in the cache, so it is not joined.
        snapshot.joinTest(unknown);
        settle();
        assertEquals("0,101,103,102", prefs().getString("join_abtest_testList", null));
        assertEquals(sent, SdkTestSupport.sent().split("\\$join_test").length);
    }

    @Test
    public void customLabelsAreFilteredStoredAndSent() throws Exception {
        ABTestManager.init(app, KEY, localConfig());
        settle();
        Map<String, Object> labels = map("city", "bj");
        // Four of the seven survive: bad-key, the int count and long are dropped. long is dropped
        // because its key and value come to 4 + 40 = 44 chars.
        labels.put("bad-key", "x");
        labels.put("count", 3);
        labels.put("score", 2.5);
        labels.put("vip", true);
        labels.put("age", 30L);
        labels.put("long", "0123456789012345678901234567890123456789");
        ABTestManager.getInstance(KEY).setCustomLabels(labels);
        settle();

        JSONObject stored = new JSONObject(prefs().getString("cachedCustomLabels", null));
        assertEquals(4, stored.length());
        assertEquals("bj", stored.getString("city"));
        assertEquals(2.5, stored.getDouble("score"), 0);
        assertTrue(stored.getBoolean("vip"));
        assertEquals(30, stored.getLong("age"));
        // The label change forced a second fetch, and it carries the labels exactly as stored.
        assertEquals(2, fetches().size());
        assertEquals(stored.toString(), new JSONObject(fetches().get(1).params.get("customLabels")).toString());
    }

    @Test
    public void toBundleRules() {
        Map<String, Object> labels = new HashMap<>();
        for (int i = 0; i < 25; i++) {
            labels.put("k" + i, "v");
        }
        // 25 labels are capped to 20.
        assertEquals(20, ABTestUtils.toBundle(labels).size());

        labels.clear();
        labels.put("key", "v".repeat(37));  // 3 + 37 = 40: kept
        labels.put("key2", "v".repeat(37)); // 41: dropped
        labels.put("d2345678901234567890123456789012", 1.0);            // 32: kept
        labels.put("d23456789012345678901234567890123", 1.0);           // 33: dropped
        labels.put("b23456789012345678901234567890123456789", true);    // 39: kept
        labels.put("b234567890123456789012345678901234567890", true);   // 40: dropped
        // An empty key is dropped, and so is a float value.
        labels.put("", "empty key");
        labels.put("f", 1.5f);
        Bundle kept = ABTestUtils.toBundle(labels);
        // Three are kept: "key", the 32-char double key and the 39-char boolean key.
        assertEquals(kept.keySet().toString(), 3, kept.size());
        assertTrue(kept.containsKey("key"));
        // The float comes first in insertion order; it is dropped without taking one of the 20
        // places.
        Map<String, Object> mixed = new LinkedHashMap<>(Map.of("f", 1.5f));
        for (int i = 0; i < 20; i++) {
            mixed.put("k" + i, "v");
        }
        assertEquals("a dropped label takes no place", 20, ABTestUtils.toBundle(mixed).size());
        // A null map gives null, not an empty Bundle.
        assertNull(ABTestUtils.toBundle(null));
    }

    @Test
    public void activityHooksAndDeepLinkInIntegrateMode() throws Exception {
        ABTestConfig config = localConfig();
        config.enableIntegrateMode = true;
        ABTestManager.init(app, KEY, config);
        settle();
        // In integrate mode init makes no fetch; a deep link does.
        assertEquals(0, fetches().size());

        // The link is qihoo.<appkey>://abtest with a URL-encoded callback, and the fetch goes to
        // that callback.
        String callback = URLEncoder.encode(server.url("/integrate?appkey=" + KEY), "UTF-8");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("qihoo." + KEY + "://abtest?callback=" + callback));
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class, link).setup();
        settle();
        assertEquals(1, server.received("/integrate").size());
        assertTrue(prefs().getString("abtest_cachedTests", "").contains("\"102\""));
        assertTrue(prefs().getFloat("density", 0) > 0);
        // The stored width is the longer side.
        assertTrue(prefs().getLong("screenWidth", 0) >= prefs().getLong("screenHeight", 0));
        activity.pause();

        server.abTests(KEY, "[{\"testId\":\"201\",\"planId\":\"p9\",\"vars\":{\"color\":\"blue\"}}]");
        // onNewIntent fetches and sets newIntentFlag; the next resume clears it and skips its own
        // fetch.
        ABTestManager.getInstance(KEY).onNewIntent(link);
        assertTrue(ABTestManager.newIntentFlag);
        activity.resume();
        assertFalse(ABTestManager.newIntentFlag);
        settle();
        // the new intent refetched; the resume after it was skipped
        assertEquals(2, server.received("/integrate").size());
        assertEquals("blue", ABTestManager.getInstance(KEY).getSnapshot().getStringVar("color", "none"));

        // outside integrate mode a link does nothing
        ABTestManager.init(app, KEY, localConfig());
        settle();
        int fetched = fetches().size();
        ABTestManager.getInstance(KEY).onNewIntent(link);
        settle();
        assertEquals(2, server.received("/integrate").size());
        // Outside integrate mode the link made no fetch of either kind.
        assertEquals(fetched, fetches().size());
    }

    @Test
    public void selfStatisticsCountAndReportDaily() throws Exception {
        ABTestManager.init(app, KEY, localConfig());
        settle();
        // One init counts one call, one request, one response and one init time.
        assertEquals(1, prefs().getLong("dc_updateTestCall", 0));
        assertEquals(1, prefs().getLong("dc_updateTestHttpReq", 0));
        assertEquals(1, prefs().getLong("dc_updateTestHttpResp", 0));
        assertEquals(1, prefs().getLong("dc_initTimes", 0));
        assertTrue(prefs().getLong("dc_initTimeMin", -1) >= 0);

        // a day later, the next init reports the counters and resets them
        long lastCheck = System.currentTimeMillis() - 2 * 86400000L;
        // Two days back is more than the one day that triggers the report.
        prefs().edit().putLong("dc_lastUploadCheckTs", lastCheck).commit();
        ABTestManager.init(app, KEY, localConfig());
        settle();
        // Logging an event sends the queued qdas_dc report so it can be read back.
        QHStatAgent.onEvent(app, "flush", (String) null, 1, QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.A);
        settle();
        JSONObject daily = SdkTestSupport.event("qdas_dc");
        // The count is 2 because the second init's call is counted before the reset.
        assertTrue(daily.toString(), daily.toString().contains("\"updateTestCall\":\"2\""));
        assertTrue(daily.toString(), daily.toString().contains("\"initTimeAvg\""));
        // "daily" holds the previous check time, and a later one is then stored.
        assertTrue(daily.toString(), daily.toString().contains("\"daily\":\"" + lastCheck + "\""));
        assertEquals(0, prefs().getLong("dc_updateTestCall", -1));
        assertEquals(0, prefs().getLong("dc_initTimes", -1));
        // The minimum resets to Long.MAX_VALUE so the next init time becomes the minimum.
        assertEquals(Long.MAX_VALUE, prefs().getLong("dc_initTimeMin", 0));
        assertTrue(prefs().getLong("dc_lastUploadCheckTs", 0) > lastCheck);
    }

    /**
     * This is a mutable map, so callers can add labels to it.
     */
    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
