/*
 * Presents a buffered response as an HttpURLConnection, so code that expects a connection can read
 * a result that was already fetched. Body and error bytes are wrapped in a fresh stream on each
 * call. connect and disconnect do nothing because no socket is involved.
 */
package app.report.runtime;

import com.qihoo.sdk.report.HttpBufferedResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>通过馈送给定的封装URL连接数据HttpBufferedResponse</p>
 */
public final class UrlConnectionWrapper extends HttpURLConnection {
    public final HttpBufferedResponse response;

    public UrlConnectionWrapper(URL url, HttpBufferedResponse response) {
        super(url);
        this.response = response;
    }

    @Override
    public InputStream getInputStream() {
        if (response.getOutput() == null) {
            return null;
        }
        // Each call returns a new stream that starts at the first byte.
        return new ByteArrayInputStream(response.getOutput());
    }

    @Override
    public int getResponseCode() {
        if (response == null) {
            // With no response, the code reported is 600, which is outside the standard HTTP
            // status range.
            return 600;
        }
        return response.getResponseCode();
    }

    @Override
    public InputStream getErrorStream() {
        if (response.getError() == null) {
            return null;
        }
        return new ByteArrayInputStream(response.getError());
    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
