/*
 * Handles a service start command. It applies optional intent extras, marks the service as started
 * and not destroyed, and resets the timer's upload counters, so each start begins with fresh
 * counts.
 */
package app.report.service;

import android.content.Intent;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.timer.UploadTimer;

public final class StartCommandTask extends ReportTask {

    public final NetworkService service;
    public final Intent intent;

    public StartCommandTask(NetworkService service, Intent intent) {
        super(false);
        this.service = service;
        this.intent = intent;
    }

    @Override
    public final void execute() {
        // The flags are logged before they are reset, so the log shows the state left by the
        // previous lifecycle.
        CommonUtil.logDebug("NetworkService", "onStartCommand:isDestroy=" + NetworkService.isDestroyed(service) + ",isFirst=" + NetworkService.isFirstStart(service));
        // The intent can be null, for example when Android restarts a sticky service; then only
        // the flag and counter resets run.
        if ((intent != null)) {
            // Logging changes only when the extra is present; a missing extra leaves the current
            // setting as it is.
            if (intent.hasExtra("EnableLogging")) {
                QHStatAgent.setLoggingEnabled(this.intent.getBooleanExtra("EnableLogging", false));
            }
            // Only the presence of "immediately" matters, not its value; it triggers an upload
            // right away, before the counters below are reset.
            if (this.intent.hasExtra("immediately")) {
                CommonUtil.logDebug("NetworkService", "immediately");
                UploadTimer.getInstance(this.service.getApplicationContext()).triggerUpload();
            }
        }
        NetworkService.setFirstStart(this.service, false);
        NetworkService.setDestroyed(this.service, false);
        final UploadTimer instance = UploadTimer.getInstance(this.service.getApplicationContext());
        CommonUtil.logDebug("Timer", "resetCurrentTimes()");
        // uploadCount starts again from zero on every start command.
        instance.uploadCount = 0L;
        // Zeroing repeats lets UploadTask make its full set of repeat passes again.
        instance.repeats = 0;
    }
}
