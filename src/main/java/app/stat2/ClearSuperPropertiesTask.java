/*
 * Deletes the super-property file while holding the cross-process "superProperties" lock, the same
 * lock RemoveSuperPropertyTask takes around its read and rewrite. Any error is logged and the task
 * simply ends.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.FileUtil;
import com.qihoo.sdk.report.common.InterProcessLock;

import java.io.File;

/**
 * 清空所有公共事件参数 Task：直接删除公共参数文件。
 */
public final class ClearSuperPropertiesTask extends ReportTask {

    public final Context context;

    public ClearSuperPropertiesTask(Context context) {
        super(false);
        this.context = context;
    }

    @Override
    public void execute() {
        InterProcessLock fileLock = null;
        try {
            File superPropertyFile = new File(FileUtil.getFilesPath(context) + "QH_SDK_superProperties");
            // The lock is taken only when the file exists. If the file is absent, nothing is
            // opened and the finally block has nothing to release.
            if(superPropertyFile.exists()) {
                fileLock = InterProcessLock.open(context, "superProperties");
                fileLock.lock();
                FileUtil.deleteFile(superPropertyFile);
            }
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("QHStatAgent",
                    "removeAllSuperProperties", e);
        } finally {
            // fileLock is non-null only after open succeeded, so unlock and close run whenever the
            // lock was opened. Their own failures are logged and not rethrown.
            if (fileLock != null) {
                try {
                    fileLock.unlock();
                    fileLock.close();
                } catch (Throwable e) {
                    CommonUtil.logErrorWithThrowable("QHStatAgent",
                            "fileLock unlock or close error", e);
                }
            }
        }
    }
}
