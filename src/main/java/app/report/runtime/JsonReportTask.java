/*
 * Merges a JSON object into the superProperties file while holding an inter-process lock, so
 * processes writing the same file do not overwrite each other's keys. It reads the saved JSON,
 * where an empty or missing file gives a fresh object, copies each incoming key, and writes the
 * whole object back. With keepExisting false, new values replace saved ones; with true, only
 * absent keys are added.
 */
package app.report.runtime;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.FileUtil;
import com.qihoo.sdk.report.common.InterProcessLock;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * <p>在文件锁保护下合并并保存superProperties</p>
 */
public final class JsonReportTask extends ReportTask {
    public final Context context;
    public final JSONObject properties;
    public final boolean keepExisting;

    public JsonReportTask(Context context, JSONObject properties, boolean keepExisting) {
        super(false);
        this.context = context;
        this.properties = properties;
        this.keepExisting = keepExisting;
    }

    @Override
    public void execute() {
        InterProcessLock fileLock = null;
        try {
            String fileName = "superProperties";
            // The lock is taken before the read so the whole read-merge-write runs as one step
            // across processes.
            fileLock = InterProcessLock.open(context, fileName);
            fileLock.lock();

            String savedData = FileUtil.readFile(FileUtil.getFilesPath(context) + "QH_SDK_" + fileName);
            JSONObject saveJson;
            if (TextUtils.isEmpty(savedData)) {
                saveJson = new JSONObject();
            } else {
                // A file that is not valid JSON throws here and is logged, and nothing is written.
                saveJson = new JSONObject(savedData);
            }
            Iterator<?> sIterator = properties.keys();
            while (sIterator.hasNext()) {
                String key = (String) sIterator.next();
                // Example: saved {a:1} with incoming {a:2,b:3} gives {a:2,b:3} when keepExisting
                // is false and {a:1,b:3} when it is true.
                if (!keepExisting) {
                    saveJson.put(key, properties.get(key));
                } else if (!saveJson.has(key)) {
                    saveJson.put(key, properties.get(key));
                }
            }
            // Builds the same path that was read above.
            fileName = "QH_SDK_" + "superProperties";
            FileUtil.writeFile(FileUtil.getFilesPath(context) + fileName, saveJson.toString());
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("CommonUtil", "setSuperProperties", e);
        } finally {
            // This runs in finally so an error during the merge never leaves the lock held.
            try {
                if (null != fileLock) {
                    fileLock.unlock();
                    fileLock.close();
                }
            } catch (Throwable e) {
                CommonUtil.logErrorWithThrowable("CommonUtil", "fileLock unlock or close error", e);
            }

        }
    }
}
