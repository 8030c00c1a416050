package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.ReportStorage;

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
        ReportStorage.putString(context, "uid", uid);
        HeaderBuilder.setHeaderField(context, CommonUtil.loadAppKey(context), "u", uid);
    }
}
