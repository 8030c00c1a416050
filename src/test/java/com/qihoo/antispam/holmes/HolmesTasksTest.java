package com.qihoo.antispam.holmes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.qihoo.antispam.holmes.cloud.CloudConfigUpdater;
import com.qihoo.antispam.holmes.cloud.ConfigCache;
import com.qihoo.antispam.holmes.cloud.ExecutorPools;
import com.qihoo.antispam.holmes.cloud.NetExpStats;
import com.qihoo.antispam.holmes.cloud.PolicyHolder;
import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.antispam.holmes.config.RuntimeConfig;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.holmes.patch.PatchManager;
import com.qihoo.antispam.loader.PatchLoader;
import com.qihoo.antispam.util.ConfigValueReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The anti-spam tasks that HolmesSdk.init schedules, against the stand-in server. Each test lets
 * init's first scheduler tick finish, stops the ticks, and drives further ticks itself.
 */
@RunWith(RobolectricTestRunner.class)
public class HolmesTasksTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Also reset before the test, so state left by another test class does not leak in.
        resetProcess();
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        SdkConstants.configUrl = server.url("/holmes/config");
        SdkConstants.uploadUrl = server.url("/holmes/upload");
        SdkConstants.errorReportUrl = server.url("/holmes/error");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        resetProcess();
    }

    /** The sandbox keeps static state between tests: each test starts as a fresh process. */
    public static void resetProcess() throws Exception {
        // Ticks stop first so no tick touches the state while it is reset.
        stopTicks();
        PolicyHolder.callbacks.clear();
        HolmesSdk.sInstance = null;
        PatchManager.instance = null;
        PatchLoader.instance = null;
        CloudConfigUpdater.configUpdated = false;
        CloudConfigUpdater.firstRun = true;
        CloudConfigUpdater.devicesInfo = null;
        ConfigCache.initialized = false;
        NetExpStats.prefs = null;
        NetExpStats.editor = null;
        // 3,600,000 ms is one hour, so no scheduled tick repeats within a test.
        SdkConstants.uploadInterval = SdkConstants.updateInterval = 3600000;
    }

    /** Stops the scheduler and waits until a tick in progress has finished. */
    private static void stopTicks() throws Exception {
        ScheduledExecutorService timer = PolicyHolder.timer;
        if (timer != null) {
            // shutdownNow interrupts a running tick; awaitTermination waits for it to end.
            timer.shutdownNow();
            timer.awaitTermination(10, TimeUnit.SECONDS);
            PolicyHolder.timer = null;
        }
        // An empty task on the single-thread executor finishes only after the work queued before
        // it, so the get waits that work out.
        ExecutorPools.getSharedSingleThreadExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
    }

    private static String config(String extra, String... telephonyFields) {
        StringBuilder fields = new StringBuilder();
        for (String f : telephonyFields) {
            // Each field gets ":1"; for example ("nq2", "nq5") gives "nq2:1","nq5:1".
            fields.append(fields.length() == 0 ? "" : ",").append('"').append(f).append(":1\"");
        }
        // A non-empty extra must end with a comma, since devices_info follows it directly.
        return "{\"config_time\":\"t\",\"cloud_config_version\":\"v\",\"aes_key\":\"k\",\"risk_characteristics\":\"r\"," + extra
                + "\"devices_info\":{\"commands\":\"c\",\"files\":\"f\",\"class_field\":["
                + "{\"class\":\"Build\",\"fields\":[\"nq19:1\"]},"
                + "{\"class\":\"TelephonyManager\",\"fields\":[" + fields + "]}]}}";
    }

    /** init with the stand-in's config; returns after the first tick and its requests ended. */
    private void init(boolean debug, String awaitPath) throws Exception {
        HolmesConfig config = new HolmesConfig();
        config.mAppkey = "ak";
        config.mProductId = "p9";
        config.mDebugMode = debug;
        HolmesSdk.init(app, config);
        // Waits for the first request on awaitPath, then stops the ticks so later ticks run only
        // when the test calls them.
        assertNotNull("no request on " + awaitPath, server.await(awaitPath, 30000));
        stopTicks();
    }

    private JSONObject newInfo(StandInServer.Received upload) throws Exception {
        return new JSONObject(upload.decoded.get(0)).getJSONObject("data").getJSONObject("d").getJSONObject("new_info");
    }

    private SharedPreferences holmesPrefs() {
        return app.getSharedPreferences("holmes", Context.MODE_PRIVATE);
    }

    /**
     * The fetched config is cached under .sdk/ and its intervals applied; a later start with
     * no network records the failed fetch and collects by the cached config.
     */
    @Test
    public void cloudConfigIsCachedAppliedAndUsedOffline() throws Exception {
        server.holmesConfig(config("\"log_profile_upload_interval\":120000,\"cloud_server_update_interval\":240000,"));
        init(false, "/holmes/upload");
        // "upi" and "ui" keep the upload and update intervals from the config.
        assertEquals(120000, holmesPrefs().getInt("upi", 0));
        assertEquals(240000, holmesPrefs().getInt("ui", 0));
        assertEquals(120000, SdkConstants.uploadInterval);
        // The cache sits next to the files dir, under .sdk, named by the SDK version.
        File cache = new File(app.getFilesDir().getParent(), ".sdk/." + SdkConstants.sdkVersion + "hcc");
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(cache.toPath()))).getInt("cloud_num"));

        // next process, network down
        server.close();
        // Clearing these flags makes the config look unloaded, so ConfigCache.init reads the
        // cached file again.
        CloudConfigUpdater.devicesInfo = null;
        CloudConfigUpdater.configUpdated = false;
        ConfigCache.initialized = false;
        ConfigCache.init(app);
        CloudConfigUpdater updater = ((HolmesContextImpl) HolmesSdk.sInstance).configUpdater;
        updater.lastConfigHash = 0;
        updater.listener.execute();
        // A failed fetch is stored as -1 in prefs and as get_code -1.
        assertEquals(-1, holmesPrefs().getInt("get_config_status", 0));
        assertEquals(-1, new JSONObject(NetExpStats.getGetStatsJson()).getInt("get_code"));
        // It still counts as updated, with devices_info taken from the cached config.
        assertTrue(updater.isUpdated());
        assertTrue(CloudConfigUpdater.devicesInfo.contains("nq19:1"));
    }

    /**
     * A refused upload marks the post failed and keeps the net error, which the retry (at
     * the next tick, before the interval) reports; success counts the upload and clears the
     * error; an upload that cannot be sent posts the error report. The helpers fill their fields.
     */
    @Test
    public void failedUploadIsRecordedReportedAndRetried() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("cn");
        shadowOf(tm).setNetworkOperatorName("op");
        server.holmesConfig(config("", "nq89", "nq2", "nq5", "appcode", "jaa"));
        // Only the first upload gets 503; later uploads succeed.
        server.fail("/holmes/upload", 503, 1);
        init(false, "/holmes/upload");
        assertEquals(-1, holmesPrefs().getInt("post_log_status", 0));
        assertEquals(503, new JSONObject(NetExpStats.getPostStatsJson()).getInt("post_code"));

        // The retry runs at this tick, long before the one-hour interval.
        PolicyHolder.runOnce();
        List<StandInServer.Received> uploads = server.received("/holmes/upload");
        assertEquals(2, uploads.size());
        JSONObject info = newInfo(uploads.get(1));
        // The retry carries the kept net error in nq89.
        assertEquals(503, new JSONObject(info.getString("nq89")).getInt("post_code"));
        assertEquals("cn", info.getString("nq2"));
        assertEquals("op", info.getString("nq5"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode(), info.getLong("appcode"));
        assertEquals(0, info.getJSONArray("jaa").length());
        assertEquals(0, holmesPrefs().getInt("post_log_status", -1));
        assertEquals(1, holmesPrefs().getLong("uploadTimes", 0));
        // The upload count is also kept under the appkey "ak".
        assertEquals(1, ConfigValueReader.getLong(app, "ak"));
        // Success clears the post error to "{}".
        assertEquals("{}", NetExpStats.getPostStatsJson());

        // An empty URL makes the upload unsendable: upload returns -1 and posts an error report
        // that starts with the SDK version.
        SdkConstants.uploadUrl = "";
        assertEquals(-1, ((HolmesContextImpl) HolmesSdk.sInstance).reporter.upload());
        String report = server.await("/holmes/error", 5000).decoded.get(0);
        assertTrue(report, report.startsWith("uploadOnce_error:sdkver:" + SdkConstants.sdkVersion));
    }

    /** Every behaviour event reaches the report (nq119-nq126) at the tick after it. */
    @Test
    public void behaviourEventsReachTheReport() throws Exception {
        // An interval of 0 lets every tick upload.
        server.holmesConfig(config("\"log_profile_upload_interval\":0,",
                "nq119", "nq120", "nq121", "nq122", "nq123", "nq124", "nq125", "nq126"));
        init(false, "/holmes/upload");
        HolmesSdk.onAccountLogin("u1", 1);
        HolmesSdk.onAccountLogout("u1", 1);
        HolmesSdk.onRegister("u2", 3);
        HolmesSdk.onOrder("o1", "pay", 9.5);
        HolmesSdk.onClickad("banner");
        HolmesSdk.onResume(app);
        HolmesSdk.onPause(app);
        HolmesSdk.onAccountExit(app);
        // Two ticks, because an event recorded at one tick reaches the report at the next.
        PolicyHolder.runOnce();
        PolicyHolder.runOnce();
        List<StandInServer.Received> uploads = server.received("/holmes/upload");
        JSONObject info = newInfo(uploads.get(uploads.size() - 1));
        assertEquals("u1", new JSONObject(info.getString("nq120")).getString("account"));
        assertEquals("u1", new JSONObject(info.getString("nq121")).getString("account"));
        assertEquals(3, new JSONObject(info.getString("nq122")).getInt("type"));
        assertEquals(9.5, new JSONObject(info.getString("nq123")).getDouble("amount"), 0);
        assertEquals("banner", new JSONObject(info.getString("nq126")).getString("button"));
        for (String key : new String[]{"nq119", "nq124", "nq125"}) {
            // Resume, pause and exit record the page as the context's class name.
            assertEquals(app.getClass().getName(), new JSONObject(info.getString(key)).getString("page"));
        }
    }

    /** Offline mode stops the config fetch; leaving it lets the next tick fetch again. */
    @Test
    public void offlineModeStopsTheConfigFetch() throws Exception {
        server.holmesConfig(config(""));
        init(true, "/holmes/config"); // debug mode fetches at every tick and never uploads
        RuntimeConfig offline = new RuntimeConfig();
        offline.mOfflineMode = true;
        // In offline mode the next tick makes no config request, so the count stays 1.
        HolmesSdk.updateConfig(app, offline);
        PolicyHolder.runOnce();
        assertEquals(1, server.received("/holmes/config").size());
        offline.mOfflineMode = false;
        HolmesSdk.updateConfig(app, offline);
        PolicyHolder.runOnce();
        assertEquals(2, server.received("/holmes/config").size());
        assertTrue(server.received("/holmes/upload").isEmpty());
    }

    /**
     * With a patch URL in the config the patch info is fetched and both files downloaded;
     * applying stops there, since PatchManager.enabled is never set.
     */
    @Test
    public void patchCheckDownloadsThePatchFilesButDoesNotApplyThem() throws Exception {
        // The first four bytes are a big-endian version: 0,0,0,2 gives 2 for the java patch and
        // 0,0,0,3 gives 3 for the so patch.
        byte[] javaPatch = {0, 0, 0, 2, 'd', 'e', 'x'};
        byte[] soPatch = {0, 0, 0, 3, 'E', 'L', 'F'};
        server.serve("/dl/p", javaPatch);
        server.serve("/dl/s", soPatch);
        server.serve("/holmes/patch", "{\"code\":0,\"data\":{\"jver\":\"" + server.url("/dl/p") + "\",\"spver\":\"" + server.url("/dl/s") + "\"}}");
        server.holmesConfig(config("\"sdk_patch\":1,\"sdk_patchinfo_url\":\"" + server.url("/holmes/patch") + "\","));
        // Waiting for the second download means both files have been requested.
        init(true, "/dl/s");
        String query = server.received("/holmes/patch").get(0).query;
        // With no patch yet, jver and sover are 0; sver carries the product id p9.
        assertTrue(query, query.startsWith("sver=p9&jver=0&sover=0&abi="));
        // Files are stored under d/<product id>/, each named after the last segment of its URL.
        String dir = PatchLoader.instance.getBaseDir() + "/d/p9/";
        assertArrayEquals(javaPatch, Files.readAllBytes(new File(dir + "p").toPath()));
        assertArrayEquals(soPatch, Files.readAllBytes(new File(dir + "s").toPath()));
        assertEquals(2, PatchLoader.instance.readVersion(dir + "p"));
        assertFalse(PatchManager.getInstance().enabled);
        assertFalse(PatchManager.getInstance().loadPatch());
    }
}
