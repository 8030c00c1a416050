/*
 * Static entry points for an Android analytics SDK. App code calls these methods to report custom
 * events, pages, sessions, accounts, orders, payments, errors and A/B-test state, and most of them
 * turn their arguments into a task object for the executor that TaskExecutor returns for the
 * context. init runs its body once per loaded class: it sets up the shared context, optional A/B
 * testing and ad monitoring, then queues SdkInitTask, and several entry points call it lazily.
 * Session and page timing live in static fields: recordResume stamps the session start,
 * reportSessionPause refuses to run until that stamp is set, and onPageStart/onPageEnd are paired
 * through pageId and the page start times. Custom events all meet in sendEvent, and most public
 * methods catch every Throwable and only log it, so failures don't propagate to the host app.
 */
package com.qihoo.sdk.report;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.stat2.AccountLoginTask;
import app.stat2.AccountLogoutTask;
import app.stat2.AccountRegisterTask;
import app.stat2.ActivityLifecycleTracker;
import app.stat2.ClearSuperPropertiesTask;
import app.stat2.CrashHandlerInstallTask;
import app.stat2.CustomEventUploadTask;
import app.stat2.EventRecordTask;
import app.stat2.NetworkSendListener;
import app.stat2.OrderTask;
import app.stat2.PageUploadTask;
import app.stat2.PaymentTask;
import app.stat2.RemoveSuperPropertyTask;
import app.stat2.SafeModeUploadTask;
import app.stat2.SdkInitTask;
import app.stat2.SessionPauseTask;
import app.stat2.SessionResumeTask;
import app.stat2.TrackEventTask;
import app.stat2.UidTask;

