/*
 * Serializes one TaskRecord's enqueue, tick and start times, its info, and its caller and tick
 * stack traces into JSON. It then adds app identity fields and POSTs the result, compressed and
 * encoded, to the report URL. A failed upload is logged inside doProcess, rethrown, and logged
 * again by run, so no throwable escapes run.
 */
package b.c.d.b.watcher;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 *
 * Builds a JSON report from one monitored task record and posts it to the report server.
 */
public final class WatcherUploader implements Runnable {

    public final com.qihoo.sdk.report.c.TaskRecord record;

    public WatcherUploader(com.qihoo.sdk.report.executor.ExecutorFactory.SlowTaskHandler watcherHandler,
            com.qihoo.sdk.report.c.TaskRecord statisticRecord) {
        this.record = statisticRecord;
    }

    @Override
    public final void run() {
        try {
            doProcess();
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("WatcherHandlerImpl", "process", e);
        }
    }

    private void doProcess() throws Exception {
        JSONObject jsonobj = new JSONObject();
        jsonobj.put("enqueueTime", record.enqueueTime);
        jsonobj.put("tickTime", record.tickTime);
        jsonobj.put("startTime", record.startTime);
        jsonobj.put("info", record.info().toString());
        // A null or empty stack leaves its key out of the JSON. Each frame is followed by a
        // newline, so two frames give "a\nb\n".
        if (record.callerStack != null && record.callerStack.length > 0) {
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement e : record.callerStack) {
                buffer.append(e.toString());
                buffer.append("\n");
            }
            jsonobj.put("callerStack", buffer.toString());
        }
        if (record.tickStack != null && record.tickStack.length > 0) {
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement e : record.tickStack) {
                buffer.append(e.toString());
                buffer.append("\n");
            }
            jsonobj.put("tickStack", buffer.toString());
        }

        // ExecutorFactory.appContext must be set, or this throws, and run catches and logs the
        // failure.
        jsonobj.put("packageName", com.qihoo.sdk.report.executor.ExecutorFactory.appContext.getPackageName());
        jsonobj.put("channel", QHStatAgent.channel);
        jsonobj.put("appkey", CommonUtil.appKey);
        jsonobj.put("androidId", CommonUtil.getAndroidId());
        jsonobj.put("ldid", CommonUtil.getLdId());
        jsonobj.put("isDebug", QHConfig.isDebugMode(com.qihoo.sdk.report.executor.ExecutorFactory.appContext));
        jsonobj.put("maxTime", com.qihoo.sdk.report.executor.ExecutorFactory.maxTime);
        String jsonData = jsonobj.toString();
        CommonUtil.logDebug("WatcherHandlerImpl", "jsonData: " + jsonData);
        // The form body carries a fixed p value and the compressed, encoded JSON in content.
        String postParameter = "p=msdk&content=" + CommonUtil.compressAndEncodeToString(jsonData);
        HttpURLConnection conn = null;
        try {
            conn = CommonUtil.openConnection(GlobalConfig.reportUrl,
                    "POST", postParameter, "UTF-8");
            // Any status other than 200 counts as a failure, including other 2xx codes.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("upload failed");
            }
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("WatcherHandlerImpl", "readFromPath", e);
            // The throwable is wrapped and rethrown so that run records the failure as well.
            throw new Exception(e);
        } finally {
            // The finally block closes the response stream and then disconnects, whether the
            // request succeeded or failed.
            if (conn != null) {
                CommonUtil.closeQuietly(conn.getInputStream());
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
