/*
 * Posts a report body over HTTP to one of two configured URLs and wraps the outcome in a
 * SendResult. The static NetworkSender.useUpdateUrl flag picks the update URL, and a 2xx response
 * clears it. A success also stores the host's resolved address under "LastIP" and re-arms
 * retryEnabled. A failed status or a thrown error starts at most one asynchronous network check
 * until the next success.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.ReportStorage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

public final class DefaultProtocol implements NetworkProtocol {
    public int type;
    /**
     * Lets only the first failure after a success start a network check; every 2xx response sets
     * it back to true.
     */
    public boolean retryEnabled = true;

    @Override
    public final SendResult send(Context context, String body) throws IOException {
        CommonUtil.logDebug("QHHttpPost", "send http request : data: " + body);
        String commonPostUrl;
        SendResult sendResult = new SendResult();//统一封装返回结果
        // useUpdateUrl is shared static state, so once any send succeeds, later sends go to
        // reportUrl until something sets the flag again.
        if (NetworkSender.useUpdateUrl) {
            commonPostUrl = GlobalConfig.updateUrl;
        } else {
            commonPostUrl = GlobalConfig.reportUrl;
        }
        HttpURLConnection conn = null;
        try {
            conn = CommonUtil.openConnection(commonPostUrl, "POST", body, "UTF-8");

            int responseCode = conn.getResponseCode();
            CommonUtil.logDebug("Network", "post:" + responseCode);
            // For example, 204 counts as success while 301 or 500 count as failure; errorMessage
            // holds the code as text either way, such as "500".
            sendResult.success = (responseCode >= 200 && responseCode < 300);
            sendResult.errorMessage = String.valueOf(responseCode);
            if (sendResult.success) {
                NetworkSender.useUpdateUrl = false;
                URL oUrl = new URL(commonPostUrl);
                // Building an InetSocketAddress from a host name tries to resolve it, and port 80
                // is only nominal; getAddress is null when resolution fails, leaving LastIP
                // unchanged.
                InetSocketAddress insa = new InetSocketAddress(oUrl.getHost(), 80);
                InetAddress ia = insa.getAddress();
                if (ia != null) {
                    ReportStorage.putString(context, "LastIP", insa.getAddress().getHostAddress());
                }
                this.retryEnabled = true;
            } else if (this.retryEnabled) {
                NetworkCheck.checkNetworkAsync(context, commonPostUrl);
                this.retryEnabled = false;
            }
        } catch (AssertionError e) {
            // Only an AssertionError that has a cause and mentions "getsockname failed" becomes an
            // IOException, matching the interface's transport-failure contract; other
            // AssertionErrors propagate unchanged.
            if (e.getCause() != null && e.getMessage() != null && e.getMessage().contains("getsockname failed")) {
                throw new IOException(e.getMessage());
            }
            throw e;
        } catch (Throwable th) {
            // Every other error is absorbed: success stays false and errorMessage takes the
            // exception message, which may be null.
            sendResult.errorMessage = th.getMessage();
            CommonUtil.logErrorWithThrowable("QHStatAgent", "上传数据出错: " + body, th);
            if (this.retryEnabled) {
                NetworkCheck.checkNetworkAsync(context, commonPostUrl);
                this.retryEnabled = false;
            }
        } finally {
            if (conn != null) {
                try {
                    // getInputStream can throw on error responses, so its failure is ignored and
                    // disconnect still runs.
                    conn.getInputStream().close();
                } catch (Throwable th) {
                }
                conn.disconnect();
            }
        }
        return sendResult;
    }

    @Override
    public final int getNetworkId() {
        return type;
    }
}
