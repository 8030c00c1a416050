package com.qihoo.antispam.holmes.config;

import android.util.Base64;

/**
 * The cloud config used before the server has sent one, in the server's envelope (code 0, the
 * config as Base64 "data"), and the device models on which nothing is collected.
 */
public class HolmesConfigDefaults {
    private static final String defaultConfig = "{\"config_time\":\"\",\"cloud_config_version\":\"0\","
            + "\"aes_key\":\"\",\"risk_characteristics\":\"\",\"devices_info\":{\"commands\":\"\",\"files\":\"\","
            + "\"class_field\":[{\"class\":\"Build\",\"fields\":[\"nq17:1\",\"nq19:1\",\"nq20:1\",\"nq26:1\",\"nq27:1\",\"nq28:1\"]},"
            + "{\"class\":\"DisplayMetrics\",\"fields\":[\"nq6:1\",\"nq7:1\"]}]}}";

    public static final String cloudConfigJson = "{\"code\":0,\"data\":\""
            + Base64.encodeToString(defaultConfig.getBytes(), Base64.NO_WRAP) + "\"}";

    /**
     * Empty, so no model is excluded.
     */
    public static String[] deviceModels = {};
}
