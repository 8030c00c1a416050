package com.qihoo.antispam.holmes.events;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.qihoo.antispam.holmes.NativeModuleImpl;
import com.qihoo.antispam.holmes.cloud.CloudConfigUpdater;
import com.qihoo.antispam.holmes.cloud.ItemStates;
import com.qihoo.antispam.holmes.cloud.NetExpStats;
import com.qihoo.antispam.holmes.cloud.PeriodicTask;
import com.qihoo.antispam.holmes.cloud.PolicyHolder;
import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.holmes.net.HttpClient;
import com.qihoo.antispam.holmes.info.DeviceInfoCollector;
import com.qihoo.antispam.holmes.info.DeviceInfoHelper;
import com.qihoo.antispam.holmes.interfaces.EncryptDataBuilder;
import com.qihoo.antispam.robust.patch.annotaion.Modify;
import com.qihoo.antispam.util.ChsProvider;
import com.qihoo.antispam.util.ConfigValueReader;
import com.qihoo.antispam.util.HolmesLogger;
import com.qihoo.antispam.util.HttpUtil;
import com.qihoo.antispam.util.PermissionUtils;

import internal.util.text.builder.PathUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Uploader {
    public static boolean firstRun = true;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean started = false;
    public final DetectConfig holmesConfig;
    public final CloudConfigUpdater uploadPolicy;
    public final SharedPreferences holmesPrefs;
    public SharedPreferences netexpPrefs;
    public final EncryptDataBuilder encryptor;
    public final String postLogStatusKey = "post_log_status";
    public final String pmsKey = "pms";

    public static String getHostByIndex(int i) {
        String url;
        // Index 0 and any index other than 1 give the primary URL. Index 1 gives the alternate
        // URL, or the primary one if the alternate is empty.
        if (i == 0) {
            url = SdkConstants.uploadUrl;
        } else if (1 == i) {
            url = SdkConstants.alternateUploadUrl;
        } else {
            url = "";
        }
        // The empty-string fallback means this method never returns an empty URL unless the
        // primary one is empty too.
        return TextUtils.isEmpty(url) ? SdkConstants.uploadUrl : url;
    }

    /**
     * Both preference files are private to the app. The saved permission snapshot is loaded here,
     * so the first shouldUpload compares against the last run rather than an empty state.
     */
    public Uploader(final CloudConfigUpdater uploadPolicy, final DetectConfig holmesConfig, final EncryptDataBuilder encryptor) {
        this.uploadPolicy = uploadPolicy;
        this.holmesConfig = holmesConfig;
        this.holmesPrefs = holmesConfig.context.getSharedPreferences("holmes", Context.MODE_PRIVATE);
        this.netexpPrefs = holmesConfig.context.getSharedPreferences("netexp", Context.MODE_PRIVATE);
        this.encryptor = encryptor;
        ItemStates.init(holmesConfig.context);
        ItemStates.loadStates(this.holmesPrefs.getString(pmsKey, ""));
    }

    /**
     * 构造json头部数据
     * @return
     * @throws JSONException
     */
    private JSONObject buildHeaderJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("$appkey", holmesConfig.appKey);
        json.putOpt("$channel", holmesConfig.channel);
        json.put("$package", holmesConfig.packageName);
        json.put("$appVersion", holmesConfig.appVersion);
        json.put("$sdkVersion", holmesConfig.sdkVersion);
        json.put("$sdkInstanceId", holmesConfig.sdkInstanceId);
        // This reads the "uploadTimes" preference that markPostSuccess bumps. It is not the
        // counter kept by incrementUploadTimes.
        json.putOpt("$times", holmesPrefs.getLong("uploadTimes", 0L));
        json.put("$instanceId", holmesConfig.instanceId);
        json.put("$m2", holmesConfig.m2);
        return json;
    }

    /**
     * 构建上报数据
     * @return
     * @throws JSONException
     */
    private JSONObject buildPayload() throws JSONException {
        JSONObject antiheroObj = new JSONObject();
        JSONObject headerObj = buildHeaderJson();
        JSONObject encryptObj = new JSONObject();
        try {
            JSONObject antiheroInfo = DeviceInfoHelper.createAntiheroJsonObject(holmesConfig.context, holmesConfig);
            JSONObject newDeviceInfo = DeviceInfoCollector.collectDeviceInfo(holmesConfig.context, holmesConfig);
            if (!TextUtils.isEmpty(CloudConfigUpdater.configTime)) newDeviceInfo.put("cloud_config_time", CloudConfigUpdater.configTime);
            if (!TextUtils.isEmpty(CloudConfigUpdater.cloudConfigVersion)) newDeviceInfo.put("cloud_config_version", CloudConfigUpdater.cloudConfigVersion);
            antiheroInfo.put("new_info", newDeviceInfo);

            // Device keys are copied into the header after the header fields are set, so a device
            // key with the same name replaces the header value. putOpt with a null value removes
            // the key instead.
            for (Iterator iter = antiheroInfo.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                Object value = antiheroInfo.get(key);
                headerObj.putOpt(key, value);
            }
            antiheroObj.put("d", headerObj);

            // Each cloud field is attached only when non-empty, so an unset field is absent rather
            // than sent as an empty string.
            if (!TextUtils.isEmpty(CloudConfigUpdater.aesKey)) antiheroObj.put("aes_key", CloudConfigUpdater.aesKey);
            if (!TextUtils.isEmpty(CloudConfigUpdater.byCode)) antiheroObj.put("bycode", CloudConfigUpdater.byCode);
            if (!TextUtils.isEmpty(CloudConfigUpdater.commands)) antiheroObj.put("commands", CloudConfigUpdater.commands);
            if (!TextUtils.isEmpty(CloudConfigUpdater.files)) antiheroObj.put("files", CloudConfigUpdater.files);
            if (!TextUtils.isEmpty(CloudConfigUpdater.riskCharacteristics)) antiheroObj.put("risk_characteristics", CloudConfigUpdater.riskCharacteristics);
            encryptObj.put("$appkey", holmesConfig.appKey);
            // the key itself is kept out of the log
            HolmesLogger.debug(null, "m_NDK_DATA_AES_KEY=%s", TextUtils.isEmpty(CloudConfigUpdater.aesKey) ? "" : "***");
            HolmesLogger.debug(null, "m_NDK_DATA_COMMANDS=%s", CloudConfigUpdater.commands);
            HolmesLogger.debug(null, "m_NDK_DATA_FILES=%s", CloudConfigUpdater.files);
            HolmesLogger.debug(null, "m_NDK_DATA_RISK_CHARACTERISTICS=%s", CloudConfigUpdater.riskCharacteristics);

            // This works on a parsed copy, so removing aes_key for the log leaves the object being
            // encrypted untouched.
            JSONObject loggedOptions = new JSONObject(antiheroObj.toString());
            loggedOptions.remove("aes_key");
            HolmesLogger.logLong(null, "options=" + loggedOptions.toString());
            encryptor.buildEncryptData(holmesConfig.context, antiheroObj, encryptObj);
            HolmesLogger.debug(null, "buildEncryptData end");
        } catch (Throwable e) {
            HolmesLogger.error(null, "makePayload_error：%s", PathUtil.concat(buildInfoString(), ":", e.toString()));
            e.printStackTrace();
        }
        HolmesLogger.debug(null, "%s", "makePayload out");
        return encryptObj;
    }

    /**
     * 发送数据
     * @return
     * @throws MalformedURLException
     * @throws JSONException
     */
    private HttpClient.HttpResponse sendPayload() throws MalformedURLException, JSONException {
        JSONObject payload = buildPayload();
        HolmesLogger.debug(null, "makePayload end");
        byte[] body = buildBody(payload);
        DetectConfig config = holmesConfig;
        String url;
        // Host mode 1 always uses getHostByIndex(1). Every other mode picks by hostIndex, which
        // may switch hosts between calls.
        int hostMode = config.hostMode;
        if (1 == hostMode) {
            url = getHostByIndex(hostMode);
        } else {
            url = selectHostForIndex(config.hostIndex);
        }
        HttpClient.HttpResponse resp = HttpClient.post(url, body);
        // The test copy is sent after the real post with the same bytes. An exception here
        // discards the real response, and uploadOnce then reports -1.
        sendTestPayload(body);
        return resp;
    }

    private long incrementUploadTimes() {
        DetectConfig config = holmesConfig;
        long times = ConfigValueReader.getLong(config.context, config.appKey);
        ++times;
        ConfigValueReader.putLong(config.context, config.appKey, times);
        return times;
    }

    /**
     * Returns 0 on a 200 response and -1 on any other code or exception. Outside debug mode, an
     * exception also posts a report to the error URL.
     */
    private int uploadOnce() {
        Log.e("holmes", "uploadOnce in");
        int result = -1;
        try {
            HttpClient.HttpResponse res = sendPayload();
            result = handleResponse(res);
        } catch (Throwable e) {
            String info = PathUtil.concat(buildInfoString(), ":", e.toString());
            String sdkInfo = PathUtil.join(PathUtil.newBuilder("uploadOnce_error:sdkver:"), SdkConstants.sdkVersion, ":", info);

            if (!holmesConfig.debugMode) {
                HttpUtil.doHttpRequest("POST", SdkConstants.errorReportUrl, sdkInfo.getBytes());
            }
            HolmesLogger.error(null, "uploadOnce_error:%s", sdkInfo);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports whether READ_PHONE_STATE is granted, boxed as a Boolean.
     */
    public Callable permissionCheck = new Callable() {
        @Override
        public Object call() {
            return checkPermission();
        }

        private Boolean checkPermission() {
            return PermissionUtils.hasPermission(holmesConfig.context, Manifest.permission.READ_PHONE_STATE);
        }
    };

    public PolicyHolder.ResultCallback callback = new PolicyHolder.ResultCallback() {
        @Override
        public boolean onResult(Object r) {
            return false;
        }

        @Override
        public boolean shouldExecute() {
            // Both conditions must hold: the local upload policy and an updated cloud config.
            return shouldUpload() && uploadPolicy.isUpdated();
        }

        @Override
        public int execute() {
            return upload();
        }
    };

    /**
     * 检测数据上报策略
     * @return
     */
    public boolean shouldUpload() {
        if (holmesConfig.debugMode) {
            HolmesLogger.debug(null, "%s", PathUtil.newBuilder("shouldUpload mDebugMode")
                .append(holmesConfig.debugMode).toString()
            );
            return false;
        }

        if (holmesConfig.forceUpload) {
            HolmesLogger.debug(null, "%s", " shouldUpload mDebugMode true");
            return true;
        }

        try {
            List<String> result = ItemStates.refreshStates();
            // The new snapshot is saved before returning, so the same change does not trigger
            // again next time.
            boolean pmsChanged = result.size() > 0;
            if (pmsChanged) {
                SharedPreferences.Editor editor = holmesPrefs.edit();
                editor.putString(pmsKey, ItemStates.serializeStates());
                editor.apply();
                return true;
            }

            int status = holmesPrefs.getInt(postLogStatusKey, 0);
            // A -1 here comes from markPostFailed. It makes the next check retry right away,
            // ignoring the interval, until a 200 resets it to 0.
            if (-1 == status) { // errorcode
                HolmesLogger.debug(null,"%s", "postlogstatus->" + status);
                return true;
            }
            int interval = uploadPolicy.getUploadInterval();
            long lastUploadTime = holmesPrefs.getLong("lastUploadTime", 0L);
            // With no stored time, lastUploadTime is 0, so the first check passes. For example,
            // with a 3600000 ms interval, an upload at t and a check at t+3599999 gives false.
            return System.currentTimeMillis() - lastUploadTime >= interval;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 数据上报入口
     * @return
     */
    @Modify
    public int upload() {
        // uploadOnce already catches Throwable, so this catch is only a second guard. The result
        // stays 0 only if uploadOnce itself completes.
        int uploadResult = 0;
        try {
            uploadResult = uploadOnce();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadResult;
    }

    /**
     * 获取设备信息
     * @return
     */
    public String buildInfoString() {
        JSONObject json = new JSONObject();
        try {
            json.put("$appkey", holmesConfig.appKey);
            json.putOpt("$channel", holmesConfig.channel);
            json.put("$package", holmesConfig.packageName);
            json.put("$appVersion", holmesConfig.appVersion);
            json.put("$sdkVersion", holmesConfig.sdkVersion);
            json.put("$OsVersion", holmesConfig.osVersion);
            json.putOpt("$Devicemodel", holmesConfig.deviceModel);
            json.put("$m2", holmesConfig.m2);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 构建上传数据体
     * @param body
     * @return
     */
    public byte[] buildBody(JSONObject body) {
        // NO_WRAP keeps the Base64 free of line breaks. The value is not URL-encoded, so '+', '/'
        // and '=' go into the form body as they are.
        String encoded = Base64.encodeToString(body.toString().getBytes(), Base64.NO_WRAP);

        DetectConfig config = holmesConfig;
        String organization = config.organization;
        String appKey = config.appKey;
        String productId = config.productId;
        String channel = config.channel;
        String m2 = config.m2;
        String m1 = config.m1;
        String packageName = config.packageName;
        String deviceModel = config.deviceModel;
        String os = config.osVersion;
        String sdkver = config.sdkVersion;
        Integer sdkUpdateVersion = config.sdkUpdateVersion;
        String appVersion = config.appVersion;
        String chs = ChsProvider.getChs();

        String format = "organization=%s&appkey=%s&productId=%s&channel=%s&m2=%s&m1=%s&package=%s"
                + "&devicemodel=%s&osv=%s&sdkver=%s&sdkUpdateVersion=%s&appVersion=%s&chs=%s";
        String pattern = "p=holmes&%s&content=%s";
        // Values are inserted unescaped, and a null value prints as "null". The result looks like
        // "p=holmes&organization=a&appkey=b&...&chs=c&content=eyJ...".
        String head = String.format(format, organization, appKey, productId, channel, m2, m1,
                packageName, deviceModel, os, sdkver, sdkUpdateVersion, appVersion, chs);
        String postData = String.format(pattern, head, encoded);
        HolmesLogger.logLong(null, "buildBody: body: " + postData);
        return postData.getBytes();
    }

    private void markPostFailed(SharedPreferences.Editor editor) {
        editor.putInt(postLogStatusKey, -1);
    }

    private int handleResponse(HttpClient.HttpResponse response) {
        // Changes go into one editor and are applied once below, after both branches.
        int uploadResult = 0;
        SharedPreferences.Editor editor = holmesPrefs.edit();
        // Only 200 counts as success. Any other code, including other 2xx codes, marks the post
        // failed and returns -1.
        if (HttpURLConnection.HTTP_OK != response.code) {
            uploadResult = -1;
            markPostFailed(editor);
            NetExpStats.recordPostFailure(response.code);
        } else {
            markPostSuccess(editor);
            saveResponseId(response);
            // This second counter is kept per appKey through ConfigValueReader, separately from
            // "uploadTimes" in the holmes preferences.
            incrementUploadTimes();
            NetExpStats.resetGetStats();
            NetExpStats.resetPostStats();
            PeriodicTask.getInstance().refresh();
        }
        Log.e("holmes", PathUtil.newBuilder("POST_LOG_STATUS code : ").append(response.code).toString());
        editor.apply();
        return uploadResult;
    }

    private void sendTestPayload(byte[] postData) throws MalformedURLException {
        if (holmesConfig.testMode) {
            Log.e("holmes", PathUtil.newBuilder("mTestServerUrl:").append(holmesConfig.testServerUrl).toString());
            if (!TextUtils.isEmpty(holmesConfig.testServerUrl)) {
                HttpClient.post(holmesConfig.testServerUrl, postData);
            } else {
                Log.e("holmes", "mTestServerUrl null");
            }
        }
    }

    /**
     * firstRun is static, so it is shared by every instance. The first call with index 1, or with
     * index 2 below Android P, returns the primary URL and clears the flag. Later such calls
     * return the secondary URL.
     */
    public static String selectHostForIndex(int hostIndex) {
        String url = "";
        if (0 == hostIndex) {
            url = SdkConstants.uploadUrl;
        } else if (1 == hostIndex) {
            if (firstRun) {
                url = SdkConstants.uploadUrl;
                firstRun = false;
            } else {
                url = SdkConstants.secondaryUploadUrl;
            }
        } else if (2 == hostIndex && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android P
            // From Android P on, index 2 always uses the primary URL.
            url = SdkConstants.uploadUrl;
        } else if (2 == hostIndex && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { // Android P
            if (firstRun) {
                url = SdkConstants.uploadUrl;
                firstRun = false;
            } else {
                url = SdkConstants.secondaryUploadUrl;
            }
        } else {
            url = SdkConstants.uploadUrl;
        }
        return url;
    }

    private void saveResponseId(HttpClient.HttpResponse response) {
        String idData = response.getId();
        // An empty or null id is skipped, so a previously saved id is kept.
        if (!TextUtils.isEmpty(idData)) {
            NativeModuleImpl.SaveID(idData, holmesConfig.productId);
        }
    }

    /**
     * These values are only staged. They take effect when handleResponse calls apply.
     */
    private void markPostSuccess(SharedPreferences.Editor editor) {
        editor.putInt(postLogStatusKey, 0);
        editor.putLong("uploadTimes", holmesPrefs.getLong("uploadTimes", 0L) + 1L);
        editor.putLong("lastUploadTime", System.currentTimeMillis());
    }
}
