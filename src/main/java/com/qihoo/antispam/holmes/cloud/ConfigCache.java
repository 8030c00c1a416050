/*
 * Keeps the last accepted server config reply in memory and in one file, along with its cloud_num,
 * and supplies the bundled default when nothing is cached. init must run first, because saveConfig
 * and loadConfig use the path it builds.
 */
package com.qihoo.antispam.holmes.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.antispam.holmes.config.HolmesConfigDefaults;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.util.IoUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {
    public static String cachedConfig = "";     // 云端的缓存
    public static int cloudNum;
    public static int defaultCloudNum = 0;
    public static String cacheFilePath;
    public static boolean initialized = false;

    public static void init(Context context) {
        if (initialized) {
            return;
        }
        // The path sits beside the files dir under .sdk and includes the SDK version, so each SDK
        // version has its own cache.
        cacheFilePath = context.getFilesDir().getParent() + File.separator + ".sdk/." + SdkConstants.sdkVersion + "hcc";

        File parent = new File(cacheFilePath).getParentFile();
        if (null != parent && !parent.exists()) {
            parent.mkdirs();
        }

        loadConfig();
        initialized = true;
    }

    /**
     * Invalid JSON gives defaultCloudNum; valid JSON without cloud_num gives 0 through optInt.
     */
    public static int parseCloudNum(String config) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultCloudNum;
        }
        return jsonObject.optInt("cloud_num");
    }

    public static String getConfigOrDefault() {
        return TextUtils.isEmpty(cachedConfig)? HolmesConfigDefaults.cloudConfigJson : cachedConfig;
    }

    public static int getCloudNum() {
        return cloudNum;
    }

    public static boolean saveConfig(String config) {
        int newNum = parseCloudNum(config);
        // Only a strictly higher number replaces the cache. With cloudNum 5, an incoming 5 is
        // ignored and true is returned without writing.
        if (newNum > cloudNum) {
            cloudNum = newNum;
            cachedConfig = config;
            return IoUtils.writeBytesAtomic(cacheFilePath, config.getBytes());
        }
        return true;
    }

    public static String loadConfig() {
        cachedConfig = IoUtils.readTextFromPath(cacheFilePath);
        // An empty read resets the number to the default, so any numbered reply can replace it.
        if (!TextUtils.isEmpty(cachedConfig)) {
            cloudNum = parseCloudNum(cachedConfig);
        } else {
            cachedConfig = "";
            cloudNum = defaultCloudNum;
        }
        return cachedConfig;
    }

}
