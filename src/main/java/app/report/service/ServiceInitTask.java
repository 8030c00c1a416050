/*
 * Brings up the reporting service. It sets the global context and loads config, initializes the
 * DataStore and network senders if they are not ready yet, attaches a StopServiceListener to the
 * shared UploadTimer and starts it. Any failure is only logged.
 */
package app.report.service;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.storage.DataStore;
import com.qihoo.sdk.report.timer.UploadTimer;

public final class ServiceInitTask extends ReportTask {

    public final NetworkService service;

    public ServiceInitTask(NetworkService service) {
        super(false);
        this.service = service;
    }

    @Override
    public final void execute() {
        try {
            // The context is set before initConfig and the other set-up, which all take the same
            // application context.
            GlobalConfig.setContext(this.service.getApplicationContext());
            GlobalConfig.initConfig(this.service.getApplicationContext());
            if (!DataStore.isInitialized()) {
                DataStore.init(this.service.getApplicationContext());
            }
            if (!NetworkSender.hasNetwork()) {
                NetworkSender.initNetworks(this.service.getApplicationContext());
            }
            final UploadTimer instance = UploadTimer.getInstance(this.service.getApplicationContext());
            // The listener is attached before start, so it is already in place when the timer
            // first runs or stops.
            instance.stopListener = new StopServiceListener(this);
            // This is the same config interval that NetworkChangeListener uses when connectivity
            // changes.
            final long reportToSleepTimes = GlobalConfig.getReportToSleepTimes(this.service);
            UploadTimer.getInstance(this.service.getApplicationContext()).start(reportToSleepTimes);
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("NetworkService", "",t);
        }
    }
}
