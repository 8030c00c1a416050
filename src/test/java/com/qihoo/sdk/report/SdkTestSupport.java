package com.qihoo.sdk.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.qihoo.sdk.report.common.AppConstants;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.CrashHandler;
import com.qihoo.sdk.report.common.DefaultHttpProvider;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.InterProcessLock;
import com.qihoo.sdk.report.common.MultiprocessSharedPreferences;
import com.qihoo.sdk.report.common.OaidHelper;
import com.qihoo.sdk.report.common.ReportStorage;
import com.qihoo.sdk.report.common.SharedPrefsImpl;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.executor.ExecutorFactory;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.network.SurvivalManager;
import com.qihoo.sdk.report.storage.DataStore;
import com.qihoo.sdk.report.storage.ReportFileStore;
import com.qihoo.sdk.report.timer.UploadTimer;
import com.qihoo.sdk.report.upload.AdvEventManager;
import com.qihoo.sdk.report.upload.AppActiveManager;
import com.qihoo.sdk.report.upload.TaskExecutor;
import com.qihoo360.ld.sdk.LDConfig;
import com.qihoo360.ld.sdk.LDSdk;
import com.qihoo360.ld.sdk.internals.DeviceIdCache;
import com.qihoo360.ld.sdk.internals.DeviceIdProvider;
import com.qihoo360.ld.sdk.internals.ValueStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/**
 * For the stat SDK's tests: Robolectric keeps static fields across tests, so each test starts
 * from a fresh process's SDK state with the stand-in server as its servers; drain() runs what the
 * SDK queued, and the services it started, as the device would.
 */
public final class SdkTestSupport {
    /**
     * Static so that reset() can close the previous test's server.
     */
    public static StandInServer server;
    /**
     * One NetworkService instance, kept across drain rounds so that successive commands reach the
     * same service, as on a device.
     */
    private static ServiceController<NetworkService> service;

    /** A fresh SDK whose server settings point at a new stand-in server. */
    public static StandInServer start() throws Exception {
        // Reset comes first, so work left over from the app's start or the last test runs against
        // the old state before that state is cleared.
        reset();
        server = StandInServer.start();
        // Pointed before any init, so no request reaches the configured addresses.
        pointAt(server);
        // the device ids the reports need come from the LD SDK, which the app starts first
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Android id, so the id read through the settings is the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Initialised after the Android id is written, so the id is already there when it is read.
        LDSdk.init(app, new LDConfig().setAppkey(""));
        return server;
    }

    /** The stat SDK's server address settings pointed at the stand-in server. */
    public static void pointAt(StandInServer server) {
        GlobalConfig.reportUrl = server.url("/reportUrl");
        GlobalConfig.updateUrl = server.url("/updateUrl");
        GlobalConfig.appCheckUrl = server.url("/appCheckUrl");
        GlobalConfig.appCheckUrlAlt = server.url("/appCheckUrlAlt");
        GlobalConfig.sdkUrl = server.url("/sdkUrl");
        GlobalConfig.sdkHost = server.url("");
        GlobalConfig.abTestUrl = server.url("/abTestUrl");
    }

