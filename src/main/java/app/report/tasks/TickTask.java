/*
 * Runs on each timer tick. It recomputes the L5 upload limit for the current network, changes the
 * timer's interval when it differs, and then triggers an upload.
 */
package app.report.tasks;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.timer.UploadTimer;

/*
 * tick上报任务
 */
public final class TickTask implements Runnable {

    public final UploadTimer timer;

    public TickTask(UploadTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void run() {
        // 按当前网络调整上报间隔
        try {
            long expected = CommonUtil.getDataUploadLimit(timer.appContext, QHStatAgent.DataUploadLevel.L5);
            CommonUtil.logDebug("Timer", new StringBuilder().append("当前网络上报间隔为:").append(timer.interval).append(",应为:").append(expected).toString());
            // For example, an interval of 300000 with an expected value of 60000 calls
            // setInterval(60000); equal values leave the timer as it is.
            if (expected != timer.interval) {
                timer.setInterval(expected);
            }
        } catch (Exception e) {
            // If the interval check fails, the error is logged and the upload below is still
            // triggered.
            CommonUtil.logErrorWithThrowable("Timer", "", e);
        }
        CommonUtil.logDebug("Timer", "tick 触发上报");
        // 调用上报方法
        this.timer.triggerUpload();
    }
}
