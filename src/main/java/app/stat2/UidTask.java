package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.e;
import com.qihoo.sdk.report.common.f;

/**
 * Writes the uid under "uid" and then under "u". There is no try block, so a failure in either
 * call leaves execute().
 */
public final class UidTask extends ReportTask {
    public final String uid;
    public final Context context;

    public UidTask(Context context, String uid) {
        super(true);
        this.context = context;
        this.uid = uid;
    }

    @Override
    public final void execute() {
        f.a(context, "uid", uid);
        com.qihoo.sdk.report.common.l.a(context, e.f(context), "u", uid);
    }
}
