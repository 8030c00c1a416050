/*
 * Uploads one ad event named eventName through AdvEventManager, making up to three attempts. A
 * success returns at once. After the first failure the task waits 1 s, and after the second 3 s.
 * After the third it ends with only the logged errors.
 */
package app.stat.adv;

import android.content.Context;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.upload.AdvEventManager;

public final class AdvEventTask extends ReportTask {
    public final Context context;
    public final String eventName;

    public AdvEventTask(Context context, String eventName) {
        super(false);
        this.context = context;
        this.eventName = eventName;
    }

    @Override
    public final void execute() {
        // Returns early in manual mode, in safe mode, when QHConfig.advEventUploadEnabled is false,
        // or when the network is unavailable.
        if (QHConfig.isManualMode(this.context)) {
            return;
        }
        if (QHConfig.isSafeModel(context)) {
            return;
        }
        if (!QHConfig.advEventUploadEnabled) {
            CommonUtil.logDebug("AdvEventManager", "");
            return;
        }
        if (!CommonUtil.isNetworkAvailable(this.context)) {
            CommonUtil.logDebug("AdvEventManager", "network is not availale");
            return;
        }
        // Waits run only for i of 0 and 1, so the last failure falls straight out of the loop with
        // no sleep.
        for (int i = 0; i < 3; i++) {
            try {
                AdvEventManager.upload(this.context, eventName);
                CommonUtil.logDebug("AdvEventManager", "upload adver event " + this.eventName + " succcess");
                return;
            } catch (Throwable ex) {
                CommonUtil.logErrorWithThrowable("AdvEventManager", "onEvent", ex);
                try {
                    if (i == 0) {
                        Thread.sleep(1000L);
                        CommonUtil.logDebug("AdvEventManager", "sleep: 1000毫秒");
                    } else if (i == 1) {
                        Thread.sleep(3000L);
                        CommonUtil.logDebug("AdvEventManager", "sleep: 3000毫秒");
                    }
                } catch (Throwable ignored) {
                }
            }
        }

    }
}
