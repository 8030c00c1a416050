/*
 * Listens for connectivity and screen-on broadcasts and, when the network is reported available,
 * runs sendPendingData to decide whether to upload. Screen-off does nothing.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.storage.DataStore;

/**
 * 网络状态监听实现类
 *
 * 负责监听网络状态变化，在网络可用或屏幕亮起时触发待发送数据的上报。
 */
public final class NetworkSendListener implements BroadcastManager.StateListener {

    public final Context context;

    public NetworkSendListener(Context context) {
        this.context = context;
    }

    @Override
    public void onConnectivityChanged(boolean networkIsAvailable, int networkClass) {
        CommonUtil.logDebug("QHStatAgent","onConnectivityChanged:networkIsAvailable="+networkIsAvailable+",networkClass="+networkClass);
        if (networkIsAvailable) {
            sendPendingData();
        }
    }

    @Override
    public void onScreenOn(boolean networkIsAvailable, int networkClass) {
        CommonUtil.logDebug("QHStatAgent","onScreenOn:networkIsAvailable="+networkIsAvailable+",networkClass="+networkClass);
        if (networkIsAvailable) {
            sendPendingData();
        }
    }

    @Override
    public void onScreenOff() {
    }

    /**
     * 抽出重复的检查逻辑
     */
    public void sendPendingData() {
        // Checks run in order: manual mode, safe mode, then whether the stored start date is
        // today. Any failing check returns before any session or upload work.
        if (QHConfig.isManualMode(context)){
            //手动模式
            return;
        }
        if (QHConfig.isSafeModel(context)) {
            // 安全模式
            return;
        }
        // 开始日期不是今天时不执行上报
        if (!TimeCache.isSameDay(context, TimeCache.TimeKey.StartDate.name())) {
            return;
        }
        // This runs once all the checks pass and before either upload branch, using the agent's
        // current session start time.
        SessionManager.checkLastOnPauseSession(context, QHStatAgent.sessionStartTime);
        // When the last send date is not today, an upload happens only if the previous one failed;
        // otherwise this branch sends nothing.
        if (!TimeCache.isSameDay(context, TimeCache.TimeKey.LastSendDate.name())) {
            //隔日第一次触发的上报
            if (QHStatAgent.uploadFailed) {
                CommonUtil.logDebug("QHStatAgent","立即上报");
                // 已有上报在进行中时不重复触发
                if (QHStatAgent.reportingAppStart) {
                    return;
                }
                // reportingAppStart stays true for the whole reportAppStart call, so a second
                // trigger arriving meanwhile returns above instead of starting a parallel upload.
                QHStatAgent.reportingAppStart = true;
                //最后发送日期不是今天，立即触发上报
                CommonUtil.reportAppStart(context, true);
                QHStatAgent.reportingAppStart = false;
            }
        } else {
            // The one-second sleep blocks the calling thread. Any Throwable from the sleep or the
            // pending-data check is swallowed, unlike the other branch, which has no catch.
            try {
                // 延时一秒
                Thread.sleep(1000L);
                // shouldStopUpload is true when nothing is pending.
                if (!DataStore.shouldStopUpload(context)) {
                    CommonUtil.logDebug("QHStatAgent", "has data, starting...");
                    CommonUtil.reportAppStart(context, false);
                }
            } catch (Throwable ignored) {}
        }
    }
}
