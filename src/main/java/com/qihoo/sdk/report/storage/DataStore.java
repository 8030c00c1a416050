package com.qihoo.sdk.report.storage;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.HeaderBuilder;

import org.json.JSONObject;

/**
 * Static entry to the local report store. Records are filed in the report line under "event",
 * "exception" (by session id) and "session", the keys the uploaded reports carry.
 */
public final class DataStore {
    public static volatile DataUploader instance;

    public static boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void init(Context context) {
        ReportFileStore.initAndMigrate(context);
        instance = ReportFileStore.getInstance();
    }

    private static DataUploader get(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Stores one event. The flag is passed by the event path (true) and by the tasks that cache
     * an unsent event (false); the store files both the same way.
     */
    public static void save(Context context, JSONObject event, boolean fromEvent, QHStatAgent.DataUploadLevel level) {
        get(context).putRecord(context, CommonUtil.loadAppKey(context), "event", event, level);
    }

    /**
     * Stores an error under its session id, the shape NativeModule sends crashes in.
     */
    public static void save(Context context, String sessionId, JSONObject error) {
        get(context).appendRecord(context, CommonUtil.loadAppKey(context), "exception", sessionId, error,
            QHStatAgent.DataUploadLevel.L5);
    }

    public static void store(Context context, JSONObject session) {
        get(context).putRecord(context, CommonUtil.loadAppKey(context), "session", session,
            QHStatAgent.DataUploadLevel.L5);
    }

    /**
     * As HostContentProvider does, the header is cached before it is written, so the records
     * that follow it are filed under it.
     */
    public static void saveHeader(Context context, JSONObject header, long type, QHStatAgent.DataUploadLevel level) {
        String appKey = CommonUtil.loadAppKey(context);
        HeaderBuilder.cacheHeader(appKey, header);
        get(context).saveHeader(context, appKey, header, type, level);
    }

    /**
     * True when nothing is waiting to be sent (ReportFileStore.nothingToUpload).
     */
    public static boolean shouldStopUpload(Context context) {
        return get(context).nothingToUpload(context);
    }

    /**
     * Drops the report line that was just sent.
     */
    public static boolean removeCurrent(Context context) {
        return get(context).trimRecords();
    }
}
