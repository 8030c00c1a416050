package app.stat.adv;

import com.qihoo.sdk.report.ReportTask;

public final class AppActiveBackupTask extends ReportTask {

    public AppActiveBackupTask() {
        super(false);
    }

    /**
     * Has the same body as AppActiveTask. There is no try block, so any exception from resume()
     * leaves a().
     */
    @Override
    public final void execute() {
        com.qihoo.sdk.report.a.f.b.resume();
    }
}
