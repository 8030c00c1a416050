package com.qihoo.sdk.report.config;

import android.content.Context;

import com.qihoo.sdk.report.HttpBufferedResponse;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.MultiProcessSpBridge;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Loads the server's control config from GlobalConfig.updateUrl (GET) and applies it through the
 * GlobalConfig setters. The reply is a JSON object whose keys are the names the settings are kept
 * under: "ControlVersion", "Feedback", "LimitItems", "MaxExceptionCount",
 * "MaxNativeExceptionCount", "ReportTimerMaxTime", "MaxNativeCrashFileSize", "MaxBackupSize",
 * "MinStorageSize", "PackageMaxSize", "ReportProtocol", "ContinueSessionMillis",
 * "reportToSleepTimes", "timeInterval_Config" (hours between loads), "timeInterval_BG";
 * "intervals" {"G2L5": seconds, ...}, "Sampling" {key: percent} and "eventList"
 * {eventId: {"l": 5|9, "t": ...}}, the per-event plan QHStatAgent.resolveUploadLevel reads.
 * Keys that are absent leave their setting as it is.
 */
public final class ConfigManager {

    /** Loads once at SDK start. */
    public static void init(Context context) {
        fetch(context);
    }

    /** Loads when timeInterval_Config hours have passed since the last load. */
    public static void loadConfig(Context context) {
        if (TimeCache.isIntervalElapsed(context, TimeCache.TimeKey.ControlUpdateTime.name(), GlobalConfig.timeIntervalConfig * 3600L)) {
            fetch(context);
        }
    }

    private static synchronized void fetch(Context context) {
        try {
            HttpBufferedResponse response = QHConfig.httpProvider.doGet(GlobalConfig.updateUrl, null);
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CommonUtil.logError("ConfigManager", "load: " + response.getResponseCode());
                return;
            }
            apply(context, new JSONObject(CommonUtil.bytesToString(response.getOutput())));
            TimeCache.setCurrentTime(context, TimeCache.TimeKey.ControlUpdateTime.name());
        } catch (Throwable t) {
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(t), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("ConfigManager", "load", t);
        }
    }

    public static void apply(Context context, JSONObject config) throws Exception {
        if (config.has("ControlVersion")) {
            GlobalConfig.setControlVersion(context, config.getString("ControlVersion"));
        }
        if (config.has("Feedback")) {
            GlobalConfig.setFeedback(context, config.getLong("Feedback"));
        }
        if (config.has("LimitItems")) {
            GlobalConfig.setLimitItems(context, config.getLong("LimitItems"));
            // The cached header and the reports already stored drop the fields the new flags
            // turn off.
            HeaderBuilder.refreshHeader(context);
            if (DataStore.instance != null) {
                DataStore.instance.filterHeaderFields(context, CommonUtil.loadAppKey(context), GlobalConfig.controlFlag);
            }
        }
        if (config.has("MaxExceptionCount")) {
            GlobalConfig.setMaxExceptionCount(context, config.getLong("MaxExceptionCount"));
        }
        if (config.has("MaxNativeExceptionCount")) {
            GlobalConfig.setMaxNativeExceptionCount(context, config.getLong("MaxNativeExceptionCount"));
        }
        if (config.has("ReportTimerMaxTime")) {
            GlobalConfig.setReportTimerMaxTime(context, config.getLong("ReportTimerMaxTime"));
        }
        if (config.has("MaxNativeCrashFileSize")) {
            GlobalConfig.setMaxNativeCrashFileSize(context, config.getLong("MaxNativeCrashFileSize"));
        }
        if (config.has("MaxBackupSize")) {
            GlobalConfig.setMaxBackupSize(context, config.getLong("MaxBackupSize"));
        }
        if (config.has("MinStorageSize")) {
            GlobalConfig.setMinStorageSize(context, config.getLong("MinStorageSize"));
        }
        if (config.has("PackageMaxSize")) {
            GlobalConfig.setPackageMaxSize(context, config.getLong("PackageMaxSize"));
        }
        if (config.has("ReportProtocol")) {
            GlobalConfig.setReportProtocol(context, config.getLong("ReportProtocol"));
        }
        if (config.has("ContinueSessionMillis")) {
            GlobalConfig.setContinueSessionMillis(context, config.getLong("ContinueSessionMillis"));
        }
        if (config.has("reportToSleepTimes")) {
            GlobalConfig.setReportToSleepTimes(context, config.getLong("reportToSleepTimes"));
        }
        if (config.has("timeInterval_Config")) {
            GlobalConfig.setTimeIntervalConfig(context, config.getLong("timeInterval_Config"));
        }
        if (config.has("timeInterval_BG")) {
            GlobalConfig.setTimeIntervalBg(context, config.getLong("timeInterval_BG"));
        }
        JSONObject intervals = config.optJSONObject("intervals");
        if (intervals != null) {
            for (Iterator<String> it = intervals.keys(); it.hasNext(); ) {
                String key = it.next();
                GlobalConfig.setIntervalsMap(context, key, intervals.getLong(key));
            }
        }
        JSONObject sampling = config.optJSONObject("Sampling");
        if (sampling != null) {
            for (Iterator<String> it = sampling.keys(); it.hasNext(); ) {
                String key = it.next();
                GlobalConfig.setSamplingRatio(context, key, sampling.getLong(key));
            }
        }
        JSONObject eventList = config.optJSONObject("eventList");
        if (eventList != null) {
            HashMap<String, Object> plans = new HashMap<String, Object>();
            for (Iterator<String> it = eventList.keys(); it.hasNext(); ) {
                String eventId = it.next();
                plans.put(eventId, eventList.get(eventId).toString());
            }
            // The list replaces the previous one, so events the server dropped lose their plan.
            MultiProcessSpBridge.clearRemote(context, "SP_EVENTLIST_FILE_NAME");
            MultiProcessSpBridge.putAllRemote(context, "SP_EVENTLIST_FILE_NAME", plans);
        }
    }
}
