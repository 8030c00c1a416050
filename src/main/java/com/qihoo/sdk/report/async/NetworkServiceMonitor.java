package com.qihoo.sdk.report.async;

import com.qihoo.sdk.report.common.CommonUtil;

/**
 * Told of each start of NetworkService by CommonUtil.startNetworkService; it logs the start.
 */
public final class NetworkServiceMonitor {

    public static void onServiceStarted() {
        // Wall-clock milliseconds since the epoch, at debug level only.
        CommonUtil.logDebug("NetworkService", "started at " + System.currentTimeMillis());
    }
}
