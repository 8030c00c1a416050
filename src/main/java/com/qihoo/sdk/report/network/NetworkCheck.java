/*
 * Diagnoses reachability after a failed upload and packages the findings as a
 * "__DC_Network_Status__" event. checkNetworkAsync queues a NetworkCheckTask for the URL when
 * feedback flag 5 is set. checkNetwork resolves the post URL's host and probes TCP port 80 on it.
 * When that host cannot be resolved or reached, it probes a second host decoded from AppConstants
 * instead. The event records ip, host, port and port360, and passes 1 or 0 for whether the device
 * reports an available network.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;

import app.report.service.NetworkCheckTask;

import com.qihoo.sdk.report.upload.TaskExecutor;
import com.qihoo.sdk.report.common.AppConstants;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.ReportJsonFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public final class NetworkCheck {
    /**
     * Blocks for up to 30 seconds on connect and returns true only when a TCP connection to port
     * 80 is established; any error, including an unresolvable host, gives false, and the socket is
     * closed in every case.
     */
    public static boolean checkPort(String host) {
        CommonUtil.logDebug("NetworkCheck", "开始检测端口:host=" + host + ",port=80");
        Socket socket = new Socket();
        boolean result = false;
        try {
            socket.setSoTimeout(30000);
            socket.connect(new InetSocketAddress(host, 80), 30000);
            result = true;
        } catch (Throwable th) {
            CommonUtil.logErrorWithThrowable("NetworkCheck", "portCheck error", th);
        } finally {
            try {
                socket.close();
            } catch (Throwable th) {
                CommonUtil.logErrorWithThrowable("NetworkCheck", "portCheck error", th);
            }
        }
        return result;
    }

    public static JSONObject checkNetwork(Context context, String postUrl) {
        String ip = null;
        // Ends as null when the primary host answered on port 80, and otherwise "1" or "0" for
        // whether the fallback host answered.
        String port360 = "1";
        String dip = CommonUtil.base64Decode(AppConstants.encodedDomain);
        boolean isEffective = false;
        String host = null;
        String port = null;
        try {
            isEffective = CommonUtil.isNetworkAvailable(context);
            URL url = new URL(postUrl);
            host = url.getHost();
            InetSocketAddress insa = new InetSocketAddress(url.getHost(), 80);
            InetAddress ia = insa.getAddress();
            if (ia != null) {
                ip = ia.getHostAddress();
                // port becomes "1" or "0" only when the host resolved; otherwise it stays null in
                // the event.
                port = checkPort(url.getHost()) ? "1" : "0";
                if (port.equals("0")) {
                    if (!checkPort(dip)) {
                        port360 = "0";
                    }
                } else {
                    // The fallback host is not probed here, so port360 is reported as null.
                    port360 = null;
                }
            } else if (!checkPort(dip)) {
                port360 = "0";
            }
        } catch (Throwable th) {
            CommonUtil.logErrorWithThrowable("NetworkCheck", "", th);
            if (!checkPort(dip)) {
                port360 = "0";
            }
            // For example, a malformed postUrl lands here with ip set to "err" and host still
            // null.
            ip = "err";

        }
        CommonUtil.logDebug("NetworkCheck", "检测完成");
        try {
            HashMap<String, Object> eventMap = new HashMap<>();
            eventMap.put("ip", ip);
            eventMap.put("host", host);
            eventMap.put("port", port);
            eventMap.put("port360", port360);
            // The network-availability result is passed as 1 or 0; if building the event throws,
            // the method returns null.
            return ReportJsonFactory.buildEventJson(context, "__DC_Network_Status__", null, eventMap, isEffective ? 1 : 0, null, null, System.currentTimeMillis());
        } catch (Throwable th) {
            CommonUtil.logErrorWithThrowable("NetworkCheck", "", th);
            return null;
        }
    }

    public static void checkNetworkAsync(Context context, String postUrl) {
        // Does nothing unless CommonUtil.isFlagSet reports flag 5 of GlobalConfig.feedback, so a
        // check can run on the task executor without blocking the upload path.
        if (CommonUtil.isFlagSet(GlobalConfig.feedback, 5)) {
            TaskExecutor.getExecutor(context).execute(new NetworkCheckTask(context, postUrl));
        }
    }
}
