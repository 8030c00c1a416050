/*
 * Watches the SDK's files directory and clears the DM1 device id store when the file dc_cache_file
 * is moved into it. Every event is logged, and any error in the handler is caught and logged.
 */
package com.qihoo.sdk.qhdeviceid;

import android.content.Context;
import android.os.FileObserver;

import app.deviceid.DeviceIdProvider;

public class DeviceFileObserver extends FileObserver {
    public Context context;

    public DeviceFileObserver(Context context, String sdkDir) {
        super(sdkDir);
        this.context = context;
    }

    @Override
    public void onEvent(int event, String path) {
        try {
            DeviceIdProvider.logError("QHFileObserver",
                    "onEvent: event: " + event + " path: " + path, null);
            // Only a MOVED_TO event on that exact name clears the store; all other events are just
            // logged.
            if ("dc_cache_file".equals(path) && event == FileObserver.MOVED_TO) {
                QHDevice.flushDm1Store(context);
            }
        } catch (Throwable e) {
            DeviceIdProvider.logError("QHFileObserver", "onEvent", e);
        }
    }
}
