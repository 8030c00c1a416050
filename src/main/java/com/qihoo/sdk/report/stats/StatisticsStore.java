package com.qihoo.sdk.report.stats;

import android.content.Context;

import com.qihoo.sdk.report.timer.UploadTimer;

/**
 * The background reporting of this process. reset() runs when the local report policy turns
 * from 1 to 0, the counterpart of the switch from 0 to 1, which starts the upload service.
 */
public final class StatisticsStore {
    public static StatisticsStore instance;
    public final Context appContext;

    public StatisticsStore(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized StatisticsStore getInstance(Context context) {
        if (instance == null) {
            instance = new StatisticsStore(context);
        }
        return instance;
    }

    /**
     * Stops the periodic upload; the data stays stored until reporting is started again.
     */
    public void reset() {
        if (UploadTimer.instance != null) {
            UploadTimer.instance.stop();
        }
    }
}
