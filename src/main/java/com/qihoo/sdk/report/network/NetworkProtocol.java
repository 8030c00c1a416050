package com.qihoo.sdk.report.network;

import android.content.Context;

import java.io.IOException;

/**
 * Transport for report payloads; send throws IOException on transport failure.
 */
public interface NetworkProtocol {
    int getNetworkId();

    SendResult send(Context context, String body) throws IOException;
}
