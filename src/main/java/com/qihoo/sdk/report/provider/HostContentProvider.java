/*
 * Receives report data from other processes through the content provider's update call, the only
 * method here that does any work; the other provider methods return fixed values. The dataName
 * entry in the ContentValues picks a branch. Each working branch parses a JSON header, caches it
 * per app key through HeaderBuilder, prepares ReportFileStore, and hands a header or record to the
 * store with an upload level parsed from its name. Success returns 1 and any thrown error returns
 * -1.
 */
package com.qihoo.sdk.report.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.storage.DataUploader;
import com.qihoo.sdk.report.storage.ReportFileStore;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.HeaderBuilder;

import org.json.JSONObject;

public class HostContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returns false without doing any setup; all setup happens lazily inside update.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {

            CommonUtil.logDebug("HostContentProvider", "匹配成功");
            String dataName = values.getAsString("dataName");
            String appKey = values.getAsString("appkey");
            if (dataName.equals("header")) {
                try {

                    // getAsLong yields a Long, so a missing type unboxes null and throws, and the
                    // branch returns -1 before anything is cached or saved.
                    long t = values.getAsLong("type");
                    String header = values.getAsString("header");
                    String level = values.getAsString("level");
                    JSONObject obj = new JSONObject(header);

                    ReportFileStore.initAndMigrate(getContext());
                    DataUploader server = ReportFileStore.getInstance();
                    HeaderBuilder.cacheHeader(appKey, obj);
                    // valueOf needs level to match a DataUploadLevel constant name exactly. Any
                    // other text or null throws and returns -1, even though the header was already
                    // cached on the line above.
                    server.saveHeader(getContext(), appKey, obj, t, QHStatAgent.DataUploadLevel.valueOf(level));
                    return 1;
                } catch (Throwable e) {
                    CommonUtil.logErrorWithThrowable("HostContentProvider", "", e);
                    return -1;
                }
            } else if (dataName.equals("sessionArray")) {
                try {
                    String header = values.getAsString("header");
                    String level = values.getAsString("level");
                    String type = values.getAsString("type");
                    String record = values.getAsString("item");
                    String sessionId = values.getAsString("sessionId");

                    // The header is cached before the record is parsed, so a malformed item still
                    // leaves the new header cached while the call returns -1.
                    HeaderBuilder.cacheHeader(appKey, new JSONObject(header));
                    JSONObject obj = new JSONObject(record);
                    ReportFileStore.initAndMigrate(getContext());
                    DataUploader mQHDataServer = ReportFileStore.getInstance();
                    mQHDataServer.appendRecord(getContext(), appKey, type, sessionId, obj, QHStatAgent.DataUploadLevel.valueOf(level));
                    // Reached only after the record has been handed to the store without an
                    // exception.
                    CommonUtil.reportAppStart(getContext(), false);
                    return 1;
                } catch (Throwable e) {
                    CommonUtil.logErrorWithThrowable("HostContentProvider", "", e);
                    return -1;
                }
            } else if (dataName.equals("array")) {

                try {
                    String header = values.getAsString("header");
                    String level = values.getAsString("level");
                    String dataType = values.getAsString("dataType");
                    String record = values.getAsString("item");

                    HeaderBuilder.cacheHeader(appKey, new JSONObject(header));
                    JSONObject obj = new JSONObject(record);
                    ReportFileStore.initAndMigrate(getContext());
                    ReportFileStore.getInstance().putRecord(getContext(), appKey, dataType, obj, QHStatAgent.DataUploadLevel.valueOf(level));
                    CommonUtil.reportAppStart(getContext(), false);
                    return 1;
                } catch (Throwable e) {
                    CommonUtil.logErrorWithThrowable("HostContentProvider", "", e);
                    return -1;
                }
            } else if (dataName.equals("package")) {
                // The package branch is recognised but always refused with -1.
                return -1;
            }
            // Any other dataName, including an empty one, changes nothing and still returns 1.
            return 1;
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("HostContentProvider", "", e);
        }
        return -1;
    }
}
