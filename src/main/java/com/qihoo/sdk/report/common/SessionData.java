/*
 * Holds one session: its id, its create, pause and terminate times, per-page durations, and
 * download and upload traffic counted as deltas against a baseline from
 * CommonUtil.getTrafficStats. It round-trips through JSON. toJson(true) also carries the baselines
 * and pause time, so a reloaded session can keep accumulating; toJson(false) is the shorter form.
 * accumulateTraffic adds the traffic since the baseline and moves the baseline forward, and
 * terminate fixes the end time and then accumulates once more.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class SessionData {
    public String sessionId;         // sessionId
    public long terminateTime = 0;    // 终止时间
    public long pauseTime = 0;    // 暂停时间
    public long createTime = 0;   // session 创建时间
    public HashMap<String, Long> activityDurations;   // activity 名称和时长
    public long dnTraffic = 0;   // 下载流量
    public long upTraffic = 0;   // 上传流量
    public long beginDnTraffic = 0;   // 开始的下载流量
    public long beginUpTraffic = 0;   // 开始的上传流量

    /**
     * Starts a fresh session at sessionTime, with pause and create times both set to it and the
     * traffic baseline read now. sessionId stays null until the caller assigns it.
     */
    public SessionData(Context context, long sessionTime) {
        activityDurations = new HashMap<String, Long>();
        init(context, sessionTime);
    }

    private void init(Context context, long sessionTime) {
        if (activityDurations == null) {
            activityDurations = new HashMap<String, Long>();
        } else {
            activityDurations.clear();
        }
        dnTraffic = 0;
        upTraffic = 0;
        createTime = sessionTime;
        pauseTime = sessionTime;
        // The map must hold dn and up entries; a missing entry unboxes null and throws
        // NullPointerException.
        HashMap<String, Long> map = CommonUtil.getTrafficStats(context);
        beginDnTraffic = map.get("dn");
        beginUpTraffic = map.get("up");
    }

    /**
     * Only the baseline moves, so traffic since the previous baseline is dropped rather than
     * counted.
     */
    public void refreshTrafficBaseline(Context context) {
        HashMap<String, Long> map = CommonUtil.getTrafficStats(context);
        beginDnTraffic = map.get("dn");
        beginUpTraffic = map.get("up");
    }

    @Override
    public String toString() {
        return this.toJson(true).toString();
    }

    /**
     * 从json字符串构建
     *
     * @param strJson session的json数据
     */
    public SessionData(Context context, String strJson) {
        activityDurations = new HashMap<String, Long>();
        try {
            // Parsing is best effort: any error is only logged and keeps the fields read so far,
            // e.g. a missing activity object leaves an empty map beside the times already read.
            JSONObject jobj = new JSONObject(strJson);
            createTime = jobj.getLong("createTime");
            // init clears the fields and takes a current traffic baseline, which the stored
            // beginDntr and beginUptr then replace when present.
            init(context, createTime);
            sessionId = jobj.getString("session");
            terminateTime = jobj.getLong("terminateTime");
            if (jobj.has("pauseTime")) {
                pauseTime = jobj.getLong("pauseTime");
            } else {
                pauseTime = createTime;
            }

            if (jobj.has("dntr")) {
                dnTraffic = jobj.getLong("dntr");
            }
            if (jobj.has("uptr")) {
                upTraffic = jobj.getLong("uptr");
            }

            if (jobj.has("beginDntr")) {
                beginDnTraffic = jobj.getLong("beginDntr");
            }
            if (jobj.has("beginUptr")) {
                beginUpTraffic = jobj.getLong("beginUptr");
            }

            JSONObject acJson = jobj.getJSONObject("activity");
            Iterator<String> iter = acJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                long value = acJson.getLong(key);
                activityDurations.put(key, value);
            }
        } catch (Throwable th) {
            CommonUtil.logErrorWithThrowable("Term", "", th);
        }
    }


    /**
     * 终止session
     *
     * @param terminateTimeParam 未暂停时使用的终止时间
     */
    public void terminate(Context context, long terminateTimeParam) {
        // init sets pauseTime to the creation time, so terminateTimeParam is used only when
        // pauseTime is zero or less; a paused session ends at its last pause.
        if (pauseTime > 0) {
            terminateTime = pauseTime;
        } else {
            terminateTime = terminateTimeParam;
        }

        // 记录流量
        accumulateTraffic(context);
    }

    /**
     * 转化为json数据
     *
     * @param includeTraffic 是否包含起始流量和暂停时间
     */
    public JSONObject toJson(boolean includeTraffic) {
        JSONObject obj = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        Iterator<String> iter = activityDurations.keySet().iterator();
        try {
            while (iter.hasNext()) {
                String key = iter.next();
                Long value = activityDurations.get(key);
                jsonObject.put(key, value);
            }
            obj.put("session", sessionId);
            obj.put("dntr", dnTraffic);
            obj.put("uptr", upTraffic);
            // SessionManager stores the short form for reporting and saves the full form through
            // toString, so a reloaded session keeps its baseline.
            if (includeTraffic) {
                obj.put("beginDntr", beginDnTraffic);
                obj.put("beginUptr", beginUpTraffic);
                obj.put("pauseTime", pauseTime);
            }

            obj.put("createTime", createTime);
            obj.put("terminateTime", terminateTime);
            obj.put("activity", jsonObject);
        } catch (Throwable th) {
            CommonUtil.logErrorWithThrowable("Term", "", th);
        }
        return obj;
    }

    /**
     * 记录会话统计流量
     *
     * @param context 上下文
     */
    public void accumulateTraffic(Context context) {
        // 获取当前流量
        HashMap<String, Long> endStats = CommonUtil.getTrafficStats(context);
        long dn = endStats.get("dn");
        long up = endStats.get("up");
        // 当前流量减去上次流量，得到增量才是本次记录的流量
        if (dn - beginDnTraffic >= 0 && up - beginUpTraffic >= 0) {
            // E.g. baseline 1000 and current 1500 add 500 to dnTraffic.
            dnTraffic += dn - beginDnTraffic;
            upTraffic += up - beginUpTraffic;
        } else {
            refreshTrafficBaseline(context);
        }

        // 确定新的起始流量计数
        beginDnTraffic = dn;
        beginUpTraffic = up;
    }
}
