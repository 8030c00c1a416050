package app.report.runtime;

import android.content.Context;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.f;
import com.qihoo.sdk.report.common.l;

/**
 * @desc 保存并设置key与int值
 */
public final class IntReportTask extends ReportTask {
    public final Context context;
    public final String key;
    public final int value;

    public IntReportTask(Context context, String key, int value) {
        super(true);
        this.context = context;
        this.key = key;
        this.value = value;
    }

    @Override
    public void execute() {
        f.a(context, key, value);
        l.a(context, key, value);
    }
}
