/*
 * Clears the stored pause time by writing 0 to the entry that SessionPauseTask fills, then reports
 * startup with the agent's session start time.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.MultiProcessSpBridge;

/**
 * Session 恢复 Task：在后台执行 onResume 期间的所有 I/O 操作
 *
 * 包括：MultiProcessSpBridge 清理、会话恢复事件上报。
 */
public final class SessionResumeTask extends ReportTask {
    public final Context context;

    public SessionResumeTask(Context context) {
        super(true);
        this.context = context;
    }

    @Override
    public void execute() {
        // The reset comes before the report, so the pause time is still zero if reportStartup
        // throws. sessionStartTime is read when the task runs, not when it is created.
        try {
            // 1. 清零 session 暂停时间
            MultiProcessSpBridge.putObjectRemote(context, "QH_SDK_sessionID", "session_last_onpause_time", 0l);
            // 2. 上报会话恢复事件
            QHStatAgent.reportStartup(context, QHStatAgent.sessionStartTime);
        } catch (Throwable t) {
            // Errors are dropped silently unless feedback flag 2 is set.
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
        }
    }
}
