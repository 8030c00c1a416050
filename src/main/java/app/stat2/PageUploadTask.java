/*
 * Stores one page-visit record in the local DataStore and then wakes the upload service. execute()
 * initialises the agent if needed. It returns without storing when control flag 11 is off or
 * sampling is set for "activity". Otherwise it builds the activity JSON, reads the upload level
 * under "DataUploadLevelPage" (default "L5") and appends the record under the app key and current
 * session id. Exceptions are logged, and also sent through onError when bit 2 of
 * GlobalConfig.feedback is set.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.ReportJsonFactory;
import com.qihoo.sdk.report.common.ReportStorage;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONObject;

/**
 * Describes exactly one page visit, since every field is final; execute() turns it into one record of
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
            // The agent is initialised here only while QHStatAgent.initialized is false, so later calls do
            // not repeat it.
            if (!QHStatAgent.initialized) {
                QHStatAgent.init(context);
            }
            // Either check alone is enough to skip the record: the flag being off, or sampling
            // being set for "activity".
            if (!GlobalConfig.getControlFlag(context).isEnabled(11) || !GlobalConfig.isSamplingUnset(context, "activity")) {
                CommonUtil.logWarn("QHStatAgent", "Qdas SDK 没有开通'页面访问路径'权限或者设置了'采样'，如有问题请联系数据中心", null);
                CommonUtil.logDebug("QHStatAgent", "ActivityFlag:" + GlobalConfig.getControlFlag(context).isEnabled(11) + ",shouldReport:" + GlobalConfig.isSamplingUnset(context, "activity"));
                return;
            }
            String dtype = QHStatAgent.DataType.Page.name();
            // Page.name() is "Page", so the level is read from key "DataUploadLevelPage".
            String reportLevel = ReportStorage.getString(context, "DataUploadLevel" + dtype, "L5");
            JSONObject mainJsonObject = ReportJsonFactory.buildActivityJson(this.levelName, this.startTime, this.endTime, this.duration, this.pageName, this.pageUrl, this.abTestTag);
            CommonUtil.logDebug("QHStatAgent", mainJsonObject.toString());
            String sessionId = SessionManager.getSessionId(context);
            // A stored string that is not a constant name makes valueOf throw; the catch logs it
            // and nothing is stored.
            QHStatAgent.DataUploadLevel uploadLevel = QHStatAgent.DataUploadLevel.valueOf(reportLevel);
            // DataStore.init(context) runs only while DataStore.instance is null, because the next
            // call dereferences DataStore.instance.
            if (DataStore.instance == null) {
                DataStore.init(context);
            }
            DataStore.instance.appendRecord(context, CommonUtil.loadAppKey(context), "activity", sessionId, mainJsonObject, uploadLevel);
            // As HostContentProvider does after a session record: wake the upload service.
            CommonUtil.reportAppStart(context, false);
            // In debug mode with a network, a second reportAppStart(true) follows the ordinary
            // one.
            if (QHConfig.isDebugMode(context) && CommonUtil.isNetworkAvailable(context)) {
                CommonUtil.logDebug("activityInfo", mainJsonObject.toString());
                CommonUtil.reportAppStart(context, true);
            }
        } catch (Exception ex) {
            // Bit 2 of the feedback flags controls whether the stack trace is also reported as an
            // "dcsdk" error event.
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(ex), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("QHStatAgent", "", ex);
        }

    }
}
