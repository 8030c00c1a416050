package com.qihoo.sdk.report;

/**
 * 类: HttpBufferedResponse <br/>
 * 功能: 描述一个网络请求的接口 <br/>
 */
public interface HttpBufferedResponse {

    /**
     * Response status code, read alongside the buffered body and error bytes.
     */
    int getResponseCode();

    byte[] getOutput();

    byte[] getError();
}
