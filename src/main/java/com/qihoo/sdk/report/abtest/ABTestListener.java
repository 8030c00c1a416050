package com.qihoo.sdk.report.abtest;

/**
 * 监听 ABTestSnapshot 变化的接口
 */
public interface ABTestListener {
    /**
     * 实验更新时回调
     */
    void onTestsUpdated();
}
