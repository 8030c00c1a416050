/*
 * Fetches the cloud configuration for the SDK, decides when to fetch it again, and spreads the
 * parsed values into static fields, the shared DetectConfig, SdkConstants and the "holmes"
 * SharedPreferences. A PolicyHolder callback asks shouldUpdate whether to run, then calls
 * runUpdateCycle, which calls updateConfigOnce and may then check and load a patch.
 * updateConfigOnce either parses the local cache (offline cache mode) or sends a GET. It then
 * records the HTTP status in preferences and reads the result code from the body through
 * processResponse. When that code is 0, dispatchResultCode parses the config. lastConfigHash and
 * the static fields carry state across cycles, and a hash of 0 means no config has been parsed
 * yet.
 */
package com.qihoo.antispam.holmes.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.holmes.config.HolmesConfigDefaults;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.holmes.events.BinDirectory;
import com.qihoo.antispam.holmes.events.ConditionLock;
import com.qihoo.antispam.holmes.net.HttpClient;
import com.qihoo.antispam.holmes.patch.PatchManager;
import com.qihoo.antispam.util.DeviceInfo;
import com.qihoo.antispam.util.HolmesLogger;
import com.qihoo.antispam.util.HttpUtil;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConfigUpdater {

    /**
     * Result codes the config server puts in the "code" field of its JSON reply; any other code is
     * logged as unknown by dispatchResultCode.
     */
    private static enum ConfigResultCode {

        /* Configuration request succeeded */
        CONFIG_SUCESS(0),
        /* Configuration request not supported */
        CONFIG_NOTSUPPORT(2),
        /* Local configuration is already the latest, There is no need to update */
        CONFIG_NEWEST(3);
        public int code;

        private ConfigResultCode(int code)
        {
            this.code = code;
        }

        public static int codeOf(ConfigResultCode type)
        {
            return type.code;
        }
    }

    
    public DetectConfig config;
    public final ExecutorService executor;
    /**
     * Hooks this updater into PolicyHolder: shouldUpdate is the gate and runUpdateCycle is the
     * work; onResult always reports false.
     */
    public PolicyHolder.ResultCallback listener = new PolicyHolder.ResultCallback(){

        @Override
        public boolean shouldExecute() {
            return CloudConfigUpdater.this.shouldUpdate();
        }

        @Override
        public int execute() {
            return CloudConfigUpdater.this.runUpdateCycle();
        }

        @Override
        public boolean onResult(Object arg) {
            return false;
        }};;

    /**
     * Preference key for the last fetch status: 0 after an HTTP 200, -1 after a non-200 reply or a
     * failed cycle. A -1 lets shouldUpdate skip the interval.
     */
    public final String configStatusKey = "get_config_status";

    /**
     * These static fields are shared by every instance and keep their values for the life of the
     * process; parseConfig only overwrites them with non-empty values.
     */
    public static String devicesInfo; // devices_info中的内容
    public static String commands; // 厂商指令匹配
    public static String files; // 厂商文件匹配
    public static String riskCharacteristics; // 风险特征
    public static String aesKey; // aes加密密钥
    public static String byCode; // 云端判定代码
    public static String cloudConfigVersion; // cloud_config_version
    public static String configTime; // config_time;
    public static boolean configUpdated = false; // 标识配置已更新
    public static boolean firstRun = true; // 标识第一次运行
    /**
     * 0 means nothing has been parsed yet; restoreCachedConfig and processResponse both test for
     * it.
     */
    public int lastConfigHash = 0; // config内容的hash值存储
    /**
     * Hash of the bundled default config, so isHashChanged can tell a fallback to the default
     * apart from a real update.
     */
    public int defaultConfigHash = HolmesConfigDefaults.cloudConfigJson.hashCode();
    public String respString = null;
    public final SharedPreferences prefs;  // sp存储
    public int errorCount = 0; // 错误计数
    public BinDirectory binDirectory;

    public ConditionLock fetchLock = new ConditionLock();

    public CloudConfigUpdater(DetectConfig holmesConfig, ExecutorService pool) {
        config = holmesConfig;
        executor = pool;

        prefs        = config.context.getSharedPreferences("holmes",Context.MODE_PRIVATE);

    }

    /**
     * The flag is only set here and never cleared in this class, so isUpdated stays true once any
     * config has parsed.
     */
    public void markUpdated() {
        if (!configUpdated) {
            configUpdated = true;
        }
    }


    /**
     * Returns false for the same string as last time, and also for the bundled default once a
     * config is in place. With lastConfigHash 0 the default still counts as changed, so it is
     * parsed on first run, but after a server config it does not replace it.
     */
    public boolean isHashChanged(int configHash) {
        // 与上次相同，或已有配置时收到默认配置，视为未变化
        if (configHash == lastConfigHash) return false;
        if (configHash == defaultConfigHash && lastConfigHash != 0) {
            return false;
        }

        HolmesLogger.debug(null, "update config hash is %d", configHash);
        return true;
    }

    private void setLastConfigHash(int configHash) {
        lastConfigHash = configHash;
    }

    public boolean isUpdated() {
        return configUpdated;
    }


    /**
     * Timestamp sent as the "chs" request parameter, in the device's default time zone; a new
     * formatter is built per call because SimpleDateFormat is not thread-safe.
     */
    public String getFormattedTime() {
        Date date = new Date();
        SimpleDateFormat tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return tmp.format(date);
    }



    public synchronized boolean isInModelList() {
        boolean res = false;
        String model = Build.MODEL;

        // Matches when Build.MODEL is empty or equals a listed model exactly (case-sensitive). An
        // empty model matches as soon as the list has any entry, while an empty list always gives
        // false.
        for (String device : HolmesConfigDefaults.deviceModels)
            if (TextUtils.isEmpty(model) || (model != null && model.equals(device))) {
                res = true;
                break;
            }

        return res;
    }

    /**
     * Always returns 0; the outcome is recorded in preferences and the static fields instead.
     * Preference writes share one editor and are applied at the end, even after an exception.
     */
    public int updateConfigOnce() {
        SharedPreferences.Editor editor = prefs.edit();
        long cloudVersion = prefs.getLong("cv", 0);

        try {
            HttpClient.HttpResponse resp;

            // In offline cache mode no request is made. The cache is parsed, but only while no
            // config is loaded, and the method returns before the final apply, which
            // restoreCachedConfig does itself.
            if (restoreCachedConfig(editor)) return 0;

            // cv is the cloud_config_version_num saved by the last successful parse, or 0 before
            // any.
            Map params = buildRequestParams(cloudVersion);

            // request
            resp = HttpClient.get(SdkConstants.configUrl,
                    params);

            // 处理响应
            handleResponse(resp, editor);

            // 处理返回结果内容，如果获取到了code=0，那么去更新config
            boolean isConfigChanged = processResponse(resp);

            // False only for code 3 when a config is already loaded, in which case nothing is
            // parsed.
            if (isConfigChanged) {
                dispatchResultCode(editor);
            }
        } catch (Throwable e) {
            String osVersion = Build.VERSION.RELEASE;
            String sdkVersion = SdkConstants.sdkVersion;
            String modleName = Build.MODEL;
            String errorString = e.toString();
            String errMsg = "updateConfigOnce_error:sdkver:"+ sdkVersion +":Devicemodel:" +
                    modleName + ":OsVersion:"+ osVersion +":error:" + errorString;
            // The error report is a POST to a separate URL and is skipped in offline mode, so
            // nothing goes to the network there.
            if (!config.offlineMode) {
                HttpUtil.doHttpRequest("POST", SdkConstants.errorReportUrl, errMsg.getBytes());
            }

            HolmesLogger.error(null, "updateConfigOnce_error：%s",errMsg);
            e.printStackTrace();
        }


        editor.apply();
        return 0;
    }



    /**
     * The checks run in order: debug mode, then the first call in the process (firstRun is
     * static), then a failed last fetch. Each of these forces an update before the interval is
     * looked at.
     */
    private boolean shouldUpdate() {
        if (config.debugMode) { // debugmode has no interval.
            HolmesLogger.debug(null, "%s", "skip interval check by debugMode");
            return true;
        }

        if (firstRun) {
            firstRun = false;
            return true;
        }

        try {
            int getconfigStatus = prefs.getInt("get_config_status", 0);
            if (-1 == getconfigStatus) { // only get fail ,can ignore interval
                HolmesLogger.error(null, "%s", "getconfigstatus->" + getconfigStatus);
                return true;
            }

            // lut is written by markSuccess only on HTTP 200, so failed fetches do not restart the
            // timer.
            long lastUpdateTime = prefs.getLong("lut", 0);
            HolmesLogger.debug(null, "%s", "shouldUpdate lastUpdateTime->" + lastUpdateTime);

            int updateInterval = prefs.getInt("ui",
                    SdkConstants.updateInterval);
            HolmesLogger.debug(null, "%s","shouldUpdate updateInterval->" + updateInterval);

            long curTime = System.currentTimeMillis();
            HolmesLogger.debug(null, "%s","shouldUpdate CurrentTime->" + curTime);

            // Compares elapsed milliseconds with the stored interval. With lut 1000, ui 600000 and
            // now 500000, 499000 < 600000 gives false. An exception from preferences also ends in
            // false.
            if ((curTime - lastUpdateTime) >= updateInterval) {

                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Synchronized on this, so overlapping cycles run one after another. It returns 0 without any
     * request while offline or while isCollection is set, which dispatchResultCode does on code 2,
     * so that reply stops later fetches.
     */
    public int runUpdateCycle() {

        synchronized (this) {

            if (config.offlineMode || config.isCollection) {
                HolmesLogger.debug(null, "%s", "skip by offlineMode or NotCollection");
                return 0;
            }

            int updateRet = 0;
            try {


                updateRet = updateConfigOnce();


                // sdkPatch and fix are only set by parseConfig, so the patch step runs only after
                // a parsed config has carried sdk_patch 1 and a URL.
                if (!config.fix.isEmpty() && config.sdkPatch == 1) {
                    PatchManager.getInstance().setServerUrl(config.fix);
                    PatchManager.getInstance().checkUpdate();
                    PatchManager.getInstance().loadPatch();
                }



            } catch (Throwable e) {
                HolmesLogger.error(e,"updateConfigOnce2 execute");
                // Marks the fetch as failed so the next shouldUpdate ignores the interval.
                prefs.edit().putInt(configStatusKey, -1).apply();
                e.printStackTrace();
            }

            HolmesLogger.debug(null, "%s", "shouldWaitUpdate1 ret");

            return updateRet;
        }
    }



    /**
     * Only records the status; updateConfigOnce goes on to read the body whatever the status was.
     */
    private void handleResponse(HttpClient.HttpResponse resp, SharedPreferences.Editor editor) {

        if (HttpURLConnection.HTTP_OK != resp.code) { // not 200
            handleError(resp, editor);
        } else { // 200

            markSuccess(resp, editor);
        }

        // Applied here as well as at the end of updateConfigOnce, so the status is kept even if
        // parsing later throws.
        editor.apply();

    }

    /**
     * 获取上报时间区间 upi根据参数设置会有所变化
     * @return upi
     */
    public int getUploadInterval() {
        int upi = 0;

        // In debug mode there is no upload interval.
        if (config.debugMode) {
            return upi;
        }

        // upi holds the last parsed log_profile_upload_interval.
        upi = prefs.getInt("upi",
                SdkConstants.uploadInterval);

        return upi;
    }

    /**
     * Expects an outer JSON whose "data" is Base64 of an inner JSON. Returns true without parsing
     * when the hash is unchanged. Returns false on empty input, a null editor or any parse error;
     * the hash is then not stored, so the same string is tried again next time. Writes go to the
     * caller's editor, and the caller applies them.
     */
    public boolean parseConfig(String configstr, SharedPreferences.Editor editor) {
        if (TextUtils.isEmpty(configstr) || editor == null) {
            return false;
        }

        int configHash = configstr.hashCode();
        if (!isHashChanged(configHash)) {
            return true;
        }

        try {
            JSONObject config_js = new JSONObject(configstr);

            String Encdata = config_js.getString("data");
            if (TextUtils.isEmpty(Encdata))
                return false;
            byte[] cordsrs = Base64.decode(Encdata.getBytes("UTF-8"),
                    Base64.NO_WRAP);
            // Decoded with the platform default charset.
            String decdatastr = new String(cordsrs);

            if (TextUtils.isEmpty(decdatastr))
                return false;
            JSONObject decdatajs = new JSONObject(decdatastr);

            // getString and getJSONObject throw when a key is missing, so config_time,
            // cloud_config_version, devices_info, commands, files, risk_characteristics and
            // aes_key are required. Fields assigned before a missing key keep their new values.
            configTime = decdatajs.getString("config_time");
            HolmesLogger.debug(null, "config_time : %s", configTime);
            cloudConfigVersion = decdatajs.getString("cloud_config_version");
            HolmesLogger.debug(null, "m_cloud_config_version : %s", cloudConfigVersion);

            JSONObject deviceinfo_js = decdatajs.getJSONObject("devices_info");
            if (null == deviceinfo_js)
                return false;
            HolmesLogger.debug(null, "devices_info : %s", deviceinfo_js.toString());




            // sdk_patch needs sdk_patchinfo_url in the same object, or the whole parse fails.
            if(decdatajs.has("sdk_patch")){
                config.sdkPatch = decdatajs.getInt("sdk_patch");
                config.fix = decdatajs.getString("sdk_patchinfo_url");

            }
            if(decdatajs.has("is_Crash")){
                config.crashEnabled = decdatajs.getInt("is_Crash");
            }

            String enccommands = deviceinfo_js.getString("commands");   // 拿出commands,files,risk_characteristics字段准备下一步解密
            String encfiles = deviceinfo_js.getString("files");
            String encrisk = decdatajs.getString("risk_characteristics");

            HolmesLogger.debug(null, "m_enccommands : %s", enccommands);
            HolmesLogger.debug(null, "m_encfiles : %s", encfiles);
            HolmesLogger.debug(null, "m_encrisk_characteristics : %s", encrisk);
            String encAesKey = decdatajs.getString("aes_key");   // 拿出aesKey，一般存在则更新

            String encByCode = null;
            if (decdatajs.has("bycode")) {
                encByCode = decdatajs.getString("bycode");
            }



            // An empty value leaves the previous one in place rather than clearing it.
            if (!TextUtils.isEmpty(encAesKey)) {
                aesKey = encAesKey;
            }

            if (!TextUtils.isEmpty(encByCode)) {
                byCode = encByCode;
            }

            if (!TextUtils.isEmpty(enccommands)) {
                commands = enccommands;
            }

            if (!TextUtils.isEmpty(encfiles)) {
                files = encfiles;
            }

            if (!TextUtils.isEmpty(encrisk)) {
                riskCharacteristics = encrisk;
            }
            // log_profile_upload_interval
            if (decdatajs.has("log_profile_upload_interval")) {
                // Each interval goes both into preferences, for later runs, and into SdkConstants,
                // for this process.
                editor.putInt("upi",
                        decdatajs.getInt("log_profile_upload_interval"));
                SdkConstants.uploadInterval = decdatajs
                        .getInt("log_profile_upload_interval");


            }

            // cloud_server_update_interval
            if (decdatajs.has("cloud_server_update_interval")) {
                editor.putInt("ui", decdatajs
                        .getInt("cloud_server_update_interval"));

                SdkConstants.updateInterval = decdatajs
                        .getInt("cloud_server_update_interval");


            }

            // devices_info
            if (decdatajs.has("devices_info")) {
                // Always true here, since devices_info was already required above.
                devicesInfo = deviceinfo_js.toString();
            }

            // sdk_need_update
            decdatajs.has("sdk_need_update");

            if (decdatajs.has("sdk_update_info")) {
                editor.putString("u",
                        decdatajs.getString("sdk_update_info"));
            }

            // Stays 0 when the key is missing; that 0 is saved as cv and sent on the next request.
            long currentCloudVersionNum = 0;
            // cloud_config_version_num
            if (decdatajs.has("cloud_config_version_num")) {
                currentCloudVersionNum = decdatajs.getLong("cloud_config_version_num");
            }

            if (decdatajs.has("isLogUrlSwitch")) {
                config.isLogUrlSwitch = decdatajs.getInt("isLogUrlSwitch");
            }

            if (decdatajs.has("logurl")) {
                SdkConstants.logUrl = decdatajs.getString("logurl");
            }

            if (decdatajs.has("ishttp")) {
                config.isHttp = decdatajs.getInt("ishttp");
            }

            if(decdatajs.has("Authoritymonitoring")){
                config.authMonitTime = decdatajs.getLong("Authoritymonitoring");
            }
            if(decdatajs.has("imi")){
                DeviceInfo.defaultMaxTimes = decdatajs.getInt("imi");
            }
            // DynamicFieldTime 以秒为单位，转换为毫秒
            if(decdatajs.has("DynamicFieldTime")){
                // Converts seconds to milliseconds, e.g. 30 becomes 30000.
                PeriodicTask.getInstance().setDynamicFieldTime(decdatajs.getInt("DynamicFieldTime")*1000);
            }

            if(decdatajs.has("EventFieldTime")){
                config.trigFieldTime = decdatajs.getLong("EventFieldTime");
            }

            editor.putLong("cv", currentCloudVersionNum);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

        // Reached only when every step succeeded. Storing the hash afterwards means a string that
        // failed is never treated as already applied.
        markUpdated();
        setLastConfigHash(configHash);

        return true;
    }

    private void handleError(HttpClient.HttpResponse resp, SharedPreferences.Editor editor) {
        // 如果错误，获取次数+1请求的时候会判断
        editor.putInt(configStatusKey, -1);
        // The counter lives in separate preferences, and the HTTP code is stored as the last GET
        // error.
        NetExpStats.recordGetFailure(resp.code);
    }

    /**
     * Parses respString again, which processResponse may have replaced with the cache or default.
     * Returns parseConfig's result for code 0 and false otherwise; updateConfigOnce ignores the
     * value.
     */
    private boolean dispatchResultCode(SharedPreferences.Editor editor) throws JSONException {
         HolmesLogger.debug(null, "updateConfigOnce grespStr %s",  respString);
         JSONObject codeObj = new JSONObject(respString);
         int code = codeObj.optInt("code");
         if (ConfigResultCode.codeOf(ConfigResultCode.CONFIG_NOTSUPPORT) == code) {

             //不支持配置，不需要继续采集
             config.isCollection = true;

             HolmesLogger.debug(null, "%s","mIscollection = true");

         } else if (ConfigResultCode.codeOf(ConfigResultCode.CONFIG_SUCESS) == code) {

             return parseConfig(respString,editor);
         } else { // unknow code
             HolmesLogger.error(null, "unknow code:%d",code);
         }
        return false;
    }

    /**
     * Most values come straight from DetectConfig; cloudnum tells the server which cached config
     * number the device holds.
     */
    public Map buildRequestParams(long cloudVersion) {

        Map param = new HashMap();

        param.put("gorganization", config.gorganization);
        param.put("appkey", config.appKey);
        param.put("productId", config.productId);
        param.put("m2", config.m2);
        param.put("m1", config.m1);
        param.put("channel", config.channel);
        param.put("package", config.packageName);
        param.put("osv", config.serverOs);
        param.put("cv", String.valueOf(cloudVersion));
        param.put("devicemodel", config.serverDeviceModel);
        param.put("appVersion", config.appVersion);
        param.put("sdkver", config.sdkVersion);
        param.put("sdkUpdateVersion", String.valueOf(config.sdkUpdateVersion));
        param.put("chs", getFormattedTime());
        param.put("cloudnum",String.valueOf(ConfigCache.cloudNum));

        return param;
    }

    public static int parseResultCode(String configstr) throws JSONException {
        JSONObject codeObj = new JSONObject(configstr);
        // optInt yields 0 when "code" is missing, and 0 is read as success.
        return codeObj.optInt("code");
    }

    /**
     * Returns whether offline cache mode is on, which tells updateConfigOnce to stop. The cache or
     * bundled default is parsed only while lastConfigHash is 0, so later cycles do nothing more.
     */
    private boolean restoreCachedConfig(SharedPreferences.Editor editor) {
        if (config.offlineCache && lastConfigHash == 0) {
            if (!parseConfig(ConfigCache.getConfigOrDefault(),editor))
                HolmesLogger.error(null, "%s","decryptCloudConfig fail");
            editor.apply();
        }
        return config.offlineCache;
    }
    private void markSuccess(HttpClient.HttpResponse resp, SharedPreferences.Editor editor) {
        
        editor.putInt(configStatusKey, 0);
        editor.putLong("lut", System.currentTimeMillis());
    }

    /**
     * Returns false only when the server says the config is newest and one is already loaded. An
     * empty body falls back to the cache or bundled default, whose code is used but which is not
     * saved back. A code 0 reply from the server goes to ConfigCache, which keeps it only if its
     * cloud_num is higher. On code 3 with nothing loaded yet, the cache or default replaces the
     * body so dispatchResultCode has something to parse.
     */
    private boolean processResponse(HttpClient.HttpResponse resp) throws JSONException {
        // 服务器返回内容
        respString = resp.getText();
        boolean isConfigChanged = true;
        boolean bGetCode = true;  // 转请求时用于判断是否从cache解析出的code
        if (TextUtils.isEmpty(respString)) {
            respString = ConfigCache.getConfigOrDefault();
            bGetCode = false;
            HolmesLogger.error(null, "updateConfigOnce grespStr=null");
        }

        int resultCode = parseResultCode(respString);

        if (ConfigResultCode.codeOf(ConfigResultCode.CONFIG_NEWEST) == resultCode) {
             // 检查是否是首次运行
            if (lastConfigHash == 0) {
                // 首次运行时使用本地配置
                respString = ConfigCache.getConfigOrDefault();
            } else {
                isConfigChanged = false;
            }
        } else if (bGetCode && ConfigResultCode.codeOf(ConfigResultCode.CONFIG_SUCESS) == resultCode ){
            ConfigCache.saveConfig(respString);
        }
        return isConfigChanged;
    }
}
