/*
 * Shared helpers for the A/B code. They queue stats tasks on one background thread, convert Maps
 * and Bundles to JSON for logging, report events, and filter custom labels into a Bundle. They
 * also validate keys and cast Parcelable arrays to TestInfo arrays.
 */
package com.qihoo.sdk.report.abtest;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import abtest.client.EventCountTask;
import abtest.client.InitTimeStatsTask;

import com.qihoo.sdk.report.QHStatAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public final class ABTestUtils {
    public static final Object lock = new Object();
    /**
     * One or more ASCII letters, digits or underscores: "user_id" matches, while "user-id" and ""
     * do not.
     */
    public static final Pattern validKeyPattern = Pattern.compile("^[0-9a-zA-Z_]+$");

    /**
     * A single worker thread, so queued stats tasks run one at a time in submission order.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 计时统计任务入队
     */
    public static void enqueueTimed(Context context, String appKey, long startTime, long endTime) {
        executor.execute(new InitTimeStatsTask(context, appKey, endTime, startTime));
    }
    /**
     * 调用次数统计任务入队
     */
    public static void enqueueTask(Context context, String appKey, String callableName) {
        executor.execute(new EventCountTask(context, appKey, callableName));
    }

    /**
     * A null map gives null. putOpt skips entries whose value is null, so those keys are missing
     * from the JSON.
     */
    public static JSONObject mapToJson(Map<String, Object> map) throws JSONException{
        JSONObject jo = null;
        if (map != null) {
            jo = new JSONObject();
            for (String key : map.keySet()) {
                jo.putOpt(key, map.get(key));
            }
        }
        return jo;
    }

    /**
     * Same as mapToJson but for Bundles: null gives null and null values are dropped.
     */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject jo = null;
        if (bundle != null) {
            jo = new JSONObject();
            for (String key : bundle.keySet()) {
                jo.putOpt(key, bundle.get(key));
            }
        }
        return jo;
    }

    /**
     * 上报事件，事件内容为空时不上报
     */
    public static void reportEvent(Context mContext, String eventName, HashMap eventMsg){
        // eventMsg must be non-null, because size is read before anything else.
        if(eventMsg.size() <= 0){
            return;
        }
        QHStatAgent.onEvent(mContext, eventName, eventMsg);
    }

    /**
     * 将自定义标签转换为 Bundle
     *
     * @param anyValues 自定义标签
     * @return Bundle
     */
    public static Bundle toBundle(Map<String, Object> anyValues) {
        // A null map gives null. Each entry needs a valid key and a value of type String, Double,
        // Boolean or Long; any other type, such as Integer 5, is dropped. Size limits: a key plus
        // a String value may total 40 characters (key "city" with a 36-character value passes,
        // with 37 it is dropped), Double and Long keys up to 32, Boolean keys up to 39. Only
        // stored entries count toward the 20-entry limit, and which 20 are kept follows the map's
        // iteration order. An exception part-way returns what was stored so far.
        Bundle bundle = new Bundle();
        if(anyValues == null ){
            return null;
        }

        try{
            int counter = 0;
            for (Map.Entry<String, Object> entry : anyValues.entrySet()) {
                if (counter >= 20) {
                    ABTestLog.warn("setCustomLabels 数组长度超过最大限制，最大长度为" + 20);
                    break;
                }
                String key = entry.getKey();
                Object value = entry.getValue();

                if (!isValidKey(key)) {
                    ABTestLog.warn("setCustomLabels 包含非字母数字和下划线的字符串");
                    continue;
                }

                if (value instanceof String) {
                    String stringValue = String.valueOf(value);
                    if (!isValidKey(key)) {
                        ABTestLog.warn("setCustomLabels 包含非字母数字和下划线的字符串");
                        continue;
                    }
                    int length = key.length() + stringValue.length();
                    if(length >40 ) {
                        continue;
                    }
                    bundle.putString(key, stringValue);
                } else if (value instanceof Double) {
                    int length = key.length();
                    if(length >32 ) {
                        continue;
                    }
                    bundle.putDouble(key, (double) value);
                } else if (value instanceof Boolean) {
                    int length = key.length();
                    if(length >39 ) {
                        continue;
                    }
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Long) {
                    int length = key.length();
                    if(length >32 ) {
                        continue;
                    }
                    bundle.putLong(key, ((Long) value));
                } else {
                    continue;
                }
                counter++;
            }
        }catch(Throwable e){
            ABTestLog.error("getBundleFromMap", e);
        }

        return bundle;
    }

    /**
     * 判断key值是否有效
     *
     * @param key 实验的key值
     * @return boolean
     */
    public static boolean isValidKey(String key) {
        if (key == null) {
            return false;
        }
        return validKeyPattern.matcher(key).matches();
    }

    /**
     * 将 Parcelable 数组转换为 TestInfo 数组，空数组返回 null
     *
     * @param testInfoArray Parcelable[]
     * @return TestInfo[]
     */
    public static TestInfo[] toTestInfoArray(Parcelable[] testInfoArray) {
        // Every element must be a TestInfo or the cast throws. Both null and empty input give
        // null, so callers see "no tests" as null.
        TestInfo[] infos = null;
        if (testInfoArray != null) {
            infos = new TestInfo[testInfoArray.length];
            if (testInfoArray.length > 0) {
                for (int i = 0; i < testInfoArray.length; i++) {
                    infos[i] = (TestInfo) testInfoArray[i];
                }
            } else {
                infos = null;
            }
        }
        return infos;
    }
}
