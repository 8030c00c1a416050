/*
 * Records an uncaught exception as a fatal crash report, then hands it to the previous handler or
 * kills the process. The static volatile handlingCrash flag lets only the first crash through; any
 * later uncaught exception, on any thread, is only logged. A per-day counter in shared preferences
 * caps how many crashes are saved, and the date stored under TodayExceptionDate resets that
 * counter when the day changes. The saved payload holds the stack trace, logcat text when
 * permitted, the top activity name and a timestamp, and is stored under the current session id.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.os.Process;

import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONObject;

//应用程序崩溃时，调用此类处理信息

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created lazily by getInstance, which returns this same object on every later call.
     */
    public static CrashHandler instance; // CrashHandler实例
    /**
     * When null, uncaughtException kills the process itself instead of delegating.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;// 系统默认的UncaughtException处理类
    public Context context;

    /**
     * Set true by the first crash and not cleared in this class, so later calls return early
     * without delegating.
     */
    public static volatile boolean handlingCrash = false;

    //增加崩溃信息收集
    public Object crashInfo;
    public String activityName;
    public long crashTime;


    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new CrashHandler();
        return instance;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        if (handlingCrash) {
            CommonUtil.logErrorWithThrowable("MyCrashHandler", "re-catched exception", e);
            return;
        }
        // Set before any reporting work, so an exception thrown by the reporting code itself
        // reaches the re-entry check above.
        handlingCrash = true;
        CommonUtil.logDebug("qh-threadname", thread.getName());
        try {

            // QDAS 异常收集
            if (context == null) {
                // If no context can be found, this return still runs the finally block, so the
                // crash is passed on but not recorded.
                context = GlobalConfig.appContext;
                if (context == null) {
                    return;
                }
            }
            String logcatInfo = null;
            try {
                // 增加异常收集数量限制，避免重复异常上传
                boolean sameDay = TimeCache.isSameDay(context, TimeCache.TimeKey.TodayExceptionDate.name());

                // Quota example: with a maximum of 5 and a stored count of 5 for today, the method
                // returns without saving but still delegates in finally. On a new day the count is
                // reset to 0 and the date rewritten, so that day's first crash stores 1.
                long todayException = 0;
                if (sameDay) {
                    todayException = SPUtils.getLong(null, context, "TodayException", 0L);
                } else {
                    SPUtils.putValue(context, "TodayException", todayException);
                    TimeCache.setCurrentDate(context, TimeCache.TimeKey.TodayExceptionDate.name());
                }

                if (todayException < GlobalConfig.getMaxExceptionCount(context)) {
                    SPUtils.putValue(context, "TodayException", todayException + 1);
                } else {
                    // 超过异常数量， qdas仍然要抛出异常
                    return;
                }
            } catch (Throwable ignore) {
            }

            // A failure in the quota check above is swallowed, so reporting continues as if under
            // the limit.
            try {
                String stackTrace = CommonUtil.getStackTraceString(e);
                crashInfo = stackTrace;

                activityName = CommonUtil.getTopActivityName(context);

                crashTime = System.currentTimeMillis();

                // 读取logcat
                if (CommonUtil.hasRequestedPermission(context, "android.permission.READ_LOGS")) {
                    // Without a declared READ_LOGS permission, logcatInfo stays null and is passed
                    // as null to the payload builder.
                    logcatInfo = CommonUtil.readLogcat();
                } else {
                    CommonUtil.logWarn("MyCrashHandler", "not has android.permission.READ_LOGS permission", null);
                }

                JSONObject payload = ReportJsonFactory.buildStackTraceJson(crashInfo.toString(), logcatInfo, "fatal", activityName, crashTime, GlobalConfig.getAppVersion());

                CommonUtil.logDebug("QHStatAgent", payload.toString());
                // An empty stack trace is not saved.
                if (!crashInfo.equals("")) {
                    DataStore.save(context, SessionManager.getSessionId(context), payload);
                    // Pauses one second after saving, before the finally block delegates or kills
                    // the process.
                    Thread.sleep(1000);
                }
            } catch (Throwable ignore) {
                CommonUtil.logErrorWithThrowable("Error", "", ignore);
            }
        } finally {
            // 调用系统自带的crash Handler
            if (defaultHandler != null) {
                // The previous handler receives the original thread and throwable.
                defaultHandler.uncaughtException(thread, e);
            } else {
                Process.killProcess(Process.myPid());
            }
        }
    }
}
