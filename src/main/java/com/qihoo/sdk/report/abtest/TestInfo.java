/*
 * Describes one test the user is in, with its plan, variables and metric event names. It can be
 * dumped as JSON for logging and copied across a Parcel. getVars gives a read-only copy of the
 * variables Bundle.
 */
package com.qihoo.sdk.report.abtest;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import abtest.client.TestInfoCreator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class TestInfo implements Parcelable {
    public String testName;
    public String planName;
    public int planIndex;
    public String testId;
    public String planId;
    public Bundle vars;
    public String[] metric;
    public boolean isJoinTest = false;

    public TestInfo() {}

    /**
     * planIndex and isJoinTest are always present. metric is added only when non-null, and vars is
     * left out when null because putOpt skips null values.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.putOpt("testId", testId);
        jsonObject.putOpt("planId", planId);
        jsonObject.putOpt("testName", testName);
        jsonObject.putOpt("planName", planName);
        jsonObject.putOpt("planIndex", planIndex);
        jsonObject.putOpt("isJoinTest", isJoinTest);
        if (metric != null) {
            JSONArray jsonArray = new JSONArray();

            for(String name : metric){
                jsonArray.put(name);
            }
            jsonObject.putOpt("metric", jsonArray);
        }

        JSONObject varsJo = ABTestUtils.bundleToJson(vars);
        jsonObject.putOpt("vars", varsJo);
        return jsonObject;
    }

    /**
     * 获取实验的 vars
     *
     * @return Map<String, AnyValue>
     */
    public synchronized Map<String, Object> getVars() {
        // A read-only copy taken at call time, so later changes to vars do not show in it; it is
        // null when vars is null.
        if (vars == null) {
            return null;
        }
        Map<String, Object> objectMap = new HashMap<>();
        for (String key : vars.keySet()) {
            objectMap.put(key, vars.get(key));
        }
        return Collections.unmodifiableMap(objectMap);
    }

    @Override
    public String toString() {
        // Returns null when the JSON cannot be built.
        try {
            JSONObject jsonObject = toJson();
            String jsonString = jsonObject.toString(2);
            return jsonString;
        } catch (Throwable e) {
            ABTestLog.error("error dump testinfo.", e);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field. A
        // failure part-way is logged and leaves the parcel partly written.
        try {
            dest.writeString(testName);
            dest.writeString(planName);
            dest.writeInt(planIndex);

            dest.writeString(testId);
            dest.writeString(planId);

            dest.writeBundle(vars);
            dest.writeStringArray(metric);
            dest.writeByte((byte) (isJoinTest ? 1 : 0));
        } catch (Throwable e) {
            ABTestLog.error("writeToParcel", e);
        }
    }

    public TestInfo(Parcel in) {
        testName = in.readString();
        planName = in.readString();
        planIndex = in.readInt();

        testId = in.readString();
        planId = in.readString();

        // readBundle is called without a class loader here, unlike ABTestConfig.
        vars = in.readBundle();
        metric = in.createStringArray();
        isJoinTest = in.readByte() != 0;
    }

    public static final Creator<TestInfo> CREATOR = new TestInfoCreator();
}
