package app.stat.adv;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.e;
import com.qihoo.sdk.report.common.j;

public final class AppActiveRetainTask extends ReportTask {

    public AppActiveRetainTask() {
        super(false);
    }

    @Override
    public final void execute() throws Exception {
        j lock = null;
        try {
            // When lock.a() returns false, the task returns without running any step below.
            lock = j.b(com.qihoo.sdk.report.a.f.a, "appActive");
            if (!lock.a()) {
                e.a("AppActiveManager", "app active is uploading  ");
                return;
            }
            com.qihoo.sdk.report.a.f.d();
            // When f.c() is true, only f.f() runs and the later steps are skipped.
            if (com.qihoo.sdk.report.a.f.c()) {
                com.qihoo.sdk.report.a.f.f();
                return;
            }
            // A failure here is caught on its own, so the step after it still runs.
            try {
                long diffDay = com.qihoo.sdk.report.a.f.g();
                e.a("AppActiveManager", "checkRetain diffDay is " + diffDay);
                // A diffDay of zero or below skips the call.
                if (diffDay > 0L) {
                    com.qihoo.sdk.report.a.f.a(diffDay);
                }
            } catch (Throwable ex) {
                e.b("AppActiveManager", "uploadReatin", ex);
            }
            if (com.qihoo.sdk.report.a.f.h()) {
                if (com.qihoo.sdk.report.a.f.k()) {
                    com.qihoo.sdk.report.a.f.a(0, com.qihoo.sdk.report.common.k.e_3);
                } else {
                    e.a("AppActiveManager", "app active is not have ReadPhonePermissions");
                }
            }
        } finally {
            // c() and close() run on every exit once the lock object exists, including the early
            // returns.
            if (null != lock) {
                lock.c();
                lock.close();
            }
        }
    }
}
