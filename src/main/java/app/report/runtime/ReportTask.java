package app.report.runtime;

import android.content.Context;

import com.qihoo.sdk.report.common.f;
import com.qihoo.sdk.report.common.l;

/**
 * <p>保存并设置tag字段</p>
 */
public final class ReportTask extends com.qihoo.sdk.report.ReportTask {
    public final Context context;
    public final String tag;

    public ReportTask(Context context, String tag) {
        super(true);
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void execute() {
        f.a(context, "tag", tag);
        l.a(context, com.qihoo.sdk.report.common.e.f(context), "tag", tag);
    }
}
