package app.stat.adv;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.InterProcessLock;
import com.qihoo.sdk.report.upload.AppActiveManager;

public final class AppActiveRetainTask extends ReportTask {

    public AppActiveRetainTask() {
        super(false);
    }

    @Override
    public final void execute() throws Exception {
        InterProcessLock lock = null;
        try {
            // When lock.tryLock() returns false, the task returns without running any step below.
            lock = InterProcessLock.open(AppActiveManager.context, "appActive");
            if (!lock.tryLock()) {
                CommonUtil.logDebug("AppActiveManager", "app active is uploading  ");
                return;
            }
            AppActiveManager.recordFirstCallTime();
            // When canUploadActive() is true, only waitForDeviceId() runs and the later steps are skipped.
            if (AppActiveManager.canUploadActive()) {
                AppActiveManager.waitForDeviceId();
                return;
            }
            // A failure here is caught on its own, so the step after it still runs.
            try {
                long diffDay = AppActiveManager.getRetainPeriod();
                CommonUtil.logDebug("AppActiveManager", "checkRetain diffDay is " + diffDay);
                // A diffDay of zero or below skips the call.
                if (diffDay > 0L) {
                    AppActiveManager.uploadRetain(diffDay);
                }
            } catch (Throwable ex) {
                CommonUtil.logErrorWithThrowable("AppActiveManager", "uploadReatin", ex);
            }
            if (AppActiveManager.canUploadWithImei()) {
                if (AppActiveManager.isImeiReady()) {
                    AppActiveManager.uploadActiveLog(0, GlobalConfig.appCheckUrlAlt);
                } else {
                    CommonUtil.logDebug("AppActiveManager", "app active is not have ReadPhonePermissions");
                }
            }
        } finally {
            // unlock() and close() run on every exit once the lock object exists, including the early
            // returns.
            if (null != lock) {
                lock.unlock();
                lock.close();
            }
        }
    }
}
