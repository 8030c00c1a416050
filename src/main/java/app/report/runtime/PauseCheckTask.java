/*
 * Queued task that closes a session left open by an earlier onPause once the continue-session
 * interval has passed. It sets up storage and networking if needed and reads the last pause time
 * shared across processes. When enough time has elapsed, it ends the saved session at the given
 * timestamp and clears the pause time. It then optionally stores the session record and triggers
 * an app-start report, and finally clears the saved session JSON.
 */
package app.report.runtime;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.MultiProcessSpBridge;
import com.qihoo.sdk.report.common.SessionData;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.storage.DataStore;

/**
 * <p>检查上次onPause后的Session是否需要结束</p>
 */
public final class PauseCheckTask extends ReportTask {
    public final Context context;
    public final long timestamp;

    public PauseCheckTask(Context context, long timestamp) {
        super(true);
        this.context = context;
        this.timestamp = timestamp;
    }

    @Override
    public void execute() {
        try {
            // These are set up here if needed, since DataStore.store and the report calls below
            // rely on them.
            if (!DataStore.isInitialized()) {
                DataStore.init(context);
            }
            if (!NetworkSender.hasNetwork()) {
                NetworkSender.initNetworks(context);
            }
            long lastPause = MultiProcessSpBridge.getLongRemote(context, "QH_SDK_sessionID", "session_last_onpause_time");
            CommonUtil.logDebug("CommonUtil", "lastOnPauseTime的值：---> " + String.valueOf(lastPause));
            // 表示上次没有记录到onPause时间，不做处理
            if (lastPause <= 0) {
                return;
            }
            // 判断上个进程的onPause到现在为止是否超过会话间隔，超过则结束上个Session，没超过则不结束。
            if (System.currentTimeMillis() - lastPause > GlobalConfig.getContinueSessionMillis(context)) {
                SessionData sessionData = SessionManager.loadSession(context);
                if (sessionData != null && !TextUtils.isEmpty(sessionData.sessionId)) {
                    // Ends the session at the task's timestamp rather than the current time.
                    sessionData.terminate(context, timestamp);
                    //置0，表示已经处理过了。
                    MultiProcessSpBridge.putObjectRemote(context, "QH_SDK_sessionID", "session_last_onpause_time", 0L);
                    // 保存Session数据
                    if (GlobalConfig.getControlFlag(context).isEnabled(12)) {
                        CommonUtil.logDebug("Session", sessionData.toJson(false).toString());
                        DataStore.store(context, sessionData.toJson(false));
                        if (CommonUtil.isNetworkAvailable(context)) {
                            // The boolean tells reportAppStart whether a network is available now.
                            CommonUtil.reportAppStart(context, true);
                        } else {
                            CommonUtil.reportAppStart(context, false);
                            CommonUtil.logDebug("Session", sessionData.toString());
                        }
                    }
                    MultiProcessSpBridge.putObjectRemote(context, "QH_SDK_sessionID", "session_json", null);
                }
            }
        } catch (Throwable e) {
            // The throwable is not passed, so only the message is logged.
            CommonUtil.logError("Session", "checkLastOnPauseSession");
        }
    }
}
