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

    public final com.qihoo.sdk.report.c.e record;

    public WatcherUploader(com.qihoo.sdk.report.executor.ExecutorFactory.a_2 watcherHandler,
            com.qihoo.sdk.report.c.e statisticRecord) {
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

    /**
     * Builds the JSON report and posts it. A failure surfaces as an exception that run logs.
     */
    private void doProcess() throws Exception {
        JSONObject jsonobj = new JSONObject();
        com.qihoo.sdk.report.c.e s = record;
        jsonobj.put("enqueueTime", s.b);
        jsonobj.put("tickTime", s.d);
        jsonobj.put("startTime", s.c);
        jsonobj.put("info", s.d().toString());
        // A null or empty stack array leaves its key out, so a report may carry neither
        // callerStack nor tickStack. Frames are joined one per line.
        if (s.a != null && s.a.length > 0) {
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement e : s.a) {
                buffer.append(e.toString());
                buffer.append("\n");
            }
            jsonobj.put("callerStack", buffer.toString());
        }
        if (s.e != null && s.e.length > 0) {
            StringBuilder buffer = new StringBuilder();
            for (StackTraceElement e : s.e) {
                buffer.append(e.toString());
                buffer.append("\n");
            }
            jsonobj.put("tickStack", buffer.toString());
        }

        jsonobj.put("packageName", com.qihoo.sdk.report.executor.ExecutorFactory.e_3.getPackageName());
        jsonobj.put("channel", QHStatAgent.channel);
        jsonobj.put("appkey", CommonUtil.appKey);
        jsonobj.put("androidId", CommonUtil.getAndroidId());
        jsonobj.put("ldid", CommonUtil.getLdId());
        jsonobj.put("isDebug", QHConfig.isDebugMode(com.qihoo.sdk.report.executor.ExecutorFactory.e_3));
        jsonobj.put("maxTime", com.qihoo.sdk.report.executor.ExecutorFactory.a);
        String jsonData = jsonobj.toString();
        // The full JSON, identifiers included, is logged before posting.
        CommonUtil.logDebug("WatcherHandlerImpl", "jsonData: " + jsonData);
        String postParameter = "p=msdk&content=" + CommonUtil.compressAndEncodeToString(jsonData);
        HttpURLConnection conn = null;
        try {
            conn = CommonUtil.openConnection(GlobalConfig.reportUrl,
                    "POST", postParameter, "UTF-8");
            // Any status other than 200, even another 2xx, counts as a failure. It is caught just
            // below, logged, and rethrown wrapped, and run logs it once more.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("upload failed");
            }
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("WatcherHandlerImpl", "readFromPath", e);
            throw new Exception(e);
        } finally {
            // The response stream is handed off before disconnect, and both steps run whether the
            // post succeeded or not.
            if (conn != null) {
                CommonUtil.closeQuietly(conn.getInputStream());
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
