/*
 * Records a custom event into local storage after permission and sampling checks, and lazily holds
 * a single-thread executor and a per-thread Bundle slot. reportEvent works on the calling thread:
 * it checks the control flag and sampling for the event, saves the event JSON through DataStore,
 * and for level L9, or debug mode with network, marks an immediate upload and starts a report.
 * Errors inside those steps are logged, not thrown.
 */
package com.qihoo.sdk.report.upload;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.ReportJsonFactory;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.executor.ExecutorFactory;
import com.qihoo.sdk.report.storage.DataStore;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    /**
     * Volatile for the double-checked lazy creation in getExecutor.
     */
    public static volatile ExecutorService executor;

    /**
     * Per-thread Bundle that reportEvent clears when it finishes.
     */
    public static ThreadLocal<Bundle> bundleHolder = new ThreadLocal<Bundle>();

    public static ExecutorService getExecutor(Context context) {
        if (executor == null) {
            synchronized (TaskExecutor.class) {
                if (executor == null) {
                    ExecutorFactory.init(context);
                    // The single-thread executor keeps its one thread alive between tasks, unlike
                    // the zero-core pools in the other managers.
                    executor = ExecutorFactory.wrap(Executors.newSingleThreadExecutor());
                }
            }
        }
        return executor;
    }

    public static void reportEvent(final Context context, final String eventId, final String eventLabel, final Map<String, Object> keyValMap, final int ts, final QHStatAgent.DataUploadLevel level, final QHStatAgent.SamplingPlan samplingPlan, final String label, final AbTestTag tag) {
        CommonUtil.logDebug("Event", "onEvent:" + eventId + ",DataUploadLevel:" + level.name());
        QHStatAgent.init(context);
        final Context safeContext = GlobalConfig.getSafeContext(context);
        // The stack is captured only when the context is neither an Activity nor a Service, so
        // isCalledFromService can inspect the caller; a Service context sets the write flag to
        // true directly.
        final boolean activitySource = context instanceof Activity;
        final boolean serviceSource = !activitySource && context instanceof Service;
        final StackTraceElement[] st = activitySource || serviceSource ? null : Thread.currentThread().getStackTrace();
        // Taken before any checks so the stored event carries the call time.
        final long cTime = System.currentTimeMillis();

        try {
            CommonUtil.refreshSamplingResult(context, samplingPlan.name());
            // Event ids starting with $ pass even when control flag 16 is off; all others are
            // dropped with a warning.
            if (!GlobalConfig.getControlFlag(safeContext).isEnabled(16)
                    && !eventId.startsWith("$")) {
                CommonUtil.logWarn("Event", "Qdas SDK  没有开通'自定义事件'权限，如需开通，请联系数据中心", null);
                return;
            }
            // Only a true result lets the event through; otherwise it is dropped with a warning.
            boolean result = GlobalConfig.isSamplingUnset(safeContext, samplingPlan.name());
            if (!result) {
                CommonUtil.logWarn("Event", "Qdas SDK  '自定义事件'设置了'采样'，如有问题，请联系数据中心", null);
                return;
            }
            CommonUtil.logDebug("Event","SamplingPlan:"+samplingPlan.name() + ",shouldReport:" + result);
            HeaderBuilder.setWriteFlag(safeContext, serviceSource ? true : CommonUtil.isCalledFromService(st, QHStatAgent.class.getName(), "onEvent"));
            // The event is saved at level L5 whatever level was requested; the requested level
            // only decides below whether an upload starts now.
            DataStore.save(safeContext, ReportJsonFactory.buildEventJson(safeContext, eventId, eventLabel, keyValMap, ts, label, tag, cTime), true, QHStatAgent.DataUploadLevel.L5);
            if (level == QHStatAgent.DataUploadLevel.L9 || (QHConfig.isDebugMode(safeContext) && CommonUtil.isNetworkAvailable(safeContext))) {
                SPUtils.setUploadImmediately(safeContext, "L9");
                CommonUtil.reportAppStart(safeContext, true);
            }
        } catch (Throwable e) {
            // Error reporting is itself guarded so nothing escapes; onError runs only when
            // CommonUtil.isFlagSet accepts GlobalConfig.feedback with 2.
            try {
                if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                    QHStatAgent.onError(safeContext, CommonUtil.getStackTraceString(e), "dcsdk");
                }
                CommonUtil.logErrorWithThrowable("Event", "", e);
            } catch (Throwable ee) {
            }
        } finally {
            // The settings fetched for this event must not stand in for the stored ones in the
            // next task on this thread (a page's sampling, the control flags).
            bundleHolder.remove();
        }
    }
}
