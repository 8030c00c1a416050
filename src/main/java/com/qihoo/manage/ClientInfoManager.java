/*
 * Fetches the client's basic info from the host process through a HostWrapper call whose reply
 * Bundle carries a JSON string, and keeps the parsed ClientInfo in a static field. Each getter
 * goes through getClientInfo. The first getter call triggers the host query, and later calls reuse
 * the cached object. Until a usable reply arrives, the getters return an empty string and the
 * query runs again on the next call. initLogUtils is a separate host query that sets the Logger's
 * three switches.
 */
package com.qihoo.manage;

import app.constants.AppConstants;
import app.common.info.ClientInfo;
import app.ipc.HostWrapper;
import host.resources.internal.HostResources;
import app.util.Logger;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfoManager {
    /**
     * Null until a host reply parses as JSON; once set, getClientInfo returns it without querying
     * the host again.
     */
    public static ClientInfo clientInfo; //当前client的基本信息

    /**
     * Returns the cached info, or queries the host when nothing is cached. Returns null if the
     * host wrapper is missing, the call throws or the result does not parse; the cache stays
     * empty, so a later call tries again.
     */
    public static ClientInfo getClientInfo() {
        if (clientInfo == null) {
            Bundle bundle = null;
            HostWrapper hostWrapper = HostResources.instance.getHostWrapper();
            if (hostWrapper != null) {
                try {
                    // Any failure of the cross-process call is swallowed, which leaves bundle null
                    // and skips the parse below.
                    bundle = hostWrapper.call("METHOD_GET_CLIENT_INFO", AppConstants.appPackageName, new Bundle());
                } catch (Throwable ignored) {
                }
            }
            JSONObject json = null;
            if (bundle != null) {
                try {
                    json = new JSONObject(bundle.getString("KEY_HOST_RESULT"));
                } catch (JSONException ignored) {
                }
            }
            if (json != null) {
                ClientInfo tempClientInfo = new ClientInfo();
                // optString gives an empty string for an absent key, so a reply missing a field
                // still yields a ClientInfo with that field set to empty text.
                tempClientInfo.pkgName = json.optString("pkgName");
                tempClientInfo.versionCode = json.optString("version_code");
                tempClientInfo.versionName = json.optString("version_name");
                tempClientInfo.imei = json.optString("imei");
                tempClientInfo.imeiMd5 = json.optString("imei_md5");
                tempClientInfo.imei2 = json.optString("imei2");
                json.optString("model");
                json.optString("brand");
                json.optString("oem");
                json.optString("os");
                json.optString("channel");
                json.optString("sn");
                json.optString("apkChannel");
                json.optString("cpu");
                json.optString("abi");
                json.optString("abi2");
                json.optString("screenSize");
                json.optBoolean("is360Os");
                json.optBoolean("isSupportWebp");
                json.optBoolean("isTestHost");
                json.optString("status2");
                json.optString("vid");
                json.optString("pid");
                json.optDouble("lcdSize");
                tempClientInfo.androidId = json.optString("androidId");
                json.optString("buildId");
                json.optString("authGuideRomAdaptedStatus");
                json.optString("svnRelativeUrl");
                json.optString("svnRevision");
                json.optString("buildTaskId");
                tempClientInfo.oaid = json.optString("oaid");
                tempClientInfo.serialNum = json.optString("serialNum");
                boolean isSuccessToRetrieveInfo = true; //在获取到JSON的情况下，视为获取clientInfo实例成功

                if (isSuccessToRetrieveInfo) {
                    // Only a fully filled instance is stored, so every later call skips the host
                    // query.
                    clientInfo = tempClientInfo;
                }
            }
        }
        return clientInfo;
    }

    /**
     * Like each getter below, returns an empty string when no client info could be fetched, and
     * otherwise the stored field.
     */
    public static String getPkgName() {
        String pkgName = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            pkgName = clientInfo.pkgName;
        }
        return pkgName;
    }

    public static String getVersionCode() {
        String versionCode = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            versionCode = clientInfo.versionCode;
        }
        return versionCode;
    }

    public static String getIMEI() {
        String IMEI = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            IMEI = clientInfo.imei;
        }
        return IMEI;
    }

    public static String getIMEIMd5() {
        String IMEIMd5 = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            IMEIMd5 = clientInfo.imeiMd5;
        }
        return IMEIMd5;
    }

    public static String getIMEI2() {
        String IMEI2 = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            IMEI2 = clientInfo.imei2;
        }
        return IMEI2;
    }

    public static String getAndroidId() {
        String AndroidId = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            AndroidId = clientInfo.androidId;
        }
        return AndroidId;
    }

    public static String getSerialNum() {
        String serialNum = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            serialNum = clientInfo.serialNum;
        }
        return serialNum;
    }

    public static String getVersionName() {
        String versionName = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            versionName = clientInfo.versionName;
        }
        return versionName;
    }

    public static String getOAID() {
        String OAID = "";
        ClientInfo clientInfo = getClientInfo();
        if (clientInfo != null) {
            OAID = clientInfo.oaid;
        }
        return OAID;
    }

    /**
     * Asks the host for real-time log settings and passes the three flags to Logger.configure.
     */
    public static void initLogUtils() {
        // Starts as an empty Bundle, not null. If there is no host wrapper or the call throws,
        // getBoolean on the missing keys gives false, so all three switches end up off; only a
        // null reply from the host turns them all on.
        Bundle bundle = new Bundle();
        HostWrapper hostWrapper = HostResources.instance.getHostWrapper();
        if (hostWrapper != null) {
            try {
                Bundle reqBundle = new Bundle();
                reqBundle.putString("GET_REALTIME_INFO_ITEM_KEY", "REALTIME_KEY_LOG");
                bundle = hostWrapper.call("METHOD_GET_REALTIME_INFO", AppConstants.appPackageName, reqBundle);
            } catch (Throwable ignored) {
            }
        }
        // 宿主返回null时均为true
        Logger.configure(bundle != null ? bundle.getBoolean("REALTIME_KEY_LOG_IS_DEBUG") : true,
                bundle != null ? bundle.getBoolean("REALTIME_KEY_LOG_CAN_LOG") : true,
                bundle != null ? bundle.getBoolean("REALTIME_KEY_LOG_WRITE_FILE") : true);
    }
}
