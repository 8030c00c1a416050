/*
 * Adds one to a long counter kept per app key in IdStore. The counter is read with 0 as its
 * default, so a counter that was never written becomes 1.
 */
package abtest.client;

import android.content.Context;

import app.deviceid.IdStore;

public final class EventCountTask extends com.qihoo.sdk.report.ReportTask {
    public final Context context;
    public final String appKey;
    public final String counterKey;
    public final long initialValue = 0;

    public EventCountTask(Context context, String appKey, String counterKey) {
        super(true);
        this.context = context;
        this.appKey = appKey;
        this.counterKey = counterKey;
    }

    @Override
    public final void execute() {
        // Any failure is logged and swallowed; if it happens before the write, the counter keeps
        // its old value.
        try {
            long count = IdStore.getSharedLong(this.context, this.appKey, this.counterKey, this.initialValue);
            IdStore.putSharedValue(this.context, this.appKey, this.counterKey, Long.valueOf(1 + count));
        } catch (Throwable th) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("dailyEventBuriedCount", th);
        }
    }
}
