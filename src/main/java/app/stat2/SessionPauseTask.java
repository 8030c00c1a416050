/*
 * Persists a session pause time and then reports the pause. SessionResumeTask resets the same
 * "session_last_onpause_time" entry to zero.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.MultiProcessSpBridge;
import com.qihoo.sdk.report.common.SessionManager;

/**
 * Session 暂停 Task：在后台执行 onPause 期间的所有 I/O 操作
 *
 * 包括：SessionManager 记录、MultiProcessSpBridge 持久化、会话暂停事件上报。
 */
public final class SessionPauseTask extends ReportTask {
    public final Context context;
    public final long pauseTime;
    public final String sessionId;
    public final long startTime;
    /**
     * Passed to reportPauseInfo as given; this task does not recompute it from startTime and
     * pauseTime.
     */
    public final long duration;

    public SessionPauseTask(Context context, long pauseTime, String sessionId, long startTime, long duration) {
        super(true);
        this.context = context;
        this.pauseTime = pauseTime;
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public void execute() {
        try {
            // 1. 记录 session 暂停时间
            SessionManager.saveSessionTime(context, pauseTime);
            // Both writes come before the report, so the pause time is still stored if
            // reportPauseInfo throws.
            MultiProcessSpBridge.putObjectRemote(context, "QH_SDK_sessionID", "session_last_onpause_time", pauseTime);
            // 2. 上报会话暂停事件
            QHStatAgent.reportPauseInfo(context, sessionId, startTime, pauseTime, duration);
        } catch (Throwable t) {
            // Errors reach onError only when feedback flag 2 is set. Otherwise they are dropped
            // without any logging.
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
        }
    }
}
