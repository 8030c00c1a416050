/*
 * Queued task that stores an int under a key as an extension header tag, then applies it to the
 * header.
 */
package app.report.runtime;

import android.content.Context;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.ReportStorage;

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
        // If this store throws, the header update is skipped and ReportTask.run logs the error.
        ReportStorage.putHeaderExtTag(context, key, value);
        HeaderBuilder.setTag(context, key, value);
    }
}
