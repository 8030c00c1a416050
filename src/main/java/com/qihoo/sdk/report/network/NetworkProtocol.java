package com.qihoo.sdk.report.network;

import android.content.Context;

import java.io.IOException;

/**
 * Transport for report payloads; post throws IOException on transport failure.
 */
public interface NetworkProtocol {
    int getType();

    SendResult post(Context context, String str) throws IOException;
}
