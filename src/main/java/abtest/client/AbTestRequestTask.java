/*
 * Builds the A/B test request URL and hands it to the manager's requestTests together with the
 * config. The query starts with the URL-encoded appkey. It then adds each non-null device
 * parameter, any cached custom labels as JSON, and each non-null config parameter, each pair
 * followed by '&'. Any exception, such as bad cached JSON, is logged and no request is made.
 */
package abtest.client;

import android.text.TextUtils;

import app.deviceid.IdStore;
import com.qihoo.sdk.report.abtest.ABTestConfig;
import com.qihoo.sdk.report.abtest.ABTestLog;
import com.qihoo.sdk.report.ReportTask;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class AbTestRequestTask extends ReportTask {

    public final boolean checkInterval;
    public final AbTestManager manager;
    public final String baseUrl;
    public final ABTestConfig config;

    public AbTestRequestTask(AbTestManager manager, boolean checkInterval, String baseUrl, ABTestConfig config) {
        super(true);
        this.manager = manager;
        this.checkInterval = checkInterval;
        this.baseUrl = baseUrl;
        this.config = config;
    }

    @Override
    public final void execute() {
        try {
            // With checkInterval set, the request is skipped unless an update is due; without it,
            // it always runs.
            if (checkInterval && !manager.isUpdateDue()) {
                return;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(this.baseUrl);
            builder.append("?appkey=");
            builder.append(URLEncoder.encode(manager.prefsName, "UTF-8"));
            builder.append("&");
            manager.loadScreenMetrics();
            Map baseParams = ReportParams.deviceParams(AbTestManager.appContext, manager.prefsName);
            // A key whose value is null is left out entirely instead of being sent empty.
            for (String key : (Set<String>) baseParams.keySet()) {
                if (baseParams.get(key) != null) {
                    builder.append(key);
                    builder.append("=");
                    builder.append(URLEncoder.encode(baseParams.get(key).toString(), "UTF-8"));
                    builder.append("&");
                }
            }
            JSONObject customLabels = null;
            String cachedLabels = IdStore.getSharedString(AbTestManager.appContext, manager.prefsName, "cachedCustomLabels", null);
            // A missing or empty cache leaves customLabels null, so the parameter is omitted; text
            // that is not valid JSON throws and ends the task in the catch.
            if (!TextUtils.isEmpty(cachedLabels)) {
                customLabels = new JSONObject(cachedLabels);
            }
            if (customLabels != null) {
                builder.append("customLabels=");
                builder.append(URLEncoder.encode(customLabels.toString(), "UTF-8"));
                builder.append("&");
            }
            Map configParams = ReportParams.abTestParams(AbTestManager.appContext, this.config, manager.prefsName);
            for (String key : (Set<String>) configParams.keySet()) {
                if (configParams.get(key) != null) {
                    builder.append(key);
                    builder.append("=");
                    builder.append(URLEncoder.encode(configParams.get(key).toString(), "UTF-8"));
                    builder.append("&");
                }
            }
            // Strip the trailing '&'
            String query = builder.toString();
            // The appkey pair always ends with '&', so the last character is always that
            // separator; "base?appkey=k&os=1&" becomes "base?appkey=k&os=1".
            String url = query.substring(0, query.length() - 1);
            manager.requestTests(url, this.config);
        } catch (Throwable ex) {
            ABTestLog.error("updateTestNow", ex);
        }
    }

}