import com.qihoo.sdk.report.upload.AdvEventManager;
import com.qihoo.sdk.report.upload.AppActiveManager;
import com.qihoo.sdk.report.upload.TaskExecutor;
import com.qihoo.sdk.report.abtest.ABTestApi;
import com.qihoo.sdk.report.abtest.ABTestConfig;
import com.qihoo.sdk.report.abtest.ABTestListener;
import com.qihoo.sdk.report.abtest.ABTestLog;
import com.qihoo.sdk.report.abtest.ABTestManager;
import com.qihoo.sdk.report.abtest.ABTestSnapshot;
import com.qihoo.sdk.report.storage.DataStore;
import com.qihoo.sdk.report.common.AppConstants;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.CrashHandler;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.MultiProcessSpBridge;
import com.qihoo.sdk.report.common.MultiprocessSharedPreferences;
import com.qihoo.sdk.report.common.ReportJsonFactory;
import com.qihoo.sdk.report.common.ReportStorage;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.config.ConfigManager;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.network.SurvivalManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QHStatAgent {
    public static final String TAG = "QHStatAgent";
    public static boolean sdkEnabledFlag = true;
    /**
     * Singleton handed out by getQHStatAgent; every reporting method is static, so this object
     * carries no state of its own.
     */
    public static QHStatAgent instance = new QHStatAgent();
    /**
     * Set at the end of init whether or not init's body threw, so init never retries after a
     * failed attempt.
     */
    public static boolean initialized = false;
    /**
     * Wall-clock millis stamped by recordResume; it stays 0 until the first resume, and while it
     * is 0 reportSessionPause returns without reporting.
     */
    public static long sessionStartTime;
    /**
     * elapsedRealtime value passed to recordResume; onPause subtracts it from the current
     * elapsedRealtime to get a time that clock changes cannot shift.
     */
    public static long resumeRealTime;
    public static boolean activityDurationEnabled = true;
    public static boolean dataFlag = false;
    public static boolean uploadFailed = false;
    public static boolean loggingEnabled = false;
    public static String channel;
    /**
     * Name of the session last resumed, taken from the activity class simple name or from the
     * caller; onPause reports against it.
     */
    public static String sessionName;
    /**
     * Wall-clock and elapsed-time stamps from the last onPageStart, together with pageId; only one
     * page is tracked at a time, so a second onPageStart overwrites the first.
     */
    public static long pageStartTime;
    public static String pageId;
    public static boolean sdkReady = false;
    public static CrashHandler callback;
    /**
     * Becomes true once registerActivity installs a lifecycle tracker; from then on the manual
     * onResume/onPause calls do nothing.
     */
    public static boolean activityRegistered = false;
    public static long pageStartRealTime;
    public static ABTestApi qhABTestAPI;
    public static boolean reportingAppStart = false;
    public static HandlerThread handlerThread = null;
    public static long timeoutMillis = 5000;
    public static final String sdkVersion = "2.17.7_dd3fbd2b";

    /**
     * Not a pure getter: it delegates to resolveUploadLevel, which can also enqueue an ad-event
     * upload when the event's stored config has a "t" key.
     */
    public static DataUploadLevel getUploadLevel(Context context, String eventName, DataUploadLevel uploadLevel) {
        return resolveUploadLevel(context, eventName, uploadLevel);
    }

    /**
     * Unconditionally marks the SDK ready and reports true; enableSdkReady reads the same flag.
     */
    public static boolean checkLdSdk() {
        sdkReady = true;
        return true;
    }

    public static boolean enableSdkReady() {
        return sdkReady;
    }

    public static long getResumeRealTime() {
        return resumeRealTime;
    }

    public static long getSessionStartTime() {
        return sessionStartTime;
    }

    public static boolean isUploadFailed() {
        return uploadFailed;
    }

    public static boolean isDataFlag() {
        return dataFlag;
    }

    /**
     * Returns the id computed by CommonUtil for the context, or null after logging if that
     * computation throws.
     */
    @Deprecated
    public static String getM2(Context context) {
        try {
            return CommonUtil.computeUniqueId(context);
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable(TAG, "getM2", t);
        }
        return null;
    }

    /**
     * The context is ignored; the value is whatever setChannel stored last, and null before any
     * setChannel call.
     */
    public static String getChannel(Context context) {
        return channel;
    }

    /**
     * Each call returns a new, empty builder; nothing is shared between builders.
     */
    public static ProfileBuilder getProfileBuilder() {
        return new ProfileBuilder();
    }

    public static QHStatAgent getQHStatAgent() {
        return instance;
    }

    /**
     * A/B-test accessors look up the manager by the app key read from GlobalConfig.appContext, so
     * they rely on init having stored a context first.
     */
    public static ABTestSnapshot getSnapshot() {
        CommonUtil.logDebug(TAG, "getSnapshot ");
        String appKey = CommonUtil.loadAppKey(GlobalConfig.appContext);
        return ABTestManager.getInstance(appKey).getSnapshot();
    }

    public static CrashHandler getCallback() {
        return callback;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Synchronized so that concurrent first calls run the setup only once; later calls return at
     * the first check.
     */
    public static synchronized void init(Context context) {
        CommonUtil.logDebug(TAG, "init");
        if (initialized) {
            return;
        }
        // Prefers the application context so that no Activity is held in static state; if
        // getApplicationContext throws, the given context is used as is.
        Context ctx;
        try {
            ctx = context.getApplicationContext();
        } catch (Throwable error) {
            ctx = context;
        }

        try {
            MultiprocessSharedPreferences.contextHolder.set(ctx);
            String packageName = ctx.getPackageName();
            // Prefixes the package name onto the shared permission string; the initialized guard
            // keeps this from prefixing twice.
            AppConstants.messagePermission = packageName + AppConstants.messagePermission;
            GlobalConfig.setContext(ctx);
            // The A/B-test config takes the channel, debug logging, integrate mode in debug
            // builds, multi-process support, the stored "uid" and any listener from QHConfig, each
            // only when present.
            if (QHConfig.enableABTest) {
                ABTestConfig abTestConfig = new ABTestConfig();
                if (!TextUtils.isEmpty(CommonUtil.getChannel(context))) {
                    abTestConfig.channel = CommonUtil.getChannel(context);
                }

                if (loggingEnabled) {
                    ABTestLog.debug = true;
                }

                if (QHConfig.isDebugMode(context)) {
                    abTestConfig.enableIntegrateMode = true;
                }

                abTestConfig.enableMultiProcess = true;
                String uId = ReportStorage.getString(context, "uid", "");
                if (!TextUtils.isEmpty(uId)) {
                    abTestConfig.userId = uId;
                }

                if (QHConfig.abTestListener != null) {
                    abTestConfig.listener = QHConfig.abTestListener;
                }

                String appKey = CommonUtil.loadAppKey(context);
                ABTestManager.init(context, appKey, abTestConfig);
            }

            if (QHConfig.enableAdMonitor) {
                CommonUtil.logDebug(TAG, "初始化广告监测");
                AppActiveManager.init(ctx);
            }

            // Order matters: the survival setup and the shared context must exist before
            // SdkInitTask runs on the executor.
            survivalFeedback(ctx);
            SdkInitTask initTask = new SdkInitTask(ctx, context);
            TaskExecutor.getExecutor(ctx).execute(initTask);
        } catch (Throwable t) {
            // Setup failures are reported as "dcsdk" errors only when the feedback flag check on
            // bit value 2 passes; they are always logged.
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }

            CommonUtil.logErrorWithThrowable(TAG, "", t);
        }

        initialized = true;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void manualCallAdverActive() {
        AppActiveManager.uploadManualActive();
    }

    /**
     * Blank or null account ids are rejected with a warning before any task is created; a null
     * accountType is passed through as is.
     */
    public static void onAccountLogin(final String accountId, final String accountType) {
        try {
            if (TextUtils.isEmpty(accountId)) {
                CommonUtil.logWarn(TAG, "accountId  不能为空", null);
                return;
            }

            final Context appContext = GlobalConfig.appContext;
            AccountLoginTask task = new AccountLoginTask(appContext, accountId, accountType);
            TaskExecutor.getExecutor(appContext).execute(task);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onAccountLogin", throwable);
        }
    }

    public static void onAccountLogout() {
        try {
            final Context appContext = GlobalConfig.appContext;
            AccountLogoutTask task = new AccountLogoutTask(appContext);
            TaskExecutor.getExecutor(appContext).execute(task);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onAccountLogout", throwable);
        }
    }

    /**
     * Maps each argument to a short attribute key and sends it as the "__DC_DOWN__" event with an
     * accumulate count of 1. Null arguments become null map values. For example, type 3 is stored
     * as the string "3" under "type".
     */
    public static void onDownEvent(Context context, String resourceId, long type, String source, String position, String accept, String refererId, String label, DataUploadLevel uploadLevel, SamplingPlan samplingPlan) {
        CommonUtil.logDebug(TAG, "onDownEvent: context: " + context + " resource_id: " + resourceId + " type: " + type + " source: " + source + " position: " + position + " operation: " + accept + " refererId: " + refererId + "label: " + label + "uploadLevel: " + uploadLevel + " samplingPlan: " + samplingPlan);
        HashMap<String, String> map = new HashMap();
        map.put("si", resourceId);
        map.put("type", String.valueOf(type));
        map.put("fm", source);
        map.put("pos", position);
        map.put("at", accept);
        map.put("rid", refererId);
        map.put("label", label);
        onEvent(context, "__DC_DOWN__", map, 1, uploadLevel, samplingPlan);
    }

    /**
     * Calls init first, so this works as the first SDK call. The Thread is only used as a Runnable
     * and is never started, so the crash-handler task runs on whatever thread the executor uses.
     */
    public static void onError(Context context) {
        CommonUtil.logDebug(TAG, "onError: context: " + context);

        try {
            init(context);
            Context ctx = GlobalConfig.getSafeContext(context);
            Thread callerThread = new Thread(new CrashHandlerInstallTask(ctx));
            TaskExecutor.getExecutor(ctx).execute(callerThread);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onError", throwable);
        }
    }

    /**
     * The shortest event form: no label or attributes, accumulate 1, level L5 and sampling plan A,
     * all routed through sendEvent.
     */
    public static void onEvent(Context context, String eventId) {
        CommonUtil.logDebug(TAG, "onEvent conetext: " + context + " event_id: " + eventId);
        sendEvent(context, eventId, null, null, 1, DataUploadLevel.L5, SamplingPlan.A, null, null);
    }

    public static void onNewIntent(Intent intent) {
        CommonUtil.logDebug(TAG, "onNewIntent");
        String appKey = CommonUtil.loadAppKey(GlobalConfig.appContext);
        ABTestManager.getInstance(appKey).onNewIntent(intent);
    }

    /**
     * Reads GlobalConfig.appContext directly, so it relies on a prior init; any failure, including
     * a missing context, is only logged.
     */
    public static void onOrder(String orderId, String currencyType, double currencyAmount) {
        try {
            Context appContext = GlobalConfig.appContext;
            OrderTask orderTask = new OrderTask(orderId, currencyType, currencyAmount, appContext);
            TaskExecutor.getExecutor(appContext).submit(orderTask);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onOrder", throwable);
        }
    }

    /**
     * Delegates with no label or test case and tag A; the page duration comes from the matching
     * onPageStart.
     */
    public static void onPageEnd(Context context, String pageId) {
        CommonUtil.logDebug(TAG, String.format("onPageEnd conetext: " + context + "pageId: %s ", pageId));
        onPageEnd(context, pageId, null, null, AbTestTag.A);
    }

    /**
     * elapsedRealtime is stored next to wall-clock time so that the page duration cannot be skewed
     * by a change to the device clock.
     */
    public static void onPageStart(Context context, String pageId) {
        CommonUtil.logDebug(TAG, String.format("onPageStart conetext: " + context + "pageId: %s ", pageId));

        try {
            if (!initialized) {
                init(context);
            }

            pageStartTime = System.currentTimeMillis();
            pageStartRealTime = SystemClock.elapsedRealtime();
            QHStatAgent.pageId = pageId;
            CommonUtil.logDebug("Page", "Start:" + pageId + "," + pageStartTime);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onPageStart", throwable);
        }
    }

    /**
     * Skipped after registerActivity. Otherwise it reports the pause of the last resumed session,
     * using the current wall-clock time and the elapsed time since resume, e.g. resumed at elapsed
     * 20000 and paused at 26500 gives 6500.
     */
    public static void onPause(Context context) {
        CommonUtil.logDebug(TAG, "onPause: context: " + context);

        try {
            if (!activityRegistered) {
                context = GlobalConfig.getSafeContext(context);
                long currentTime = System.currentTimeMillis();
                // Needs onResume to have run first; without it resumeRealTime is 0 and the value
                // is the whole uptime, although reportSessionPause then stops anyway because
                // sessionStartTime is 0.
                long realTime = SystemClock.elapsedRealtime() - resumeRealTime;
                reportSessionPause(context, sessionName, currentTime, realTime);
            }
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onPause", throwable);
        }

    }

    /**
     * Payment details are copied into a new map, so later changes to the caller's map do not reach
     * the queued task; a null or empty map gives an empty one.
     */
    public static void onPay(String orderId, double currencyAmount, Map<String, Object> paymentType) {
        try {
            HashMap<String, Object> map = new HashMap();
            if (paymentType != null && paymentType.size() > 0) {
                map.putAll(paymentType);
            }

            Context context = GlobalConfig.appContext;
            PaymentTask paymentTask = new PaymentTask(orderId, map, currencyAmount, context);
            TaskExecutor.getExecutor(context).submit(paymentTask);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onPay", throwable);
        }
    }

    public static void onPushEvent(Context context, String messageId, long type) {
        CommonUtil.logDebug(TAG, "onPushEvent context: " + context + " messageId: " + messageId + " type: " + type);
        onPushEvent(context, messageId, type, null);
    }

    public static void onRegister(String accountId, Map<String, Object> extra) {
        onRegister(accountId, null, extra);
    }

    /**
     * The session name is the simple class name of the passed context, so it should be called with
     * the Activity and not the application context.
     */
    public static void onResume(Context context) {
        CommonUtil.logDebug(TAG, "onResume: context: " + context);

        try {
            if (!activityRegistered) {
                Context appContext = GlobalConfig.getSafeContext(context);
                String simpleName = CommonUtil.getClassSimpleName(context);
                long realTime = SystemClock.elapsedRealtime();
                recordResume(appContext, simpleName, realTime);
            }
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onResume", throwable);
        }

    }

    /**
     * The accumulate value is sent as the status count, with the same defaults as onEvent.
     */
    public static void onStatusEvent(Context context, String eventId, int accumulate) {
        CommonUtil.logDebug(TAG, "onStatusEvent: context: " + context + " event_id: " + eventId + " status: " + accumulate);
        sendEvent(context, eventId, null, null, accumulate, DataUploadLevel.L5, SamplingPlan.A, null, null);
    }

    /**
     * init runs before the flag is set, and the flag is read later by reportPauseInfo to decide
     * whether page events are sent on pause.
     */
    public static void openActivityDurationTrack(Context context, boolean enable) {
        CommonUtil.logDebug(TAG, "openActivityDurationTrack: context: " + context + "enabled: " + enable);

        try {
            init(context);
            activityDurationEnabled = enable;
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "openActivityDurationTrack", throwable);
        }

    }

    /**
     * Registers at most one tracker: a null application or a second call returns early. The flag
     * is set before registration, so if registerActivityLifecycleCallbacks throws, manual
     * onResume/onPause stay off.
     */
    public static void registerActivity(Application application) {
        CommonUtil.logDebug(TAG, "registerActivity: application " + application);
        try {
            CommonUtil.logDebug("registerActivity", "init");
            if (application == null) {
                return;
            }

            if (activityRegistered) {
                return;
            }

            activityRegistered = true;
            ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker();
            application.registerActivityLifecycleCallbacks(lifecycleTracker);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "registerActivity", throwable);
        }

    }

    /**
     * A null context is only logged; otherwise clearing happens in a task on the application
     * context.
     */
    public static void removeAllSuperProperties(Context context) {
        if (context == null) {
            CommonUtil.logDebug(TAG, "删除超级属性失败,请检查传入context的值");
        } else {
            Context ctx = context.getApplicationContext();
            ClearSuperPropertiesTask task = new ClearSuperPropertiesTask(ctx);
            TaskExecutor.getExecutor(ctx).execute(task);
        }
    }

    public static void removeSuperProperties(Context context, final String name) {
        if (context != null && !TextUtils.isEmpty(name)) {
            Context ctx = context.getApplicationContext();
            RemoveSuperPropertyTask task = new RemoveSuperPropertyTask(ctx, name);
            TaskExecutor.getExecutor(ctx).execute(task);
        } else {
            CommonUtil.logDebug(TAG, "删除超级属性失败,请检查传入context、name的值");
        }
    }

    /**
     * The channel is kept in the static field for getChannel and also written into the report
     * header as the "ch" field for this app key.
     */
    public static void setChannel(Context context, String channel) {
        CommonUtil.logDebug(TAG, "setChannel: context: " + context + " channel: " + channel);

        try {
            QHStatAgent.channel = channel;
            HeaderBuilder.setHeaderField(context, CommonUtil.loadAppKey(context), "ch", channel);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "setChannel", throwable);
        }

    }

    public static void setCustomLabels(Map<String, Object> extra) {
        CommonUtil.logDebug(TAG, "setCustomLabels labels: " + extra);
        String appKey = CommonUtil.loadAppKey(GlobalConfig.appContext);
        ABTestManager.getInstance(appKey).setCustomLabels(extra);
    }

    /**
     * Only policies 0 and 1 are accepted; any other value is ignored after init. Switching from
     * stored 0 to 1 triggers an app-start report, switching from 1 to 0 resets statistics, and the
     * new value is then saved as a Long.
     */
    @SuppressLint({"InlinedApi"})
    public static void setDefaultReportPolicy(Context context, int reportPolicy) {
        CommonUtil.logDebug(TAG, "setDefaultReportPolicy: context: " + context + " reportModel: " + reportPolicy);

        try {
            init(context);
            context = GlobalConfig.getSafeContext(context);
            CommonUtil.logDebug("reportType", String.valueOf(reportPolicy));
            if (reportPolicy == 0 || reportPolicy == 1) {
                if (reportPolicy == 1 && CommonUtil.getLocalReportPolicy(context) == 0) {
                    CommonUtil.reportAppStart(context, false);
                } else if (reportPolicy == 0 && CommonUtil.getLocalReportPolicy(context) == 1) {
                    CommonUtil.resetStatistics(context);
                }

                SPUtils.putValue(context, "local_report_policy", Long.valueOf(reportPolicy));
            }
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "setDefaultReportPolicy", throwable);
        }

    }

    /**
     * The enum ordinal is the slot index, so i1 is 0 and i10 is 9. The value is stored locally and
     * also broadcast with the same index; a null tagIndex throws inside the try and is only
     * logged.
     */
    public static void setExtraTag(Context context, String tagValue, ExtraTagIndex tagIndex) {
        CommonUtil.logDebug(TAG, "setExtraTag: context: " + context + " tagValue: " + tagValue + " ExtraTagIndex:" + tagIndex);

        try {
            if (context == null) {
                CommonUtil.logError(TAG, "参数context为空值，请传入非空值");
                return;
            }

            Context appContext = GlobalConfig.getSafeContext(context);
            int idx = tagIndex.ordinal();
            CommonUtil.submitIntTask(appContext, tagValue, idx);
            CommonUtil.sendBroadcastWithValue(context, BroadcastManager.ACTION_SET_EXT_TAGS, idx, tagValue);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "setExtraTag", throwable);
        }

    }

    public static void setListener(ABTestListener abTestListener) {
        CommonUtil.logDebug(TAG, "setListener listener: " + abTestListener);
        String appKey = CommonUtil.loadAppKey(GlobalConfig.appContext);
        ABTestManager.getInstance(appKey).setListener(abTestListener);
    }

    public static void setLoggingEnabled(boolean enabled) {
        CommonUtil.logDebug(TAG, "setLoggingEnabled enableLogging: " + enabled);
        loggingEnabled = enabled;
    }

    /**
     * The two super-property setters differ only in the last flag passed to submitJsonTask: false
     * here and true in setSuperPropertiesOnce. A null context or a null or empty map is only
     * logged.
     */
    public static void setSuperProperties(Context context, Map<String, String> properties) {
        if (context != null && properties != null && properties.size() > 0) {
            context = context.getApplicationContext();
            JSONObject superAppProperty = new JSONObject(properties);
            CommonUtil.submitJsonTask(context, superAppProperty, false);
        } else {
            CommonUtil.logDebug(TAG, "设置超级属性失败,请检查是否正确传入context、map集合中是否有元素存在");
        }
    }

    public static void setSuperPropertiesOnce(Context context, Map<String, String> properties) {
        if (context != null && properties != null && properties.size() > 0) {
            context = context.getApplicationContext();
            JSONObject superAppProperty = new JSONObject(properties);
            CommonUtil.submitJsonTask(context, superAppProperty, true);
        } else {
            CommonUtil.logDebug(TAG, "设置超级属性失败,请检查是否正确传入context、map集合中是否有元素存在");
        }
    }

    /**
     * Tags go through the same two steps as extra tags, stored locally and then broadcast, with
     * index 0 for the broadcast.
     */
    public static void setTags(Context context, String tag) {
        CommonUtil.logDebug(TAG, "setTags: context: " + context + " tags: " + tag);

        try {
            CommonUtil.submitEventTask(GlobalConfig.getSafeContext(context), tag);
            CommonUtil.sendBroadcastWithValue(context, BroadcastManager.ACTION_SET_TAG, 0, tag);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "setTags", throwable);
        }

    }

    public static void setUploadFailed(boolean upload) {
        CommonUtil.logDebug(TAG, "setUploadFailed isUploadFailed: " + upload);
        uploadFailed = upload;
    }

    /**
     * Hands the user id to UidTask on the safe context; failures are only logged.
     */
    @Deprecated
    public static void setUserId(Context context, String userId) {
        CommonUtil.logDebug(TAG, "setUserId: context: " + context + " userId: " + userId);

        try {
            context = GlobalConfig.getSafeContext(context);
            UidTask uidTask = new UidTask(context, userId);
            TaskExecutor.getExecutor(context).execute(uidTask);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "setUserId", throwable);
        }

    }

    /**
     * Called from init; it can also be called directly, and failures are only logged.
     */
    @Deprecated
    public static void survivalFeedback(Context context) {
        CommonUtil.logDebug(TAG, "survivalFeedback context: " + context);

        try {
            SurvivalManager.init(GlobalConfig.getSafeContext(context));
        } catch (Throwable ex) {
            CommonUtil.logErrorWithThrowable(TAG, "survivalFeedback", ex);
        }

    }

    /**
     * No try/catch here: a null context throws from getApplicationContext straight to the caller.
     * The task gets both the original context and the application context.
     */
    public static void upload(Context context) {
        CommonUtil.logDebug(TAG, "upload: context: " + context);
        Context ctx = context.getApplicationContext();
        SafeModeUploadTask task = new SafeModeUploadTask(context, ctx);
        TaskExecutor.getExecutor(ctx).execute(task);
    }

    public static CrashHandler setCallback(CrashHandler callback) {
        QHStatAgent.callback = callback;
        return callback;
    }

    /**
     * Builds an object with the event name as key and a one-element array as value, adding "type"
     * only for a positive delay. With eventName "e" and delay 0 the result is {"e":[data]}. A JSON
     * failure is logged and whatever was built so far is still sent, after the config is loaded.
     */
    public static boolean saveEventObject(Context context, String eventName, JSONObject data, long delayTime) {
        JSONObject eventItem = new JSONObject();

        try {
            JSONArray dataObs = new JSONArray();
            dataObs.put(data);
            eventItem.put(eventName, dataObs);
            if (delayTime > 0L) {
                eventItem.put("type", delayTime);
            }
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "", throwable);
        }

        CommonUtil.logDebug(TAG, eventItem.toString());
        ConfigManager.loadConfig(context);
        return NetworkSender.sendNow(context, eventItem);
    }

    /**
     * Same checks as login: a blank accountId is rejected with a warning, and the extra map is
     * copied so later changes by the caller don't reach the task.
     */
    public static void onRegister(String accountId, String accountType, Map<String, Object> extra) {
        try {
            if (TextUtils.isEmpty(accountId)) {
                CommonUtil.logWarn(TAG, "onRegister accoundId 不能为空 ", null);
                return;
            }

            HashMap<String, Object> params = new HashMap();
            if (extra != null && extra.size() > 0) {
                params.putAll(extra);
            }

            AccountRegisterTask accountRegisterTask = new AccountRegisterTask(accountType, params, accountId);
            TaskExecutor.getExecutor(GlobalConfig.appContext).submit(accountRegisterTask);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onRegister", throwable);
        }

    }

    /**
     * Public alias of recordResume with the same arguments.
     */
    public static void recordResumeNow(Context context, String sessionName, long time) {
        recordResume(context, sessionName, time);
    }

    public static void onEvent(Context context, String eventId, int accumulate) {
        CommonUtil.logDebug(TAG, "onEvent conetext: " + context + " event_id: " + eventId + " acc: " + accumulate);
        sendEvent(context, eventId, null, null, accumulate, DataUploadLevel.L5, SamplingPlan.A, null, null);
    }

    public static void onPageEnd(Context context, String pageId, String label) {
        CommonUtil.logDebug(TAG, String.format("onPageEnd conetext: " + context + "pageId: %s label: %s", pageId, label));
        onPageEnd(context, pageId, label, null, AbTestTag.A);
    }

    /**
     * The previous paused session is checked against sessionStartTime before this event is queued.
     * The push type is used twice: as a string attribute and as the numeric argument of the task.
     */
    public static void onPushEvent(Context context, String messageId, long type, String label) {
        CommonUtil.logDebug(TAG, "onPushEvent: " + String.format("context: " + context + "message_id: %s type: %d lable: %s", messageId, type, label));

        try {
            SessionManager.checkLastOnPauseSession(context, sessionStartTime);
            context = GlobalConfig.getSafeContext(context);
            HashMap<String, String> attributes = new HashMap();
            attributes.put("id", messageId);
            attributes.put("type", String.valueOf(type));
            attributes.put("label", label);
            long currentTime = System.currentTimeMillis();
            CustomEventUploadTask task = new CustomEventUploadTask(context, attributes, currentTime, type);
            TaskExecutor.getExecutor(context).execute(task);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onPushEvent", throwable);
        }

    }

    public static void onStatusEvent(Context context, String eventId, String label, int accumulate) {
        CommonUtil.logDebug(TAG, "onStatusEvent: context: " + context + " event_id: " + eventId + "label: " + label + " status: " + accumulate);
        sendEvent(context, eventId, label, null, accumulate, DataUploadLevel.L5, SamplingPlan.A, null, null);
    }

    /**
     * Forwards its arguments in the same order to reportSessionPause, so it has the same
     * sessionStartTime > 0 precondition.
     */
    public static void reportDuration(Context context, String sessionName, long duration, long startTime) {
        reportSessionPause(context, sessionName, duration, startTime);
    }

    public static boolean saveEventObjectNow(Context context, String eventName, JSONObject data, long delayTime) {
        return saveEventObject(context, eventName, data, delayTime);
    }

    public static void onEvent(Context context, String eventId, String label, int accumulate) {
        CommonUtil.logDebug(TAG, "onEvent conetext: " + context + " event_id: " + eventId + " label: " + label + " acc: " + accumulate);
        sendEvent(context, eventId, label, null, accumulate, DataUploadLevel.L5, SamplingPlan.A, null, null);
    }

    /**
     * A page id that differs from the one given to onPageStart, ignoring case, is only logged; the
     * event is still sent with the stored start times, and the duration is the elapsed time since
     * that start.
     */
    public static void onPageEnd(Context context, String pageId, String label, String abTestCase, AbTestTag abTestTag) {
        CommonUtil.logDebug(TAG, String.format("onPageEnd conetext: " + context + "pageId: %s label: %s testCase: %s AbTestTag: %s", pageId, label, abTestCase, abTestTag));

        try {
            long endTime = System.currentTimeMillis();
            long realTime = SystemClock.elapsedRealtime() - pageStartRealTime;
            String startPageId = QHStatAgent.pageId;
            long start = pageStartTime;
            CommonUtil.logDebug("Page", "End:" + pageId + "," + endTime + ",startId=" + startPageId + ",durRealTime=" + realTime);
            // A null pageId throws here and is caught below, so nothing is sent.
            if (!pageId.equalsIgnoreCase(startPageId)) {
                CommonUtil.logError("Page", "onPageEnd时的页面名与onPageStart时的页面名不一样，抛弃前一个页面的数据");
            }

            context = GlobalConfig.getSafeContext(context);
            sendPageEvent(context, pageId, start, endTime, realTime, label, abTestCase, abTestTag);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onPageEnd", throwable);
        }

    }

    /**
     * Same as onResume(Context) but with a caller-chosen session name instead of the context's
     * class name.
     */
    public static void onResume(Context context, String activityName) {
        CommonUtil.logDebug(TAG, String.format("onResume conetext: " + context + "activityName: %s ", activityName));

        try {
            if (!activityRegistered) {
                context = GlobalConfig.getSafeContext(context);
                long realTime = SystemClock.elapsedRealtime();
                recordResume(context, activityName, realTime);
            }
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onResume", throwable);
        }

    }

    public static void onStatusEvent(Context context, String eventId, String label, int accumulate, SamplingPlan samplingPlan, String abTestCase, AbTestTag abTestTag) {
        CommonUtil.logDebug(TAG, "onStatusEvent: context: " + context + " event_id: " + eventId + "label: " + label + " status: " + accumulate + " plan: " + samplingPlan + " testCase: " + abTestCase + " testTag: " + abTestTag);
        sendEvent(context, eventId, label, null, accumulate, DataUploadLevel.L5, samplingPlan, abTestCase, abTestTag);
    }

    public static boolean setDataFlag(boolean dataFlag) {
        QHStatAgent.dataFlag = dataFlag;
        return dataFlag;
    }

    /**
     * Every custom-event overload meets here. It checks the last paused session, copies the
     * attributes so the caller can reuse its map, and queues an EventRecordTask with all the
     * options unchanged; errors are logged under "onEvent".
     */
    public static void sendEvent(Context context, String eventId, String label, Map<String, String> attributes, int accumulate, DataUploadLevel uploadLevel, SamplingPlan samplingPlan, String abTestCase, AbTestTag abTestTag) {
        try {
            context = GlobalConfig.getSafeContext(context);
            SessionManager.checkLastOnPauseSession(context, sessionStartTime);
            HashMap<String, String> attributesCopy = new HashMap();
            if (attributes != null && attributes.size() > 0) {
                attributesCopy.putAll(attributes);
            }
            EventRecordTask task = new EventRecordTask(context, eventId, uploadLevel, label, attributesCopy, accumulate, samplingPlan, abTestCase, abTestTag);
            TaskExecutor.getExecutor(context).execute(task);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onEvent", throwable);
        }

    }

    public static void onAccountLogin(String accountId) {
        onAccountLogin(accountId, null);
    }

    public static void onError(Context context, String error) {
        CommonUtil.logDebug(TAG, "onError: context: " + context + " error: " + error);
        onError(context, error, null);
    }

    public static void onEvent(Context context, String eventId, String label, int accumulate, DataUploadLevel uploadLevel, SamplingPlan samplingPlan) {
        CommonUtil.logDebug(TAG, "onEvent: context: " + context + " event_id: " + eventId + " label: " + label + " acc: " + accumulate + " level: " + uploadLevel + " plan: " + samplingPlan);
        sendEvent(context, eventId, label, null, accumulate, uploadLevel, samplingPlan, null, null);
    }

    /**
     * The level is passed to TrackEventTask unchanged; null is what the two-argument overload
     * uses, and init uses "dcsdk" for SDK errors.
     */
    public static void onError(Context context, String error, String level) {
        CommonUtil.logDebug(TAG, "onError: context: " + context + " error: " + error + " level: " + level);

        try {
            context = GlobalConfig.getSafeContext(context);
            TrackEventTask trackEventTask = new TrackEventTask(context, error, level);
            TaskExecutor.getExecutor(context).execute(trackEventTask);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onError", throwable);
        }

    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        CommonUtil.logDebug(TAG, "onEvent: context: " + context + " event_id: " + eventId + " map: " + attributes);
        sendEvent(context, eventId, null, attributes, 1, DataUploadLevel.L5, SamplingPlan.A, null, null);
    }

    /**
     * Looks up the event name in a multi-process preferences file. A missing entry keeps the
     * default. A JSON entry with "t" queues an ad-event upload, and "l" of 5 or 9 picks L5 or L9,
     * any other number keeping the default. For example, {"l":9} with default L5 returns L9. A
     * parse error keeps whatever level was set before it.
     */
    public static DataUploadLevel resolveUploadLevel(Context context, String eventName, DataUploadLevel defaultLevel) {
        DataUploadLevel level = defaultLevel;
        try {
            String planValue = MultiProcessSpBridge.getStringRemote(context, "SP_EVENTLIST_FILE_NAME", eventName);
            if (TextUtils.isEmpty(planValue)) {
                CommonUtil.logDebug(TAG, "onEvent eventName is not in control eventList eventName: " + eventName);
                return level;
            }
            JSONObject planConfig = new JSONObject(planValue);
            if (planConfig.has("t")) {
                AdvEventManager.enqueueUpload(context, eventName);
            }
            if (planConfig.has("l")) {
                int pLevel = planConfig.getInt("l");
                if (pLevel == 5) {
                    level = DataUploadLevel.L5;
                } else if (pLevel == 9) {
                    level = DataUploadLevel.L9;
                }
            }
        } catch (Throwable ignored) {
            // ignore
        }
        return level;
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes, int accumulate) {
        CommonUtil.logDebug(TAG, "onEvent: context: " + context + " event_id: " + eventId + " map: " + attributes + " acc: " + accumulate);
        sendEvent(context, eventId, null, attributes, accumulate, DataUploadLevel.L5, SamplingPlan.A, null, null);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes, int accumulate, DataUploadLevel uploadLevel, SamplingPlan samplingPlan) {
        CommonUtil.logDebug(TAG, "onEvent: context: " + context + " event_id: " + eventId + " map: " + attributes + " acc: " + accumulate + " level: " + uploadLevel + " plan: " + samplingPlan);
        sendEvent(context, eventId, null, attributes, accumulate, uploadLevel, samplingPlan, null, null);
    }

    /**
     * Thin wrapper that queues one PageUploadTask; it does not check initialization or catch
     * errors itself.
     */
    public static void sendPageEvent(Context context, String sessionName, long startTime, long endTime, long duration, String label, String abTestCase, AbTestTag abTestTag) {
        PageUploadTask task = new PageUploadTask(context, sessionName, startTime, endTime, duration, label, abTestCase, abTestTag);
        TaskExecutor.getExecutor(context).execute(task);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes, int accumulate, DataUploadLevel uploadLevel, SamplingPlan samplingPlan, String abTestCase, AbTestTag abTestTag) {
        CommonUtil.logDebug(TAG, "onEvent: context: " + context + " event_id: " + eventId + " map: " + attributes + " acc: " + accumulate + " level: " + uploadLevel + " plan: " + samplingPlan + " testCase: " + abTestCase + " testTag: " + abTestTag);
        sendEvent(context, eventId, null, attributes, accumulate, uploadLevel, samplingPlan, abTestCase, abTestTag);
    }

    /**
     * Probes by reflection whether the named class is present; if it is missing the result is only
     * an error log.
     */
    public static void checkLdSdkClass() {
        try {
            Class.forName("com.qihoo360.ld.sdk.LDSdk");
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "App/SDK 没有集成雷达SDK(LD-SDK),会导致数据无法正常统计。集成方式请联系数据平台部", throwable);
        }

    }

    /**
     * Registers a NetworkSendListener with the broadcast manager for the given context; errors are
     * logged only.
     */
    public static void startListener(Context context) {
        try {
            CommonUtil.logDebug("QHStatAgent", "startListener");
            NetworkSendListener sendListener = new NetworkSendListener(context);
            BroadcastManager.addListener(context, sendListener);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable("QHStatAgent", "startListener", throwable);
        }

    }

    /**
     * Returns early, with an optional warning, while sessionStartTime is still 0, that is before
     * any recordResume. Otherwise the current session start is copied into the task so a later
     * resume cannot change what this pause reports.
     */
    public static void reportSessionPause(Context context, String sessionName, long duration, long startTime) {
        try {
            if (sessionStartTime <= 0L) {
                if (loggingEnabled) {
                    Log.w(TAG, "start is 0");
                }

                return;
            }

            long sessionStart = sessionStartTime;
            SessionPauseTask task = new SessionPauseTask(context, duration, sessionName, sessionStart, startTime);
            TaskExecutor.getExecutor(context).execute(task);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "onPause", throwable);
        }

    }

    /**
     * Runs init first, then builds the error JSON with the context's class name, current time and
     * app version, and stores it under the current session id.
     */
    public static void postErrorInfo(Context context, String error, String level) {
        try {
            init(context);
            // SDK-internal errors are reported at most three times
            if (level != null && level.equalsIgnoreCase("dcsdk")) {
                if (GlobalConfig.status >= 3) {
                    return;
                }
                GlobalConfig.status++;
            }

            String className = CommonUtil.getClassSimpleName(context);
            long time = System.currentTimeMillis();
            String appVersion = GlobalConfig.getAppVersion();
            JSONObject errorObj = ReportJsonFactory.buildStackTraceJson(error, null, level, className, time, appVersion);
            CommonUtil.logDebug(TAG, errorObj.toString());
            Context appContext = GlobalConfig.getSafeContext(context);
            String sessionId = SessionManager.getSessionId(appContext);
            DataStore.save(appContext, sessionId, errorObj);
            // In debug mode with a network connection the stored error leads at once to an
            // app-start report, instead of waiting for a later upload.
            if (QHConfig.isDebugMode(appContext) && CommonUtil.isNetworkAvailable(appContext)) {
                CommonUtil.reportAppStart(context, true);
            }
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "postErrorInfo", throwable);
        }
    }

    /**
     * Wall-clock time is stamped here, but the elapsed-time base comes from the caller, so callers
     * must pass an elapsedRealtime value for onPause's subtraction to make sense.
     */
    public static void recordResume(Context context, String sessionName, long time) {
        try {
            sessionStartTime = System.currentTimeMillis();
            resumeRealTime = time;
            QHStatAgent.sessionName = sessionName;
            CommonUtil.logDebug("Session", "onResume------->" + QHStatAgent.sessionName);
            SessionResumeTask task = new SessionResumeTask(context);
            TaskExecutor.getExecutor(context).execute(task);
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "", throwable);
        }

    }

    /**
     * Skips sendEvent: level L9 and plan NONE are fixed, and the ad-event upload is queued for
     * every call whatever the stored event config says.
     */
    public static void reportEventRaw(Context context, String eventId, Map attributes) {
        TaskExecutor.reportEvent(context, eventId, null, attributes, 1, DataUploadLevel.L9, SamplingPlan.NONE, null, null);
        AdvEventManager.enqueueUpload(context, eventId);
    }

    /**
     * Calls init when needed, then updates SessionManager. The page event is sent only while
     * activity-duration tracking is enabled, which openActivityDurationTrack controls.
     */
    public static void reportPauseInfo(Context context, String sessionName, long duration, long time, long startTime) {
        try {
            if (!initialized) {
                init(context);
            }

            SessionManager.onPause(context, sessionName, startTime, time);
            if (activityDurationEnabled) {
                sendPageEvent(context, sessionName, duration, time, startTime, null, null, AbTestTag.A);
            }
        } catch (Throwable throwable) {
            CommonUtil.logErrorWithThrowable(TAG, "postOnPauseInfo", throwable);
        }

    }

    // Stores the start header for a new session and uploads it right away when the network is available.
    public static void reportStartup(Context context, long time) {
        init(context);
        Boolean isNewSession = SessionManager.checkNewSession(context, time);
        if (isNewSession) {
            TimeCache.setCurrentDate(context, TimeCache.TimeKey.StartDate.name());
            JSONObject header = HeaderBuilder.createHeader(context, CommonUtil.loadAppKey(context));
            CommonUtil.logDebug(TAG, header.toString());
            // Inside this branch isNewSession is true, so the header is always saved with 3 and
            // the app-start report always gets true.
            DataStore.saveHeader(context, header, isNewSession.booleanValue() ? 3L : 0L, DataUploadLevel.L5);
            if (CommonUtil.isNetworkAvailable(context)) {
                CommonUtil.reportAppStart(context, isNewSession.booleanValue());
                return;
            }
            CommonUtil.logDebug("clientData", header.toString());
            // Without a network the header stays stored and the failure flag is raised for later
            // callers of isUploadFailed.
            setUploadFailed(true);
        }
    }

    /**
     * Holder for profile data: a name, an account id, string properties and a set of tags, with
     * its own lock object; each getProfileBuilder call makes a fresh one.
     */
    public static final class ProfileBuilder {
        public final Object lock = new Object();
        public String name = null;
        public String accountId = null;
        public HashMap<String, String> properties = new HashMap();
        public HashSet<String> tags = new HashSet();

        public ProfileBuilder() {
        }
    }

    /**
     * Ten extra-tag slots; setExtraTag uses the ordinal as the slot index, from i1 at 0 up to i10
     * at 9.
     */
    public static enum ExtraTagIndex {
        i1,
        i2,
        i3,
        i4,
        i5,
        i6,
        i7,
        i8,
        i9,
        i10;

        private ExtraTagIndex() {
        }
    }

    /**
     * Upload levels: the public onEvent shortcuts default to L5, reportEventRaw always uses L9,
     * and resolveUploadLevel can switch to L5 or L9 but never chooses L1.
     */
    public static enum DataUploadLevel {
        L1,
        L5,
        L9;

        private DataUploadLevel() {
        }
    }

    /**
     * Sampling plans: the shortcut overloads use A, reportEventRaw uses NONE, and the longer
     * overloads pass the caller's choice through.
     */
    public static enum SamplingPlan {
        A,
        B,
        NONE;

        private SamplingPlan() {
        }
    }

    /**
     * Data type marker with a single Page value.
     */
    public static enum DataType {
        Page;

        private DataType() {
        }
    }
}
