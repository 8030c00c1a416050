package com.qihoo.sdk.report.abtest;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.deviceid.IdStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the stat SDK reads of the A/B tests: the joined test list and the test an event belongs
 * to. In multi-process mode they come from ABTestProvider at uri, else from this process' prefs.
 */
public final class ABTestApi {
    public Uri uri;
    public String appKey;
    public boolean enableMultiProcess;
    public boolean enableIntegrateMode;

    /** Returns {"testList": joined ids, "tests": cached tests JSON}. */
    private Bundle read(Context context, String method) {
        if (enableMultiProcess) {
            Bundle extras = new Bundle();
            extras.putString("key_appkey", appKey);
            // The method name must match the provider's exactly; ContentResolver.call may also
            // answer null.
            return context.getContentResolver().call(uri, method, null, extras);
        }
        Bundle ret = new Bundle();
        // In single-process mode both keys are filled whatever the method, and a missing pref
        // reads as "".
        ret.putString("testList", IdStore.getSharedString(context, appKey, "join_abtest_testList", ""));
        ret.putString("tests", IdStore.getSharedString(context, appKey, "abtest_cachedTests", ""));
        return ret;
    }

    /** The ids of the joined tests. */
    public String getTestValue(Context context) {
        // Not caught: a failing provider call reaches the caller, and a bundle without "testList"
        // gives null.
        return read(context, "getTestList").getString("testList");
    }

    /** {testId, planId, isTest} of the last cached test whose metrics list the event, or null. */
    public String getAbTestInfo(Context context, String eventId) {
        try {
            Bundle values = read(context, "getTestByEVentName");
            String cached = values.getString("tests");
            if (TextUtils.isEmpty(cached)) {
                return null;
            }
            JSONArray tests = new JSONObject(cached).optJSONArray("tests");
            JSONObject found = null;
            // Every test is scanned and a later match overwrites an earlier one: tests 7 with
            // metrics a,b and 9 with metric b give 9 for event "b".
            for (int i = 0; tests != null && i < tests.length(); i++) {
                JSONArray metric = tests.getJSONObject(i).optJSONArray("metric");
                for (int j = 0; metric != null && j < metric.length(); j++) {
                    // optString turns a numeric metric into text, so metric 5 matches event "5".
                    if (eventId.equals(metric.optString(j))) {
                        found = tests.getJSONObject(i);
                    }
                }
            }
            if (found == null) {
                return null;
            }
            String testId = found.optString("testId");
            JSONObject info = new JSONObject();
            info.put("testId", testId);
            info.put("planId", found.optString("planId"));
            // isTest is true only when the found testId is among the joined ids.
            info.put("isTest", new TestIdList(values.getString("testList")).contains(testId));
            return info.toString();
        } catch (Throwable e) {
            // Any failure, such as malformed JSON, no provider answer or a null eventId, is logged
            // and gives null.
            ABTestLog.error("getAbTestInfo", e);
            return null;
        }
    }
}
