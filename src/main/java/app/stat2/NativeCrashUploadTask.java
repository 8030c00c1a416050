/*
 * Uploads native crash logs while holding the cross-process "native_log_upload" lock. The lock is
 * taken with tryLock, so a second caller returns at once instead of waiting. Errors are logged
 * under the "NativeModule" tag.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.NativeModule;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.InterProcessLock;

/**
 * Native 日志上传 Task：获取跨进程锁 native_log_upload 后执行上传，未获取到锁则跳过。
 */
public final class NativeCrashUploadTask extends ReportTask {

    public final Context context;

    public NativeCrashUploadTask(Context context) {
        super(false);
        this.context = context;
    }

    @Override
    public void execute() {
        InterProcessLock lock = null;
        try {
            lock = InterProcessLock.open(context, "native_log_upload");
            if (!lock.tryLock()) {
                CommonUtil.logDebug("NativeModule", "locked");
                return;
            }
            NativeModule.uploadNativeCrash(context);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("NativeModule", "init error.", e);
        } finally {
            // The finally block runs after any successful open, including the early return when
            // tryLock fails. Exceptions from unlock or close are discarded.
            if (lock != null) {
                try {
                    lock.unlock();
                    lock.close();
                } catch (Exception ignored) {}
            }
        }
    }
}
