package com.qihoo.sdk.report;

import android.app.Service;

/**
 * Callback invoked with a Service instance once it is available.
 */
public interface NetWorkServiceCallBack {
    /**
     * Service 回调
     * @param service Service
     */
    void call(Service service);
}
