package com.qihoo.antispam.holmes.net;

import android.text.TextUtils;

import com.qihoo.antispam.util.HolmesLogger;
import com.qihoo.antispam.util.IoUtils;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's HTTP client: a GET with query parameters, or a POST of a form body. A response is
 * never null; a request that fails on the way has code -1 and an empty body.
 */
public class HttpClient {
    public final URL url;
    public byte[] body;

    /**
     * The query is built into url here and url is final, so the parameters cannot change after
     * construction.
     */
    public HttpClient(URL url, Map<String, String> params) throws MalformedURLException {
        this.url = withQuery(url.toString(), params);
    }

    /**
     * The raw map must hold String keys and non-null values of type String. Any other type fails
     * with ClassCastException in withQuery, before a connection opens.
     */
    public static HttpResponse get(String url, Map params) throws MalformedURLException {
        return new HttpClient(new URL(url), params).execute();
    }

    public static HttpResponse post(String url, byte[] body) throws MalformedURLException {
        // A POST carries no extra query parameters. A query already in url is sent as written.
        HttpClient client = new HttpClient(new URL(url), null);
        client.body = body;
        return client.execute();
    }

    private static URL withQuery(String url, Map<String, String> params) throws MalformedURLException {
        if (params == null || params.isEmpty()) {
            return new URL(url);
        }
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty one, "k=".
                String value = e.getValue() == null ? "" : e.getValue();
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this is not expected. It
            // keeps MalformedURLException the only checked exception.
            throw new MalformedURLException(e.toString());
        }
        // Drops the '&' the loop leaves after the last pair.
        return new URL(sb.substring(0, sb.length() - 1));
    }

    public HttpResponse execute() {
        HttpResponse response = new HttpResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Each limit is 10 000 ms, one for connecting and one for each read.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setUseCaches(false);
            // Any non-null body makes this a POST, even an empty one. Without a body the request
            // stays the default GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            response.code = conn.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the error stream is read
            // instead. That stream can be null, which leaves the body empty.
            InputStream in = response.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                response.body = IoUtils.readStreamBytes(in);
            }
        } catch (Throwable e) {
            HolmesLogger.error(e, "http %s", url);
            response.code = -1;
        } finally {
            if (conn != null) {
                // Runs on every path, so the response keeps only the bytes already read.
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * The body is read whole before the connection closes, so close has nothing left to free.
     */
    public static class HttpResponse implements Closeable {
        public int code;
        /**
         * Starts empty, so getBody and getText never see null.
         */
        public byte[] body = new byte[0];

        public int getCode() {
            return code;
        }

        public byte[] getBody() {
            return body;
        }

        public String getText() {
            // Decoded with the platform's default charset, which is UTF-8 on Android.
            return new String(body);
        }

        /** The id the upload server issues in its JSON reply ({"id": ...}), or "" if none. */
        public String getId() {
            try {
                String text = getText();
                // An empty body, a body that is not JSON, or a reply without "id" all give "".
                return TextUtils.isEmpty(text) ? "" : new JSONObject(text).optString("id");
            } catch (Throwable e) {
                return "";
            }
        }

        @Override
        public void close() {
        }
    }
}
