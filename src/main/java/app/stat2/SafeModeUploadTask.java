/*
 * Does nothing in safe mode. Otherwise it initialises the agent with the application context,
 * checks the last paused session against QHStatAgent.sessionStartTime and starts the network
 * service. Any failure is logged.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.SessionManager;

public final class SafeModeUploadTask extends ReportTask {
    public final Context context;
    public final Context appContext;

    public SafeModeUploadTask(Context context, Context appContext) {
        super(false);
        this.context = context;
        this.appContext = appContext;
    }

    @Override
    public final void execute() {
        try {
            if (QHConfig.isSafeModel(context)) {
                CommonUtil.logDebug("QHStatAgent", "now is safe model");
                return;
            }
            // Unlike PageUploadTask, init runs here without first checking
            // QHStatAgent.initialized.
            QHStatAgent.init(appContext);
            SessionManager.checkLastOnPauseSession(appContext, QHStatAgent.sessionStartTime);
            CommonUtil.startNetworkService(appContext, true);
        } catch (Throwable ex) {
            CommonUtil.logErrorWithThrowable("QHStatAgent", "upload", ex);
        }

    }
}
