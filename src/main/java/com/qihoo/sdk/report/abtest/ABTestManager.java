/*
 * Starts A/B test splitting for an app key and hands out managers that forward calls to a
 * controller. init picks a local or remote controller, starts it with the config, stores one
 * manager per key, publishes an ABTestApi for the statistics SDK and registers an ActivityTracker.
 * getInstance returns the stored manager, or a shared no-op manager when init has not succeeded
 * for that key. Snapshots, custom labels, new intents and listeners all go through the controller
 * held in apiDelegate.
 */
package com.qihoo.sdk.report.abtest;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import abtest.client.ABTestController;
import abtest.client.ActivityTracker;
import abtest.client.EmptySnapshot;
import abtest.client.LocalAbTestClient;
import abtest.client.RemoteAbTestClient;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 完成各实验环境下的初始化操作，实验管理类
 */
@SuppressWarnings("all")
public class ABTestManager {
    /**
     * Set by init to the application context, after the diagnostic dump.
     */
    public static volatile Context appContext;
    /**
     * Maps each app key to its manager; calling init again with the same key replaces the earlier
     * entry.
     */
    public static Map<String, ABTestManager> instances = new HashMap<String, ABTestManager>();

    public final ABTestController apiDelegate;
    /**
     * Set by onNewIntent after the controller has been handed the intent's data string. It is
     * cleared only by resetNewIntentFlag, which always returns false.
     */
    public static volatile boolean newIntentFlag = false;

    public static boolean getNewIntentFlag() {
        return newIntentFlag;
    }

    public static boolean resetNewIntentFlag() {
        return newIntentFlag = false;
    }

    public ABTestManager() {
        apiDelegate = null;
    }

    public ABTestManager(ABTestController apiDelegate) {
        this.apiDelegate = apiDelegate;
    }
    /**
     * 初始化AB分流
     *
     * @param context 上下文,ABTestManager 内部会自动获取其 ApplicationContext，避免内存泄漏
     * @param config  AB 分流的初始化配置类
     * @param appkey  应用key
     */
    public static void init(Context context, String appkey, ABTestConfig config) {
        // Runs outside any try block and before everything else, so the context must be non-null,
        // and the provider can read the application context even if the rest of init fails.
        ABTestProvider.appContextHolder.setValue(context.getApplicationContext());
        // This block only builds a JSON dump of the config for the debug log; any failure here is
        // logged and init carries on.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("appKey", config.appKey);
            jsonObject.putOpt("channel", config.channel);
            jsonObject.putOpt("userId", config.userId);
            jsonObject.putOpt("enableMultiProcess", config.enableMultiProcess);
            jsonObject.putOpt("enableIntegrateMode", config.enableIntegrateMode);

            ABTestListener listener = config.listener;
            if (listener != null) {
                jsonObject.putOpt("listener", listener.toString());
            }
            JSONObject customLabelJo = ABTestUtils.bundleToJson(config.customLabels);
            jsonObject.putOpt("customLabels", customLabelJo);

            JSONObject extrasJo = ABTestUtils.bundleToJson(config.extras);
            jsonObject.putOpt("extras", extrasJo);
            String jsonString = jsonObject.toString(2);

            // A fresh Throwable makes the debug log show the caller's stack and the pid/tid.
            ABTestLog.debugFormatted(new Throwable(), "init,context:%s,appKey:%s,abTestConfig:%s", context, appkey, jsonString);

        } catch (Throwable e) {
            ABTestLog.error("trace error.", e);
        }

