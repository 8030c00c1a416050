package app.stat.adv;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.upload.AppActiveManager;

public final class AppActiveManualTask extends ReportTask {

    public AppActiveManualTask() {
        // Passes false to ReportTask, the same flag NativeCrashUploadTask passes.
        super(false);
    }

    /**
     * Has the same body as AppActiveTask. There is no try block, so any exception from resume()
     * leaves execute().
     */
    @Override
    public final void execute() {
        AppActiveManager.service.resume();
    }
}
