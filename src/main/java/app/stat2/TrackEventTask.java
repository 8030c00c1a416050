/*
 * Posts an error tag and message through QHStatAgent.postErrorInfo.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;

/**
 * 错误上报 Task
 *
 * 在后台线程执行，异常只记录日志。
 */
public final class TrackEventTask extends ReportTask {
    public final Context context;
    public final String tag;
    public final String msg;

    public TrackEventTask(Context context, String tag, String msg) {
        super(true);
        this.context = context;
        this.tag = tag;
        this.msg = msg;
    }

    @Override
    public void execute() {
        try {
            QHStatAgent.postErrorInfo(context, tag, msg);
        } catch (Throwable e) {
            // A failure while posting is only logged, not passed to onError, so this task produces
            // no further error report.
            CommonUtil.logErrorWithThrowable("QHStatAgent","", e);
        }
    }
}
