package app.stat.adv;

import com.qihoo.sdk.report.b_2;

public final class AppActiveTask extends b_2 {
    public AppActiveTask() {
        super(false);
    }

    /**
     * Has the same body as AppActiveBackupTask. Exceptions from resume() are not caught here.
     */
    @Override
    public final void a() {
        com.qihoo.sdk.report.a.f.b.resume();
    }
}
