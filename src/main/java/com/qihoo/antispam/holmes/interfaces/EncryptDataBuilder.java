package com.qihoo.antispam.holmes.interfaces;

import android.content.Context;

import org.json.JSONObject;

/**
 * Turns the collected payload into the encrypted fields of the upload, written into out.
 */
public interface EncryptDataBuilder {
    /**
     * The result goes into out rather than a return value; payload is only read.
     */
    void buildEncryptData(Context context, JSONObject payload, JSONObject out);
}
