/*
 * Holds a finished HTTP exchange as a status code and a body string, and hands the body back as
 * bytes through HttpBufferedResponse.
 */
package app.report.runtime;

import com.qihoo.sdk.report.HttpBufferedResponse;
import com.qihoo.sdk.report.common.DefaultHttpProvider;

/**
 * 请求响应数据
 */
public final class BufferedResponse implements HttpBufferedResponse {

    public final String output;
    public final int responseCode;

    /**
     * The provider argument is not stored.
     */
    public BufferedResponse(DefaultHttpProvider provider, int code, String output) {
        this.responseCode = code;
        this.output = output;

    }

    public byte[] getOutput() {
        if (output == null) {
            return null;
        }
        // Encodes with the platform default charset.
        return output.getBytes();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getError() {
        // No separate error body is kept, so callers get null here.
        return null;
    }
}
