/*
 * Fetches A/B test control settings from the SDK host with one GET request and stores the results
 * in the manager's shared store named by prefsName. The query carries the app version, the control
 * version stored by the last fetch, the package name, the SDK level and a day count. A 200
 * response stamps lastControlUpdate before the body is read. A body that is empty, "e", "{}" or
 * JSON without "d" leaves the stored settings as they are; otherwise "d.cv" becomes the version
 * sent next time and "d.c.g" supplies the intervals and retry count. Errors are logged, and an
 * opened connection is closed in finally.
 */
package abtest.client;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.deviceid.IdStore;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.abtest.ABTestLog;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

/**
 * AbTestManager中的子任务，用于更新配置
 */

public final class AbTestControlFetchTask extends ReportTask {

    public final AbTestManager manager;
    public final Context context;

    public AbTestControlFetchTask(AbTestManager manager, Context context) {
        super(true);
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void execute() {
        HttpURLConnection httpUrlConnection = null;
        try {
            String appVersion = CommonUtil.getVersionName(context);
            // Is 1 when QHConfig.httpProvider is a DefaultHttpProvider and 0 otherwise; it is sent as dnp.
            int defaultProvider = QHConfig.httpProvider instanceof com.qihoo.sdk.report.common.DefaultHttpProvider ? 1 : 0;
            Locale locale =  Locale.getDefault();
            // d is whole days since the epoch from integer division, so 172,800,000 ms gives 2. cv
            // is the stored ab_control_version, "0" before any fetch has saved one. be is "_beta"
            // or an empty string.
            String url = String.format(locale, com.qihoo.sdk.report.common.GlobalConfig.sdkHost + "/su/index.php?k=%s&av=%s&slv=%s&sv=%s&be=%s&cv=%s&p=%s&os=%d&d=%d&dnp=%d", this.manager.prefsName, appVersion, "0.0", "0.0", QHConfig.abTestBeta ? "_beta" : "", IdStore.getSharedString(AbTestManager.appContext, this.manager.prefsName, "ab_control_version", "0"), this.context.getPackageName(), Build.VERSION.SDK_INT, System.currentTimeMillis() / 86400000L, defaultProvider);
            ABTestLog.debug("url: " + url);
            httpUrlConnection = CommonUtil.openConnection(url, "GET", null, "UTF-8");
            int responseCode = httpUrlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                ABTestLog.debug("responseCode: " + responseCode);
                return;
            }
            // Written as soon as the code is 200, so a body that is later rejected still counts as
            // an update.
            IdStore.putSharedValue(AbTestManager.appContext, this.manager.prefsName, "lastControlUpdate", Long.valueOf(System.currentTimeMillis()));
            long controlInterval;
            InputStream inputStream = httpUrlConnection.getInputStream();
            if (inputStream == null) {
                return;
            }
            String streamString = CommonUtil.readStreamToString(inputStream, "UTF-8");
            if (TextUtils.isEmpty(streamString)) {
                return;
            }
            // The comparison ignores case, so "E" also ends the task without storing anything.
            if (streamString.equalsIgnoreCase("e")) {
                return;
            }
            if (streamString.equalsIgnoreCase("{}")) {
                return;
            }
            JSONObject jsonObject = new JSONObject(streamString);
            if (!jsonObject.has("d")) {
                return;
            }
            JSONObject d_object = jsonObject.optJSONObject("d");
            // cv is written only when the key is present, so a response without it keeps the
            // previous version for the next request.
            if (d_object != null && d_object.has("cv"))
                IdStore.putSharedValue(AbTestManager.appContext, this.manager.prefsName, "ab_control_version", d_object.optString("cv", "0"));
            if (d_object != null && d_object.has("c")) {
                JSONObject c_object = d_object.optJSONObject("c");
                if (c_object != null && c_object.has("g")) {
                    JSONObject g_object = c_object.optJSONObject("g");
                    // Defaults of 120, 3 and 24 apply when a key is missing or not numeric; each
                    // int is widened to long before it is stored.
                    long timerInterval = g_object.optInt("ab_tui", 120);
                    long retryTimes = g_object.optInt("ab_tmr", 3);
                    controlInterval = g_object.optInt("t", 24);
                    IdStore.putSharedValue(AbTestManager.appContext, this.manager.prefsName, "controlInterval", Long.valueOf(controlInterval));
                    IdStore.putSharedValue(AbTestManager.appContext, this.manager.prefsName, "timerInterval", Long.valueOf(timerInterval));
                    IdStore.putSharedValue(AbTestManager.appContext, this.manager.prefsName, "retryTimes", Long.valueOf(retryTimes));
                }
            }
        } catch (Throwable ex) {
            ABTestLog.error("updateControl", ex);
        } finally {
            if (httpUrlConnection != null) {
                try {
                    // getInputStream can throw here, and that is swallowed so that disconnect()
                    // below still runs.
                    httpUrlConnection.getInputStream().close();
                } catch (Throwable ignored) {

                }
                httpUrlConnection.disconnect();
            }
        }

    }



}
