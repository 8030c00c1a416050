/*
 * Removes one key from the super-property JSON file, doing the read, edit and rewrite entirely
 * under the cross-process "superProperties" lock. This keeps it from interleaving with another
 * holder such as ClearSuperPropertiesTask. Errors are logged and the file is left as last written.
 */
package app.stat2;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.FileUtil;
import com.qihoo.sdk.report.common.InterProcessLock;

import org.json.JSONObject;

/**
 * 移除单个公共事件参数 Task：从公共参数文件中删除指定 key。
 */
public final class RemoveSuperPropertyTask extends ReportTask {
    public final Context context;

    public final String key;

    public RemoveSuperPropertyTask(Context context, String key) {
        super(false);
        this.context = context;
        this.key = key;
    }

    @Override
    public void execute() {
        InterProcessLock fileLock = null;
        try {
            fileLock = InterProcessLock.open(context, "superProperties");
            // Locking before the read keeps another lock holder from changing the file between
            // this read and the write below.
            fileLock.lock();

            // 从公共参数文件读取当前 JSON
            String superProperty = FileUtil.readFile(FileUtil.getFilesPath(context) + "QH_SDK_superProperties");
            // Null or empty content writes nothing. A key absent from the JSON still causes the
            // object to be rewritten with the same entries. Malformed JSON throws, is logged, and
            // leaves the file untouched.
            if (!TextUtils.isEmpty(superProperty)) {
                JSONObject synchronizedObject = new JSONObject(superProperty);
                synchronizedObject.remove(key);
                FileUtil.writeFile(FileUtil.getFilesPath(context) + "QH_SDK_superProperties",
                        synchronizedObject.toString());
            }
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("QHStatAgent",
                    "removeSuperProperties", e);
        } finally {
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
