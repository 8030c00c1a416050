/*
 * Decides whether to run the background-activity upload and runs it as an AppStartTask on a lazily
 * created shared executor. init takes effect once per process: it checks immediately with the
 * current connection type and then registers a NetworkStateListener. uploadIfNeeded skips manual
 * and safe modes and always uploads in debug mode. Otherwise it uploads when nothing was sent
 * today or, for types other than -101, when the background interval has elapsed. resetState stamps
 * the date and time those checks read.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;

import app.report.service.AppStartTask;
import app.report.service.NetworkStateListener;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.executor.ExecutorFactory;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.TimeCache;

import java.util.concurrent.ExecutorService;

/**
 * 后台数据上报
 */
public class SurvivalManager {
    /**
     * volatile so the double-checked creation in upload publishes a fully built executor to other
     * threads.
     */
    public static volatile ExecutorService uploadExecutor;
    /**
     * Read and written only inside the synchronized init.
     */
    public static boolean initialized = false;

    public static void onNetworkChanged(Context context, int connType) {
        uploadIfNeeded(context, connType);
    }

    public static void uploadIfNeeded(Context context, int connectionType) {
        CommonUtil.logDebug("survivalFeedback", "当前网络名称：" + connectionType);
        try {
            if (QHConfig.isManualMode(context)) {
                return;
            }
            if (QHConfig.isSafeModel(context)) {
                return;
            }
            if (QHConfig.isDebugMode(context)) {
                CommonUtil.logDebug("survivalFeedback", "当前开启了调试模式");
                upload(context);
            } else {
                // For -101 only the same-day check counts, so an elapsed interval alone does not
                // trigger an upload.
                if (connectionType == -101) {
                    if (!isSentToday(context)) {
                        upload(context);
                    }
                } else {
                    // For example, a send earlier today whose interval has elapsed uploads again,
                    // while one still inside the interval is skipped.
                    if (isSendTimeExpired(context) || !isSentToday(context)) {
                        upload(context);
                    }
                }
            }
        } catch (Throwable th) {
            // Errors from the mode checks or upload are logged and never reach the caller.
            CommonUtil.logErrorWithThrowable("AppStartManager", "", th);
        }
    }

    /**
     * True when the date stored under the SurvivalSendDate key is today, as TimeCache judges it.
     */
    public static boolean isSentToday(Context context) {
        return TimeCache.isSameDay(context, TimeCache.TimeKey.SurvivalSendDate.name());
    }

    public static boolean isSendTimeExpired(Context context) {
        return TimeCache.isIntervalElapsed(context, TimeCache.TimeKey.SurvivalSendTime.name(), GlobalConfig.getTimeIntervalBg(context));
    }

    public static void upload(Context context) {
        CommonUtil.logDebug("AppStartManager", "upload()");
        Context appContext = context.getApplicationContext();
        // Publishes the application context globally before the task runs.
        GlobalConfig.setContext(appContext);
        CommonUtil.logDebug("AppStartManager", "后台活跃上传服务已启动");
        AppStartTask task = new AppStartTask(appContext);
        // Double-checked locking ensures that concurrent first calls create a single executor.
        if (uploadExecutor == null) {
            synchronized (SurvivalManager.class) {
                if (uploadExecutor == null) {
                    ExecutorFactory.init(appContext);
                    uploadExecutor = ExecutorFactory.wrap(CommonUtil.createExecutor());
                }
            }
        }
        uploadExecutor.execute(task);
    }

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        uploadIfNeeded(context, CommonUtil.getConnectionType(context));
        BroadcastManager.addListener(context, new NetworkStateListener(context));
    }

    /**
     * Stamping both keys makes isSentToday true and restarts the background interval, which
     * postpones the next non-debug upload.
     */
    public static void resetState(Context context) {
        TimeCache.setCurrentDate(context, TimeCache.TimeKey.SurvivalSendDate.name());
        TimeCache.setCurrentTime(context, TimeCache.TimeKey.SurvivalSendTime.name());
    }
}