    /**
     * The SDK's static state back to that of a process that has not used it, once what the App's
     * own start (or the last test) queued has run.
     */
    public static void reset() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Two rounds, because a task on one executor may queue work on an executor already
            // passed in the first round.
            for (int round = 0; round < 2; round++) {
                await(TaskExecutor.executor);
                await(NetworkService.executor);
                await(SurvivalManager.uploadExecutor);
                await(AppActiveManager.executor);
                await(AdvEventManager.executor);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // getNextStartedService removes each request it returns, so the empty loop clears the
        // queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the last process asked for are not started in the next
        }
        // Closed only after the executors are idle, so no queued upload meets a closed server.
        if (server != null) {
            server.close();
            server = null;
        }
        if (UploadTimer.instance != null) {
            // Stopped, not only dropped, so its schedule does not run on into the next test.
            UploadTimer.instance.stop();
            UploadTimer.instance = null;
        }
        service = null;
        // Every static field goes back to the value a new process starts with. Static state added
        // to the SDK needs its reset here too, or it leaks between tests.
        QHStatAgent.initialized = false;
        QHStatAgent.sdkReady = false;
        QHStatAgent.activityRegistered = false;
        QHStatAgent.activityDurationEnabled = true;
        QHStatAgent.sessionStartTime = 0;
        QHStatAgent.uploadFailed = false;
        QHStatAgent.channel = null;
        QHStatAgent.callback = null;
        // The value before init. Init puts the package name in front of it.
        AppConstants.messagePermission = ".permission.QDAS_MESSAGE";
        GlobalConfig.appContext = null;
        GlobalConfig.initiated = false;
        GlobalConfig.status = 0;
        GlobalConfig.feedback = 0;
        GlobalConfig.packageMaxSize = 5120L;
        // 2 * 1024 * 1024 = 2097152 bytes.
        GlobalConfig.maxBackupSize = 2L * 1024 * 1024;
        GlobalConfig.intervalsMap.clear();
        GlobalConfig.reportProtocol = 1L;
        GlobalConfig.limitItems = 1777013L;
        // Built from the same value as limitItems, so the two are reset together.
        GlobalConfig.controlFlag = new ControlFlag(1777013L);
        GlobalConfig.timeIntervalBg = 28800L;
        GlobalConfig.timeIntervalConfig = 1L;
        // The continue-session time, 30 s. The session tests move stored times past it.
        GlobalConfig.continueSessionMillis = 30000L;
        GlobalConfig.maxExceptionCount = 100L;
        GlobalConfig.maxNativeExceptionCount = 20L;
        GlobalConfig.maxNativeCrashFileSize = 2L * 1024 * 1024;
        ExecutorFactory.maxTime = 10000L;
        GlobalConfig.lockDir = "";
        GlobalConfig.baseDir = "";
        InterProcessLock.lockDir = "";
        CommonUtil.appKey = "";
        CommonUtil.packageManager = null;
        CommonUtil.packageInfo = null;
        CommonUtil.uniqueId = null;
        CommonUtil.channel = null;
        CommonUtil.androidId = "";
        CommonUtil.ldId = null;
        OaidHelper.oaid = null;
        OaidHelper.fetchAttempts = 0;
        // A new provider, so device ids cached in one test are not served in the next.
        LDSdk.provider = new DeviceIdProvider();
        LDSdk.initialized = false;
        DeviceIdCache.imei = DeviceIdCache.androidId = DeviceIdCache.serialNo = DeviceIdCache.ldId = null;
        ValueStore.values.clear();
        com.qihoo360.ld.sdk.internals.OaidHelper.cachedOaid = null;
        ReportStorage.longValues.clear();
        ReportStorage.stringValues.clear();
        SharedPrefsImpl.instanceCache = null;
        MultiprocessSharedPreferences.contextHolder.set(null);
        HeaderBuilder.headerCache.clear();
        BroadcastManager.listeners.clear();
        BroadcastManager.registered = false;
        DataStore.instance = null;
        ReportFileStore.instance = null;
        NetworkSender.networks.clear();
        NetworkSender.useUpdateUrl = true;
        NetworkSender.appContext = null;
        SurvivalManager.initialized = false;
        SurvivalManager.uploadExecutor = null;
        CrashHandler.instance = null;
        CrashHandler.handlingCrash = false;
        AppActiveManager.context = null;
        AppActiveManager.service = null;
        AppActiveManager.executor = null;
        AdvEventManager.executor = null;
        TaskExecutor.executor = null;
        // A new ThreadLocal is needed: remove() would clear the value only for the calling thread.
        TaskExecutor.bundleHolder = new ThreadLocal<>();
        NetworkService.executor = null;
        QHConfig.httpProvider = new DefaultHttpProvider();
        QHConfig.pinnedKeys.clear();
        QHConfig.debugEnabled = QHConfig.recorderMode = QHConfig.localCacheOnly = false;
        QHConfig.enableABTest = QHConfig.enableAdMonitor = QHConfig.isAutoCollectNativeCrash = false;
        QHConfig.persistAppKey = QHConfig.useExternalStorage = false;
        QHConfig.dataPrefix = "";
        QHConfig.performanceLevel = 0;
        // Both modes off, so uploads are not held in the next test.
        QHConfig.setDefaultSafeModel(app, false);
        QHConfig.setDefaultManualModel(app, false);
    }

    /** Runs the SDK's queues dry, starting the services it asked for as Android would. */
    public static void drain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Four rounds, because a step may queue work for an earlier one, as when a timer upload
        // queues a task. A chain longer than four rounds is left unrun.
        for (int round = 0; round < 4; round++) {
            await(TaskExecutor.executor);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // a service that stopped itself is gone; a new start creates it again
                if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
                if (service == null) {
                    service = Robolectric.buildService(NetworkService.class, intent).create();
                }
                // Flags 0 and startId 1 for every command. Each intent gets its own start, as
                // Android delivers starts to a running service.
                service.withIntent(intent).startCommand(0, 1);
            }
            await(NetworkService.executor);
            await(SurvivalManager.uploadExecutor);
            UploadTimer timer = UploadTimer.instance;
            if (timer != null) {
                // The timer's executor is awaited before its future, so an upload it has just
                // scheduled is there to wait for.
                await(timer.timerExecutor);
                if (timer.uploadFuture != null) {
                    // get() rethrows a failed upload as ExecutionException, which fails the test.
                    timer.uploadFuture.get();
                }
            }
        }
    }

    private static void await(ExecutorService executor) throws Exception {
        try {
            if (executor != null && !executor.isShutdown()) {
                // Waits for an empty task queued behind the earlier ones. This waits for all of
                // them only where the executor runs its tasks one at a time.
                executor.submit(() -> { }).get();
            }
        } catch (RejectedExecutionException shutDownMeanwhile) {
            // shut down after the check, as the upload timer does with its own: nothing runs on it
        }
    }

    /** Every payload the server received, decoded, one a line. */
    public static String sent() {
        StringBuilder text = new StringBuilder();
        for (StandInServer.Received r : server.received()) {
            for (String payload : r.decoded) {
                text.append(payload).append('\n');
            }
        }
        return text.toString();
    }

    /** The first report the server received that holds the event. */
    public static JSONObject report(String eventKey) throws Exception {
        // The first payload holding the key wins, so later reports of the same event are never
        // reached.
        for (String payload : sent().split("\n")) {
            if (payload.contains("\"key\":\"" + eventKey + "\"")) {
                return new JSONObject(payload);
            }
        }
        // Lists what the server did receive, so the failure shows what arrived instead.
        throw new AssertionError(eventKey + " not received: " + server.received());
    }

    /** The record of the event in the first report the server received that holds it. */
    public static JSONObject event(String eventKey) throws Exception {
        // The event may share its report with other stored events, so its record is picked out by
        // key.
        JSONArray events = report(eventKey).getJSONArray("event");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("key").equals(eventKey)) {
                return events.getJSONObject(i);
            }
        }
        throw new AssertionError(eventKey);
    }

    /** The JSON texts the local store holds: each line of its data, report and backup files. */
    public static List<String> stored() throws Exception {
        // Some of these files may not exist yet, so each is checked before it is read.
        List<String> files = new ArrayList<>(ReportFileStore.listAllDataFiles());
        files.add(ReportFileStore.reportFilePath);
        files.add(ReportFileStore.backupFilePath);
        List<String> texts = new ArrayList<>();
        for (String path : files) {
            if (new File(path).exists()) {
                for (String line : Files.readAllLines(new File(path).toPath())) {
                    // Empty lines are skipped. Each other line is decoded as one gzip record.
                    if (!line.isEmpty()) {
                        texts.add(CommonUtil.gunzipDecode(line.getBytes()));
                    }
                }
            }
        }
        return texts;
    }
}
