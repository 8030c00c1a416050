/*
 * Builds the JSON objects the reporting code sends: native logs, stack traces, file size, events
 * and activity durations. Extra fields go through JsonUtil.putExt. Most builders catch and log any
 * error and return whatever was put before it. buildEventJson instead lets JSONException reach its
 * caller.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHStatAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON封装
 */
public final class ReportJsonFactory {
    public static JSONObject buildNativeLogJson(String nativeStr, String level, String activity, long time, String appVersion, boolean isWholeLog) {
        JSONObject json = new JSONObject();
        try {
            if (isWholeLog) {
                CRC32 crc32 = new CRC32();
                // CRC32 over nativeStr encoded with the platform default charset, added only for
                // whole logs.
                crc32.update(nativeStr.getBytes());
                json.put("crc", crc32.getValue());
            }
            json.put("isWholeLog", isWholeLog);
            json.put("native", nativeStr);
            json.put("time", time);
            json.put("level", level);
            json.put("activity", activity);
            JsonUtil.putExt(json, "vn", appVersion);
        } catch (JSONException e) {
            // The object comes back with only the keys put before the failure.
            CommonUtil.logErrorWithThrowable("JSON", "JSON", e);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("JSON", "", e);
        }

        return json;

    }

    public static JSONObject buildStackTraceJson(String stack, String logcat, String level, String activity, long time, String appVersion) {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(logcat)) {
                // Both texts are URL-encoded as UTF-8, so a space becomes "+". A null stack throws
                // and leaves stacktrace out.
                json.put("logcat", URLEncoder.encode(logcat, "utf-8"));
            }
            json.put("stacktrace", URLEncoder.encode(stack, "utf-8"));
            json.put("time", time);
            json.put("level", level);
            json.put("activity", activity);
            JsonUtil.putExt(json, "vn", appVersion);
        } catch (JSONException e) {
            CommonUtil.logErrorWithThrowable("JSON", "JSON", e);
        } catch (UnsupportedEncodingException e) {
            CommonUtil.logErrorWithThrowable("JSON", "Unsupported", e);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("JSON", "", e);
        }
        return json;
    }

    public static JSONObject buildFileSizeJson(Context context, long fileSize) {
        // The file size goes into the header object that HeaderBuilder returns, and that header is
        // sent with type 2.
        JSONObject header = HeaderBuilder.getOrCreateHeader(context, CommonUtil.loadAppKey(context));

        JSONObject result = new JSONObject();
        try {
            JsonUtil.putExt(header, "fs", Long.valueOf(fileSize));
            result.put("header", header);
            result.put("type", 2);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("JSON", "", e);
        }

        return result;
    }

    public static JSONObject buildEventJson(Context context, String eventId, String label, Map<String, Object> segments, int count, String abTestPlanId, AbTestTag abTestTag, long time) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("time", time);
        jsonObject.put("key", eventId);
        jsonObject.put("label", label);
        jsonObject.put("acc", count);
        if (segments != null && segments.size() > 0) {
            JSONObject segJson = new JSONObject();
            Iterator localIterator = segments.keySet().iterator();
            while (localIterator.hasNext()) {
                String key = (String) localIterator.next();
                // Segment values are put as they are; the event count goes under "acc".
                segJson.put(key, segments.get(key));
            }
            jsonObject.put("seg", segJson);
        }
        // The super properties that setSuperProperties keeps go with every event; its own segments win.
        String superProperties = FileUtil.readFile(FileUtil.getFilesPath(context) + "QH_SDK_superProperties");
        if (!TextUtils.isEmpty(superProperties)) {
            // Malformed stored JSON throws JSONException out of this method. Example: seg {a:1}
            // with stored {a:2,b:3} gives {a:1,b:3}.
            JSONObject properties = new JSONObject(superProperties);
            JSONObject seg = jsonObject.has("seg") ? jsonObject.getJSONObject("seg") : new JSONObject();
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!seg.has(key)) {
                    seg.put(key, properties.get(key));
                }
            }
            jsonObject.put("seg", seg);
        }
        JsonUtil.putExt(jsonObject, "ne", Integer.valueOf(CommonUtil.getConnectionType(context)));
        JsonUtil.putExt(jsonObject, "session", SessionManager.getSessionId(context));
        // A random number from 0 to 99.
        JsonUtil.putExt(jsonObject, "$r", Integer.valueOf(new Random().nextInt(100)));

        String processName = CommonUtil.getProcessName(Process.myPid());
        // Example: process "proc", pid 1234 and tid 1240 give "proc_1234_1240".
        String pti = processName + "_" + Process.myPid() + "_" + Process.myTid();
        JsonUtil.putExt(jsonObject, "pti", pti);

        // Plan id and tag are added only when a plan id is given.
        if (!TextUtils.isEmpty(abTestPlanId)) {
            JsonUtil.putExt(jsonObject, "abt", abTestPlanId);
            JsonUtil.putExt(jsonObject, "ab", abTestTag);
        }

        // May add testId, planId and isTest from the AB test API.
        attachAbTest(context, jsonObject, eventId);

        return jsonObject;
    }

    public static void attachAbTest(Context context, JSONObject jsonObject, String eventId) {
        try {
            // Without a registered AB test API the event is left unchanged.
            if (QHStatAgent.qhABTestAPI == null) {
                CommonUtil.logWarn("JSON", "qhABTestAPI is null return ", null);
                return;
            }
            String result = QHStatAgent.qhABTestAPI.getAbTestInfo(context, eventId);
            if (TextUtils.isEmpty(result)) {
                return;
            }
            JSONObject abJSONObject = new JSONObject(result);
            String testId = abJSONObject.optString("testId");
            String planId = abJSONObject.optString("planId");
            boolean isTest = abJSONObject.optBoolean("isTest", false);
            // Both ids must be non-empty; isTest is added as 1 only when true and is left out
            // otherwise.
            if (!TextUtils.isEmpty(testId) && !TextUtils.isEmpty(planId)) {
                JsonUtil.putExt(jsonObject, "testId", testId);
                JsonUtil.putExt(jsonObject, "planId", planId);
                if (isTest) {
                    JsonUtil.putExt(jsonObject, "isTest", Integer.valueOf(1));
                }

            }
        } catch (Throwable e) {
            // A parse error is logged and leaves the event with whatever was put before it.
            CommonUtil.logErrorWithThrowable("JSON", "", e);
        }
    }

    public static JSONObject buildActivityJson(String activityName, long startMillis, long endMillis, long duration, String label, String abTestPlanId, AbTestTag abTestTag) {
        JSONObject json = new JSONObject();
        try {
            json.put("start_millis", startMillis);
            json.put("end_millis", endMillis);
            json.put("duration", duration);
            json.put("activities", activityName);
            json.put("label", label);
            if (!TextUtils.isEmpty(abTestPlanId)) {
                JsonUtil.putExt(json, "abt", abTestPlanId);
                // A null abTestTag throws here; the catch leaves "abt" set without "ab".
                JsonUtil.putExt(json, "ab", abTestTag.name());
            }
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("JSON", "", e);
        }
        return json;
    }
}
