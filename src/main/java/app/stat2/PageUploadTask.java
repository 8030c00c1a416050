package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.storage.d_2;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.a_2;
import com.qihoo.sdk.report.common.e;
import com.qihoo.sdk.report.common.f;
import com.qihoo.sdk.report.common.k;
import com.qihoo.sdk.report.common.v;

import org.json.JSONObject;

/**
 * Describes exactly one page visit, since every field is final; a() turns it into one record of
 * type "activity".
 */
public final class PageUploadTask extends ReportTask {
    public final Context context;
    public final long startTime;
    public final long endTime;
    public final long duration;
    public final String pageName;
    public final String pageUrl;
    public final String levelName;
    public final AbTestTag abTestTag;

    public PageUploadTask(Context context, String levelName, long startTime, long endTime, long duration, String pageName, String pageUrl, AbTestTag abTestTag) {
        super(true);
        this.context = context;
        this.levelName = levelName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.pageName = pageName;
        this.pageUrl = pageUrl;
        this.abTestTag = abTestTag;
    }

    @Override
    public final void execute() {
        try {
            // The agent is initialised here only while QHStatAgent.i is false, so later calls do
            // not repeat it.
            if (!QHStatAgent.i) {
                QHStatAgent.init(context);
            }
            // If either check fails, the task returns before any record is built.
            if (!k.m(context).a(11) || !k.e(context, "activity")) {
                e.a("QHStatAgent", "Qdas SDK 没有开通'页面访问路径'权限或者设置了'采样'，如有问题请联系数据中心", null);
                e.a("QHStatAgent", "ActivityFlag:" + k.m(context).a(11) + ",shouldReport:" + k.e(context, "activity"));
                return;
            }
            String dtype = QHStatAgent.DataType.Page.name();
            // The key is "DataUploadLevel" plus the enum name, e.g. "DataUploadLevelPage", falling
            // back to "L5". A stored name that is no DataUploadLevel constant makes valueOf below
            // throw, which ends in the catch.
            String reportLevel = f.b(context, "DataUploadLevel" + dtype, "L5");
            JSONObject mainJsonObject = a_2.a(this.levelName, this.startTime, this.endTime, this.duration, this.pageName, this.pageUrl, this.abTestTag);
            e.a("QHStatAgent", mainJsonObject.toString());
            String sessionId = v.a(context);
            QHStatAgent.DataUploadLevel uploadLevel = QHStatAgent.DataUploadLevel.valueOf(reportLevel);
            // d_2.a(context) runs only while d_2.a is null, because the next call dereferences
            // d_2.a.
            if (d_2.a == null) {
                d_2.a(context);
            }
            d_2.a.a(context, e.f(context), "activity", sessionId, mainJsonObject, uploadLevel);
            d_2.d(context);
            if (QHConfig.isDebugMode(context) && e.e(context)) {
                e.a("activityInfo", mainJsonObject.toString());
                e.a(context, true);
            }
        } catch (Exception ex) {
            if (e.a(k.u_2, 2)) {
                QHStatAgent.onError(context, e.a(ex), "dcsdk");
            }
            e.b("QHStatAgent", "", ex);
        }

    }
}
