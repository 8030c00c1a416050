package com.qihoo.antispam.holmes.cloud;

import android.content.Context;

import com.qihoo.antispam.util.DeviceInfo2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Samples the device's changing fields (memory use, free memory) once a period, as a scheduler
 * callback. The samples go into the next report (nq102) and are dropped once it is uploaded. The
 * period is start's until the cloud config sets its DynamicFieldTime.
 */
public class PeriodicTask extends PolicyHolder.ResultCallback {
    private static PeriodicTask instance;

    public Context context;
    public long period;
    public long lastRun;
    public JSONArray samples = new JSONArray();

    public static synchronized PeriodicTask getInstance() {
        if (instance == null) {
            instance = new PeriodicTask();
        }
        return instance;
    }

    public void start(long periodMs, Context context) {
        this.context = context;
        this.period = periodMs;
        setEnabled(true);
    }

    public void setDynamicFieldTime(int ms) {
        // Zero or negative values keep the current period.
        if (ms > 0) {
            period = ms;
        }
    }

    @Override
    public boolean shouldExecute() {
        // False until start sets context; since lastRun starts at 0, the first tick after start
        // runs at once.
        return context != null && System.currentTimeMillis() - lastRun >= period;
    }

    @Override
    public synchronized int execute() {
        // lastRun is set before sampling, so even a failed sample waits a full period before the
        // next try.
        lastRun = System.currentTimeMillis();
        try {
            JSONObject sample = new JSONObject();
            sample.put("t", lastRun);
            sample.put("mu", DeviceInfo2.getMemoryUsagePercent(context));
            sample.put("am", DeviceInfo2.getAvailableMemory(context));
            samples.put(sample);
        } catch (JSONException e) {
            return -1;
        }
        // The 0 or -1 result goes to onResult, which ignores it.
        return 0;
    }

    @Override
    public boolean onResult(Object result) {
        return false;
    }

    public synchronized void refresh() {
        // Replaces the array rather than clearing it, so an array already handed out by getSamples
        // keeps its samples.
        samples = new JSONArray();
    }

    public synchronized JSONArray getSamples() {
        return samples;
    }
}
