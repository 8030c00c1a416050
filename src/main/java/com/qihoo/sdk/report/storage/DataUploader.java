package com.qihoo.sdk.report.storage;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;

import org.json.JSONObject;

/**
 * The local report store as DataStore and HostContentProvider use it; ReportFileStore is the
 * implementation.
 */
public interface DataUploader {
    /**
     * True when nothing is waiting to be sent.
     */
    boolean nothingToUpload(Context context);

    void clearBackup();

    void flush();

    void appendRecord(Context context, String appKey, String eventId, String org, JSONObject event,
                      QHStatAgent.DataUploadLevel level);

    void putRecord(Context context, String appKey, String key, JSONObject record, QHStatAgent.DataUploadLevel level);

    byte[] readReportBytes(Context context);

    boolean trimRecords();

    void saveHeader(Context context, String appKey, JSONObject header, long type, QHStatAgent.DataUploadLevel level);

    void filterHeaderFields(Context context, String appKey, ControlFlag flags);

    void removeField(Context context, String appKey, String fid);
}
