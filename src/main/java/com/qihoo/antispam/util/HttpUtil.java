/*
 * Sends one HTTP request through HttpURLConnection and returns the response body as a string, but
 * only for status 200. doHttpRequest opens and configures the connection, writes an optional body,
 * records the status in the shared static responseCode and hands the response stream to
 * readStreamToString, which drains and closes it. Both methods first try PatchProxy.proxy and
 * return its result when supported; failures are printed and give null.
 */
package com.qihoo.antispam.util;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * Passed into each PatchProxy.proxy call below; nothing in this class assigns it.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

	 /*
     * Function  :   发送请求到服务器，响应码为200时返回响应内容
     * Param     :   method请求方法，urlStr地址，body请求体内容
     */
    public static String doHttpRequest(String method, String urlStr, byte[] body) {
       	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{method,urlStr,body},null,changeQuickRedirect,true,309,new Class[]{String.class, String.class, byte[].class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            HttpURLConnection conn = null;
            String result = null;
            OutputStream output = null;
            try {
                HolmesLogger.debug(null, "doHttpReqeustPost url : %s", urlStr);
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod(method);
                // Connect and read each time out after 5 seconds; a timeout lands in the catch,
                // and the method returns null.
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                conn.setUseCaches(false);
                // The content type is fixed at multipart/form-data for every request.
                conn.setRequestProperty("Content-type", "multipart/form-data");
                conn.connect();
                if (null == body || body.equals("")) {
                } else {
                    // A non-null body is written and flushed before getResponseCode, which
                    // completes the request and waits for the reply.
                    output = conn.getOutputStream();
                    output.write(body);
                    output.flush();
                }
                // The status is stored in the static responseCode before the check, so callers can
                // still read it after a null return; the field is shared by all callers and
                // threads.
                if(!((responseCode = conn.getResponseCode()) == 200)){
                    return null;
                }
                result = readStreamToString(conn.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // finally runs on every path, including the early return for a status other than
                // 200.
                if (conn != null) {
                    conn.disconnect();
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            return result;
        }
    }

    /**
     * desc : 读取流
     * param : inputStream
     * return : String
     */
    public static String readStreamToString(InputStream inputStream) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{inputStream},null,changeQuickRedirect,true,315,new Class[]{InputStream.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                int len = -1;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }

                // The bytes are decoded with the platform default charset.
                return new String(byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace(); return null;
        } finally {
            // The caller's stream is closed here on every path, including success.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        }
    }


    /**
     * Last status code read by doHttpRequest; it stays 0 until a response code has been read.
     */
    public static int responseCode;
}
