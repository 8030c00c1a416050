/*
 * Tears down the reporting service. It marks the service as destroyed and as first-start, removes
 * its status listener from BroadcastManager and stops the shared UploadTimer. Any throwable is
 * swallowed, so teardown never propagates an error.
 */
package app.report.service;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.timer.UploadTimer;

public final class DestroyTask extends ReportTask {

    public final NetworkService service;

    public DestroyTask(NetworkService service) {
        super(false);
        this.service = service;
    }

    @Override
    public final void execute() {
        try {
            CommonUtil.logDebug("NetworkService", "onDestroy");
            // With destroyed set to true, StopServiceListener will not call stopSelf;
            // StartCommandTask clears both flags again on the next start.
            NetworkService.setDestroyed(this.service, true);
            NetworkService.setFirstStart(this.service, true);
            this.service.getApplicationContext();
            final BroadcastManager.StateListener statusListener = NetworkService.getStatusListener(this.service);
            BroadcastManager.listeners.remove(statusListener);
            UploadTimer.getInstance(this.service.getApplicationContext()).stop();
        } catch (Throwable ignored) {
        }
    }
}
