/*
 * Records how long one initialization took and reports the accumulated statistics at most once per
 * day. Each run adds one to an init count and folds the duration into a running minimum, maximum
 * and sum kept in IdStore under the app key. It then checks whether a day has passed since the
 * last report and whether the network is up. If both hold, it sends the counts, the average and a
 * set of counters read from IdStore as event "qdas_dc". It then starts a new period by stamping
 * the current time and resetting every counter it reported. Any exception is logged and ends the
 * run.
 */
package abtest.client;

import android.content.Context;

import app.deviceid.IdStore;

import java.util.HashMap;

public final class InitTimeStatsTask extends com.qihoo.sdk.report.ReportTask {
    public final Context context;
    public final String appKey;
    public final long endTime;
    public final long startTime;

    /**
     * The end time comes before the start time in the parameter list.
     */
    public InitTimeStatsTask(Context context, String appKey, long endTime, long startTime) {
        super(true);
        this.context = context;
        this.appKey = appKey;
        this.endTime = endTime;
        this.startTime = startTime;
    }

    @Override
    public final void execute() {
        try {
            IdStore.putSharedValue(this.context, this.appKey, "dc_initTimes", Long.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_initTimes", 0L) + 1));
            // Worked example: a start of 1000 and an end of 1250 give a duration of 250. On the
            // first run the minimum's default Long.MAX_VALUE and the maximum's default 0 both give
            // way to 250.
            long duration = this.endTime - this.startTime;
            if (duration < IdStore.getSharedLong(this.context, this.appKey, "dc_initTimeMin", Long.MAX_VALUE)) {
                IdStore.putSharedValue(this.context, this.appKey, "dc_initTimeMin", Long.valueOf(duration));
            }
            if (duration > IdStore.getSharedLong(this.context, this.appKey, "dc_initTimeMax", 0L)) {
                IdStore.putSharedValue(this.context, this.appKey, "dc_initTimeMax", Long.valueOf(duration));
            }
            IdStore.putSharedValue(this.context, this.appKey, "dc_initTimeSum", Long.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_initTimeSum", 0L) + duration));
            // On the very first init the period starts now. The first report therefore waits a
            // full day instead of going out at once against a last-check default of 0.
            boolean firstInit = IdStore.getSharedBoolean(this.context, this.appKey, "firstInit", true);
            if (firstInit) {
                IdStore.putSharedValue(this.context, this.appKey, "dc_lastUploadCheckTs", Long.valueOf(System.currentTimeMillis()));
                IdStore.putSharedValue(this.context, this.appKey, "firstInit", Boolean.FALSE);
            }
            // 86400 × 1000 is one day in milliseconds, matching System.currentTimeMillis. An
            // elapsed time of exactly one day still returns early.
            long lastUploadCheckTs = IdStore.getSharedLong(this.context, this.appKey, "dc_lastUploadCheckTs", 0L);
            // report the collected counters at most once a day, and only when the network is available
            if (System.currentTimeMillis() - lastUploadCheckTs <= 86400L * 1000L || !com.qihoo.sdk.report.common.CommonUtil.isNetworkAvailable(this.context)) {
                return;
            }
            HashMap hashMap = new HashMap();
            long initTimes = IdStore.getSharedLong(this.context, this.appKey, "dc_initTimes", 0L);
            long initTimeSum = IdStore.getSharedLong(this.context, this.appKey, "dc_initTimeSum", 0L);
            // The count was incremented earlier in this run, and the guard skips the average when
            // it is 0. Integer division drops the remainder: a sum of 751 over 2 runs reports 375.
            if (initTimes > 0) {
                hashMap.put("initTimeAvg", String.valueOf(initTimeSum / initTimes));
            }
            hashMap.put("initTimeMin", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_initTimeMin", Long.MAX_VALUE)));
            hashMap.put("initTimeMax", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_initTimeMax", 0L)));
            // These tracking counters are only read and reset here; nothing in this file
            // increments them.
            hashMap.put("updateTestCall", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_updateTestCall", 0L)));
            hashMap.put("updateTestHttpReq", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_updateTestHttpReq", 0L)));
            hashMap.put("updateTestHttpResp", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_updateTestHttpResp", 0L)));
            hashMap.put("trackCall", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_trackCall", 0L)));
            hashMap.put("trackHttpReq", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_trackHttpReq", 0L)));
            hashMap.put("trackHttpResp", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_trackHttpResp", 0L)));
            hashMap.put("trackSize", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_trackSize", 0L)));
            hashMap.put("trackZipedSize", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_trackZipedSize", 0L)));
            hashMap.put("trackTransfer", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_trackTransfer", 0L)));
            hashMap.put("trackCallNoTest", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_trackCallNoTest", 0L)));
            // The "daily" field carries the start of the period being reported, read before the
            // timestamp is overwritten below.
            hashMap.put("daily", String.valueOf(IdStore.getSharedLong(this.context, this.appKey, "dc_lastUploadCheckTs", 0L)));
            com.qihoo.sdk.report.abtest.ABTestUtils.reportEvent(this.context, "qdas_dc", hashMap);
            // Counters are reset only after reportEvent returns. If reportEvent throws, the catch
            // skips the resets, and the counters keep accumulating into the next attempt.
            IdStore.putSharedValue(this.context, this.appKey, "dc_lastUploadCheckTs", Long.valueOf(System.currentTimeMillis()));
            IdStore.putSharedValue(this.context, this.appKey, "dc_initTimes", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_initTimeSum", 0);
            // The minimum goes back to Long.MAX_VALUE, matching the default used when reading, so
            // the next smaller duration replaces it.
            IdStore.putSharedValue(this.context, this.appKey, "dc_initTimeMin", Long.valueOf(Long.MAX_VALUE));
            IdStore.putSharedValue(this.context, this.appKey, "dc_initTimeMax", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_updateTestCall", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_updateTestHttpReq", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_updateTestHttpResp", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_trackCall", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_trackHttpReq", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_trackHttpResp", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_trackSize", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_trackZipedSize", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_trackTransfer", 0);
            IdStore.putSharedValue(this.context, this.appKey, "dc_trackCallNoTest", 0);
        } catch (Throwable th) {
            com.qihoo.sdk.report.abtest.ABTestLog.error(th.toString());
        }
    }
}
