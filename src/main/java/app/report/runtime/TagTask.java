/*
 * Queued task that saves a tag string in report storage under "tag" and writes it into the header
 * for the app's key. Storage is written first; if that throws, ReportTask.run logs the error and
 * the header is left unchanged.
 */
package app.report.runtime;

import android.content.Context;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.ReportStorage;

/**
 * <p>保存并设置tag字段</p>
 */
public final class TagTask extends com.qihoo.sdk.report.ReportTask {
    public final Context context;
    public final String tag;

    public TagTask(Context context, String tag) {
        super(true);
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void execute() {
        ReportStorage.putString(context, "tag", tag);
        HeaderBuilder.setHeaderField(context, CommonUtil.loadAppKey(context), "tag", tag);
    }
}
