package app.stat.adv;

import com.qihoo.sdk.report.b_2;

public final class AppActiveBackupTask extends b_2 {

    public AppActiveBackupTask() {
        super(false);
    }

    /**
     * Has the same body as AppActiveTask. There is no try block, so any exception from resume()
     * leaves a().
     */
    @Override
    public final void a() {
        com.qihoo.sdk.report.a.f.b.resume();
    }
}
