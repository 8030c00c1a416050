/*
 * Sends one app-start message (type 1 carrying the shared header) while holding the "app_start"
 * inter-process lock, so two processes do not send it at the same time. It first makes sure
 * preferences, global config, the DataStore and the network senders are ready, then tries an
 * immediate send. If the send fails, the header is kept locally, but only when TimeCache says the
 * SurvivalSaveDate is not today. If it succeeds, SurvivalManager's state is reset. Errors are
 * logged, and can also be reported through QHStatAgent.
 */
package app.report.service;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.InterProcessLock;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.network.SurvivalManager;
import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONObject;

public final class AppStartTask extends ReportTask {

    public final Context context;

    public AppStartTask(Context context) {
        super(true);
        this.context = context;
    }

    @Override
    public final void execute() {
        InterProcessLock lock = null;
        try {
            SPUtils.upgradeSharedPreferences(this.context);
            GlobalConfig.initConfig(context);
            // The DataStore and network setup are guarded, so a run after earlier set-up skips
            // them and does not initialize twice.
            if (!DataStore.isInitialized()) {
                DataStore.init(context);
            }
            if (!NetworkSender.hasNetwork()) {
                NetworkSender.initNetworks(context);
            }
            // This lock is separate from the "report" lock that UploadTask uses, so an app-start
            // send and an upload pass do not wait on each other.
            lock = InterProcessLock.open(context, "app_start");
            if (!lock.tryLock()) {
                CommonUtil.logDebug("AppStartManager", "locked");
                // Returning here still runs the finally block on the lock.
                return;
            }
            final String appKey = CommonUtil.loadAppKey(context);
            JSONObject header = HeaderBuilder.getOrCreateHeader(context, appKey);
            JSONObject message = new JSONObject();
            message.put("header", header);
            message.put("type", 1);
            CommonUtil.logDebug("AppStartManager", message.toString());
            boolean send = NetworkSender.sendNow(context, message);
            if (!send) {
                CommonUtil.logDebug("AppStartManager", "发送失败，加入本地缓存");
                boolean isSameDay = TimeCache.isSameDay(context, TimeCache.TimeKey.SurvivalSaveDate.name());
                // This gate allows at most one locally stored start header per calendar day,
                // however many sends fail that day.
                if (!isSameDay) {
                    DataStore.saveHeader(context, header, 1L, QHStatAgent.DataUploadLevel.L5);
                    TimeCache.setCurrentDate(context, TimeCache.TimeKey.SurvivalSaveDate.name());
                }
            } else {
                SurvivalManager.resetState(context);
            }
        } catch (Throwable t) {
            // Error reporting through QHStatAgent happens only when isFlagSet finds flag 2 in
            // GlobalConfig.feedback; the local error log is always written.
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("AppStartManager", "",t);
        } finally {
            // lock stays null when set-up throws before open, so there is nothing to release.
            if (lock != null) {
                try {
                    lock.unlock();
                    lock.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
