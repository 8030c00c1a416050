/*
 * Stores the safe-mode flag, which makes NetworkSendListener skip sends and CustomEventUploadTask
 * cache events instead of sending them.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;

/**
 * 配置更新 Task：切换安全模式。
 *
 * 关闭安全模式时触发一次上报。
 */
public final class ConfigUpdateTask extends ReportTask {
    public final Context context;

    public final boolean status;

    public ConfigUpdateTask(Context context, boolean status) {
        super(false);
        this.context = context;
        this.status = status;
    }

    @Override
    public void execute() {
        QHConfig.setConfigFlag(context, BroadcastManager.ACTION_SAFE_MODE, status);
        // Turning the flag on starts nothing. Only the switch to false starts the network service,
        // with true as its second argument.
        if (!status) {
            // 退出安全模式时触发一次上报
            CommonUtil.startNetworkService(context, true);
        }
    }
}
