/*
 * Stores the manual-mode flag. While it is set, NetworkSendListener skips automatic sends,
 * CustomEventUploadTask only caches events locally and SdkInitTask skips ConfigManager.init.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.BroadcastManager;

/**
 * 配置开关 Task：切换手动上报模式。
 */
public final class ConfigSwitchTask extends ReportTask {
    public final Context context;
    public final boolean status;

    public ConfigSwitchTask(Context context, boolean status) {
        super(false);
        this.context = context;
        this.status = status;
    }

    @Override
    public void execute() {
        QHConfig.setConfigFlag(context, BroadcastManager.ACTION_MANUAL_MODE, status);
    }
}
