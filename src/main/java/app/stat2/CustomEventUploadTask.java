/*
 * Builds a custom event JSON and either hands it to QHStatAgent.saveEventObject for sending or
 * writes it to the DataStore cache at level L5. DataStore and NetworkSender are initialized lazily
 * first, and nothing is built unless control flag 16 is enabled. Any Throwable is logged and, when
 * feedback flag 2 is set, is also sent through QHStatAgent.onError.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.ReportJsonFactory;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.storage.DataStore;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 自定义事件上报 Task
 *
 * 在后台构建事件 JSON 并上报；不能直接发送或发送失败时写入本地缓存。
 */
public final class CustomEventUploadTask extends ReportTask {
    public final long sendMode;
    public final HashMap properties;
    public final long eventValue;
    public final Context context;

    public CustomEventUploadTask(Context context, HashMap properties, long eventValue, long sendMode) {
        super(true);
        this.context = context;
        this.properties = properties;
        this.eventValue = eventValue;
        this.sendMode = sendMode;
    }

    @Override
    public void execute() {
        try {
            // 确保 DataStore 与 NetworkSender 已初始化
            if (!DataStore.isInitialized()) {
                DataStore.init(context);
            }
            if (!NetworkSender.hasNetwork()) {
                NetworkSender.initNetworks(context);
            }

            if (!GlobalConfig.getControlFlag(context).isEnabled(16)) {
                CommonUtil.logWarn("QHStatAgent", "Qdas SDK  " +
                        "没有开通'自定义事件'权限，如需开通，请联系数据中心", null);
                return;
            }

            // 构建事件 JSON
            JSONObject event = ReportJsonFactory.buildEventJson(context, "__DC_PUSH__",
                    null, properties,
                    1, null, null, eventValue);

            // The send path is taken only when local-cache-only, manual mode and safe mode are all
            // off. Any one of them routes the event straight to the cache.
            if (!QHConfig.localCacheOnly && !QHConfig.isManualMode(context) && !QHConfig.isSafeModel(context)) {
                // sendMode 1 or 3 maps to 1L and any other value maps to 0L; for example, sendMode
                // 2 passes 0L.
                boolean success = QHStatAgent.saveEventObject(context, "event", event, (sendMode == 1L || sendMode == 3L) ? 1L : 0L);
                // A failed send is cached only when performance level 2 is not set; otherwise the
                // event is dropped.
                if (!success && !QHConfig.isPerformanceLevel(2)) {
                    CommonUtil.logDebug("QHStatAgent","发送失败，加入本地缓存");
                    DataStore.save(context, event, false, QHStatAgent.DataUploadLevel.L5);
                }
            } else {
                DataStore.save(context, event, false, QHStatAgent.DataUploadLevel.L5);
            }
        }catch (Throwable t){
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("QHStatAgent", "",t);
        }
    }
}
