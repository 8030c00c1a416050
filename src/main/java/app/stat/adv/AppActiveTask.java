package app.stat.adv;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.upload.AppActiveManager;

public final class AppActiveTask extends ReportTask {
    public AppActiveTask() {
        super(false);
    }

    /**
     * Has the same body as AppActiveManualTask. Exceptions from resume() are not caught here.
     */
    @Override
    public final void execute() {
        AppActiveManager.service.resume();
    }
}
