/*
 * Abstracts HTTP GET and POST calls with headers, each returning a buffered response; failures
 * surface as exceptions.
 */
package com.qihoo.sdk.report;

import java.util.Map;

/**
 * 类: HttpBufferedProvider <br/>
 * 功能: 网络请求 <br/>
 */
public interface HttpBufferedProvider {

    HttpBufferedResponse doGet(String url, Map<String, String> headers) throws Exception;

    HttpBufferedResponse doPost(String url, Map<String, String> headers, byte[] content) throws Exception;
}
