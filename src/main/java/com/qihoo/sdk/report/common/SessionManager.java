/*
 * Coordinates the current session, kept in the QH_SDK_sessionID store through MultiProcessSpBridge
 * under session_id, session_json, session_save_time and two session counters. One static semaphore
 * guards the session reads and the rotation in checkNewSession. Past the configured continue
 * interval, checkNewSession ends the previous session, stores it through DataStore and triggers a
 * report when control flag 12 is on. It then saves a new session with an MD5-based id and updates
 * the total and daily counts. onPause folds page time and traffic into the saved session, and
 * checkLastOnPauseSession hands work to a PauseCheckTask on the task executor.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.text.TextUtils;

import app.deviceid.IdStore;
import app.report.runtime.PauseCheckTask;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.upload.TaskExecutor;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.storage.DataStore;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public final class SessionManager {
    /**
     * A single permit in a static field, so it orders threads within this process only; other
     * processes that reach the same store are not held back by it.
     */
    public static Semaphore sessionLock = new Semaphore(1);

    /**
     * 获取session id
     */
    public static String getSessionId(Context context) {
        try {
            // 获取锁
            sessionLock.acquireUninterruptibly();

            // A missing id and any failure both give an empty string, so callers never receive
            // null.
            String sessionId = MultiProcessSpBridge.getStringRemote(context, "QH_SDK_sessionID", "session_id");
            if (sessionId == null) {
                return "";
            }
            return sessionId;
        } catch (Throwable th) {
            // 异常反馈
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(th), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("Session", "", th);
        } finally {
            // The acquire cannot be interrupted, so the permit is this thread's whenever none is
            // free here; the check is not tied to the current thread.
            if (sessionLock.availablePermits() == 0) {
                // 释放锁
                sessionLock.release();
            }
        }

        return "";
    }

    /**
     * 加载session数据
     */
    public static SessionData loadSession(Context context) {
        try {
            // 获取锁
            sessionLock.acquireUninterruptibly();

            String lastSessionJson = MultiProcessSpBridge.getStringRemote(context, "QH_SDK_sessionID",
                    "session_json");
            // Only an absent string gives null; SessionData swallows its own parse errors, so a
            // corrupt string yields a partly filled object.
            if (lastSessionJson == null) {
                return null;
            }
            return new SessionData(context, lastSessionJson);
        } catch (Throwable th) {
            // 异常反馈
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(th), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("Session", "", th);
        } finally {
            if (sessionLock.availablePermits() == 0) {
                // 释放锁
                sessionLock.release();
            }
        }

        return null;
    }

    /**
     * 启动线程检查上次的session是否onPause未统计的，执行终结session和上报任务
     *
     * @param resumeTime     onResume时间
     */
    public static void checkLastOnPauseSession(Context context, long resumeTime) {
        CommonUtil.logDebug("Session", "checkLastOnPauseSession: resumeTime: " + resumeTime);

        // 异步任务，检查上次的session是否onPause未统计的，执行终结session和上报任务
        PauseCheckTask pauseCheckTask = new PauseCheckTask(context, resumeTime);
        // Runs asynchronously, with the resume time captured at the call.
        TaskExecutor.getExecutor(context).execute(pauseCheckTask);
    }

    /**
     * 保存session时长
     *
     * @param lastPage       上一个页面的页面名称
     * @param duration       页面停留时间
     * @param currentTime  onPause时间
     */
    public static void onPause(Context context, String lastPage, long duration,  long currentTime) {
        // 获取上次的session
        SessionData sessionData = loadSession(context);
        // With no saved session, the pause is dropped.
        if (sessionData == null) {
            return;
        }

        // 更新暂停时间
        sessionData.pauseTime = currentTime;
        // 更新页面访问时长
        if (sessionData.activityDurations.containsKey(lastPage)) {
            // Page times add up across pauses, e.g. 3000 and then 2000 for the same page give
            // 5000.
            sessionData.activityDurations.put(lastPage, sessionData.activityDurations.get(lastPage) + duration);
        } else {
            sessionData.activityDurations.put(lastPage, duration);
        }

        // 记录流量
        sessionData.accumulateTraffic(context);

        // 保存session数据
        MultiProcessSpBridge.putObjectRemote(context, "QH_SDK_sessionID", "session_json",
                sessionData.toString());
        // The full form saved above keeps the moved traffic baseline and the new pause time for
        // the next load.
        CommonUtil.logDebug("Session", "onPause" + sessionData.toString());
    }

    /**
     * 保存session时间
     *
     * @param sessionTime 会话时间
     */
    public static void saveSessionTime(Context context, long sessionTime) {
        CommonUtil.logDebug("Session", "saveSessionTime: currentTime: " + sessionTime);

        try {
            // 保存和更新时间
            MultiProcessSpBridge.putObjectRemote(context, "QH_SDK_sessionID", "session_save_time",
                    Long.valueOf(sessionTime));
            CommonUtil.logDebug("Session", "更新会话时间为" + sessionTime);
        } catch (Throwable th) {
            CommonUtil.logErrorWithThrowable("Session", "", th);
        }
    }

    /**
     * 会话超时则结束上次会话并生成新会话
     *
     * @param context       上下文
     * @param currentTime   会话恢复时间
     *
     * @return  session是否更新过
     */
    public static boolean checkNewSession(Context context, long currentTime) {
        long lastTime = MultiProcessSpBridge.getLongRemote(context, "QH_SDK_sessionID", "session_save_time");
        // E.g. last time 1,000,000, a 30,000 continue interval and a current time of 1,040,000
        // give 40,000, so the session rotates; 15,000 elapsed takes the traffic branch, and 10,000
        // or less does nothing.
        long timeOutExpired = currentTime - lastTime;
        long sessionContinueMillis = GlobalConfig.getContinueSessionMillis(context);
        CommonUtil.logDebug("Session", "上次会话时间为" + lastTime + ",已经过" + timeOutExpired + "-" + sessionContinueMillis);

        // 时间差值大于会话持续时间，即Session超时
        if (timeOutExpired > sessionContinueMillis) {
            try {
                // The previous session is loaded before the permit is taken, because loadSession
                // acquires the same one-permit semaphore and would block forever if this thread
                // already held it.
                try {
                    // 上次会话信息
                    SessionData lastSessionData = loadSession(context);

                    // 获取session锁
                    sessionLock.acquireUninterruptibly();
                    // Another thread may have rotated the session since the time was read; then
                    // this one is not expired any more.
                    if (currentTime - MultiProcessSpBridge.getLongRemote(context, "QH_SDK_sessionID", "session_save_time") <= sessionContinueMillis) {
                        // Returning inside the try still runs the outer finally, which gives back
                        // the permit.
                        return false;
                    }

                    CommonUtil.logDebug("Session", "Session已超时" + timeOutExpired + "毫秒，生成新Session，SessionContinueMillis=" + sessionContinueMillis);
                    // generate session
                    // a. 发送上一个session
                    if (lastSessionData != null && !TextUtils.isEmpty(lastSessionData.sessionId)) {
                        // The old session ends at its last pause time when that is positive,
                        // otherwise at currentTime, and it gets its final traffic added.
                        lastSessionData.terminate(context, currentTime);
                        // 若控制策略开启该项
                        if (GlobalConfig.getControlFlag(context).isEnabled(12)) {
                            CommonUtil.logDebug("Session", lastSessionData.toJson(false).toString());
                            // The short JSON form, without baselines or pause time, is the stored
                            // record.
                            DataStore.store(context, lastSessionData.toJson(false));
                            // 若联网立即上传
                            if (CommonUtil.isNetworkAvailable(context)) {
                                CommonUtil.reportAppStart(context, true);
                            } else {
                                CommonUtil.logDebug("Session", lastSessionData.toString());
                            }
                        }
                    }

                    // b. 生成新session
                    CommonUtil.logDebug("Session", "generateSeesion: currentTime: " + currentTime);
                    String appkey = CommonUtil.loadAppKey(context);
                    String deviceId = CommonUtil.computeUniqueId(context);
                    SessionData data = new SessionData(context, currentTime);
                    // The id is the MD5 of the app key, device id and resume time joined as text,
                    // so each rotation time gives a different input.
                    String newSessionId = Md5Util.md5(appkey + deviceId + currentTime);
                    data.sessionId = newSessionId;
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // session_json takes the full form, with the traffic baseline read when the
                    // new SessionData was built.
                    map.put("session_json", data.toString());
                    map.put("session_id", newSessionId);
                    // 保存session数据
                    MultiProcessSpBridge.putAllRemote(context, "QH_SDK_sessionID", map);

                    // Moving the saved time to currentTime resets the elapsed measure that later
                    // calls and the re-check above compare against the interval.
                    saveSessionTime(context, currentTime);
                } catch (Throwable th) {
                    // 异常反馈
                    if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                        QHStatAgent.onError(context, CommonUtil.getStackTraceString(th), "dcsdk");
                    }
                    CommonUtil.logErrorWithThrowable("Session", "", th);
                    // A failure skips the counter update and returns false, and the finally still
                    // releases the permit.
                    return false;
                }

                try {
                    // 启动正常上报
                    NetworkSender.useUpdateUrl = true;

                    // 更新会话总数和今日会话数
                    long totalSession = MultiProcessSpBridge.getLongRemote(context, "QH_SDK_sessionID", "TotalSession");
                    long todaySession = MultiProcessSpBridge.getLongRemote(context, "QH_SDK_sessionID", "TodaySession");
                    long todayCount = 1L;
                    long totalCount = totalSession + 1L;
                    // On a new day the daily count restarts at 1 and the day is recorded;
                    // otherwise it continues, e.g. 4 earlier sessions today give 5.
                    if (!TimeCache.isSameDay(context, TimeCache.TimeKey.TodayNumber.name())) {
                        TimeCache.setCurrentDate(context, TimeCache.TimeKey.TodayNumber.name());
                    } else {
                        todayCount = 1L + todaySession;
                    }
                    HashMap<String, Object> countMap = new HashMap<String, Object>();
                    countMap.put("TotalSession", totalCount);
                    countMap.put("TodaySession", todayCount);
                    MultiProcessSpBridge.putAllRemote(context, "QH_SDK_sessionID", countMap);
                    // Both counts are also written to IdStore under the app key, as ls and ts.
                    IdStore.putSharedValue(context, CommonUtil.loadAppKey(context), "ls", Long.valueOf(totalCount));
                    IdStore.putSharedValue(context, CommonUtil.loadAppKey(context), "ts", Long.valueOf(todayCount));
                } catch (Throwable th) {
                }
            } finally {
                // Every path through the rotation reaches this release, including the early return
                // and the failure return.
                if (sessionLock.availablePermits() == 0) {
                    // 释放锁
                    sessionLock.release();
                }
            }

            // 本次会话是否更新过
            return true;
        } else if (timeOutExpired > 10000) {
            // A gap over 10,000 ms but within the continue interval keeps the session and takes a
            // new traffic baseline on the loaded copy, and only when it has a non-empty id.
            CommonUtil.logDebug("Session", "Session已重新记录当前流量，time=" + timeOutExpired);
            SessionData data = loadSession(context);
            if (data != null && !TextUtils.isEmpty(data.sessionId)) {
                data.refreshTrafficBaseline(context);
            }
        }

        // 本次会话是否更新过
        return false;
    }
}
