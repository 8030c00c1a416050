package com.qihoo.antispam.holmes.info;

import android.content.Context;
import android.os.Build;

import com.qihoo.antispam.holmes.config.DetectConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device part of the report header: OS, model, maker and the m1 id, with the time it was
 * built. Uploader copies these keys over the header it made.
 */
public class DeviceInfoHelper {
    /**
     * The "$" keys of the device part. OS version and model come from the config; SDK level, brand
     * and maker come from the running build. $time is in milliseconds since the epoch, taken when
     * this object is built.
     */
    public static JSONObject createAntiheroJsonObject(Context context, DetectConfig config) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("$os", "android");
        obj.put("$osVersion", config.osVersion);
        obj.put("$sdkInt", Build.VERSION.SDK_INT);
        obj.put("$model", config.deviceModel);
        obj.put("$brand", Build.BRAND);
        obj.put("$manufacturer", Build.MANUFACTURER);
        obj.put("$m1", config.m1);
        obj.put("$time", System.currentTimeMillis());
        return obj;
    }
}
