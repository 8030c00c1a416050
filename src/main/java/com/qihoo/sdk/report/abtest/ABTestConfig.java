/*
 * Holds the settings used to start A/B test splitting and carries them across a Parcel, for
 * example inside the extras Bundle that ABTestProvider.call unpacks for METHOD_INIT. The
 * no-argument constructor creates an empty extras Bundle, while customLabels starts as null.
 */
package com.qihoo.sdk.report.abtest;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import abtest.client.ConfigCreator;

/**
 * ABTest 初始化配置类
 */
public class ABTestConfig implements Parcelable {
    /**
     * ABTestListener 用于监听 ABTestSnapshot 发生变化的事件
     */
    public ABTestListener listener;
    public boolean enableMultiProcess = false;
    public boolean enableIntegrateMode = false;
    public String appKey;
    public String channel;
    public String userId;
    public Bundle extras;
    public Bundle customLabels;

    public ABTestConfig() {
        extras = new Bundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }

        dest.writeByte((byte) (enableMultiProcess ? 1 : 0));
        dest.writeByte((byte) (enableIntegrateMode ? 1 : 0));
        dest.writeString(appKey);
        dest.writeString(channel);
        dest.writeString(userId);
        dest.writeBundle(extras);
        dest.writeBundle(customLabels);
    }

    public ABTestConfig(Parcel in) {
        enableMultiProcess = in.readByte() != 0;
        enableIntegrateMode = in.readByte() != 0;
        appKey = in.readString();
        channel = in.readString();
        userId = in.readString();
        extras = in.readBundle(ABTestConfig.class.getClassLoader());
        customLabels = in.readBundle(ABTestConfig.class.getClassLoader());
    }

    public static final Creator<ABTestConfig> CREATOR = new ConfigCreator();
}