        appContext = context.getApplicationContext();
        try {
            long startTime = System.currentTimeMillis();
            // The appkey argument overwrites whatever the caller put in config.appKey.
            config.appKey = appkey;
            // extras can be null here, for example after it was unparcelled as null, so it is
            // recreated before the start time is stored.
            if (config.extras == null) {
                config.extras = new Bundle(ABTestManager.class.getClassLoader());
            }
            config.extras.putLong("$start_time", startTime);

            ABTestController apiDelegate = null;
            // A remote client is used when enableMultiProcess is set, otherwise a local one.
            if (config.enableMultiProcess) {
                apiDelegate = new RemoteAbTestClient();
            } else {
                apiDelegate = new LocalAbTestClient();
            }

            ABTestManager abTestManager = new ABTestManager(apiDelegate);
            // The controller is initialised before the manager is stored. If init throws, nothing
            // is put for this key, and getInstance then returns the no-op manager.
            apiDelegate.init(context.getApplicationContext(), config);
            instances.put(appkey, abTestManager);

            // 供统计 SDK 使用的 ABTest 接口
            ABTestApi abTestApi = new ABTestApi();
            boolean enableIntegrateMode = config.enableIntegrateMode;
            boolean enableMultiProcess = config.enableMultiProcess;
            Uri aBTestUri = Uri.parse("content://" + QHConfig.abTestAuthorityPrefix + appkey);
            abTestApi.uri = aBTestUri;
            abTestApi.appKey = appkey;
            abTestApi.enableMultiProcess = enableMultiProcess;
            abTestApi.enableIntegrateMode = enableIntegrateMode;
            // A single global slot, so the latest successful init for any key is the one the
            // statistics SDK sees.
            QHStatAgent.qhABTestAPI = abTestApi;

            Context currentContext = context.getApplicationContext();
            // Activity callbacks are only registered when the application context really is an
            // Application.
            if (currentContext instanceof Application) {
                Application application = (Application) currentContext;
                application.registerActivityLifecycleCallbacks(new ActivityTracker(apiDelegate));
            }
        } catch (Throwable e) {
            ABTestLog.error("init", e);
        }
    }

    /**
     * 根据appkey获取AB分流实例
     *
     * @param appkey 应用key
     * @return ABTestManager
     */
    public static ABTestManager getInstance(String appkey) {
        // Never returns null: unknown keys, including null, fall back to the shared no-op
        // instance.
        ABTestManager manager = instances.get(appkey);

        if (manager == null) {
            manager = NoOpABTestManager.instance;
        }

        ABTestLog.debugFormatted(null, "getInstance,appKey:%s", appkey);
        return manager;
    }

    /**
     * Has a null apiDelegate, so it overrides every method that would use it: getSnapshot returns
     * an EmptySnapshot, and the other overrides do nothing, which also leaves newIntentFlag
     * untouched.
     */
    public static final class NoOpABTestManager extends ABTestManager {
        @SuppressLint("StaticFieldLeak")
        public final static ABTestManager instance;

        static {
            instance = new NoOpABTestManager();
        }

        public NoOpABTestManager() {
            super();
        }

        @Override
        public final ABTestSnapshot getSnapshot() {
            return new EmptySnapshot(this);
        }

        @Override
        public final void setCustomLabels(Map<String, Object> customLabels) {
        }

        @Override
        public final void onNewIntent(Intent intent) {
        }

        @Override
        public final void setListener(ABTestListener listener) {
        }
    }

    /**
     * 获取缓存的分流快照
     *
     * @return ABTestSnapshot
     */
    public ABTestSnapshot getSnapshot() {
        ABTestLog.debugFormatted(null, "getSnapshot");
        // Each call builds a new snapshot that fetches the controller's current tests at once;
        // later changes are not reflected in a snapshot already returned.
        ABTestSnapshot snapshot = new ABTestSnapshot(apiDelegate);
        return snapshot;
    }


    /**
     * 用于自定义进行流量分配
     *
     * @param customLabels 依据不同环境因素进行自定义流量分配
     */
    public void setCustomLabels(Map<String, Object> customLabels) {
        try {
            String logMsg = null;
            if (customLabels != null) {
                logMsg = ABTestUtils.mapToJson(customLabels).toString(2);
            }
            ABTestLog.debugFormatted(null, "setCustomLabels,labels:%s", logMsg);
        } catch (Throwable e) {
            ABTestLog.error("trace error.", e);
        }
        // The first try only logs. Here null labels are rejected, and the rest are filtered by
        // ABTestUtils.toBundle before they reach the controller.
        try {
            if (customLabels == null) {
                ABTestLog.error("labels=null");
                return;
            }
            apiDelegate.setCustomLabels(ABTestUtils.toBundle(customLabels));
        } catch (Throwable e) {
            ABTestLog.error("getSnapshot", e);
        }
    }


    /**
     * 将 Intent 的 dataString 交给实验客户端处理
     *
     * @param intent dataString
     */
    public void onNewIntent(Intent intent) {
        try {
            String logMsg = null;
            if (intent != null) {
                logMsg = intent.toString();
            }
            ABTestLog.debugFormatted(null, "onNewIntent,intent:%s", logMsg);
        } catch (Throwable e) {
            ABTestLog.error("trace error.", e);
        }

        try {
            // Intents without a data string are ignored. If the controller call throws, the flag
            // is left as it was.
            if (intent == null || intent.getDataString() == null) {
                return;
            }
            apiDelegate.onActivityNewIntent(intent.getDataString());
            newIntentFlag = true;
        } catch (Throwable e) {
            ABTestLog.error("onNewIntent", e);
        }
    }


    /**
     * 设置一个 ABTestListener 对象监听分流配置同步状态
     *
     * @param listener ABTestListener
     */
    public void setListener(ABTestListener listener) {
        ABTestLog.debugFormatted(null, "setListener,listener:%s", listener);

        try {
            // The listener is passed on as given, null included.
            apiDelegate.setListener(listener);
        } catch (Throwable e) {
            ABTestLog.error("setListener", e);
        }
    }
}
