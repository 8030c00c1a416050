/*
 * Drives the app activation and retention reports for advertising attribution. init chooses an
 * AdvService from QHConfig.activeType and stores the context that most other methods read, so it
 * must run first. scheduleActive, uploadActiveNow and uploadManualActive queue tasks on one serial
 * executor; the other public methods are the checks and upload steps, with gating timestamps kept
 * in shared preferences. waitForDeviceId polls for an OAID or device id before uploadActiveLog
 * sends an AES-encrypted, CRC-tagged JSON body, and uploadRetain posts a retention event whose
 * stored success time keeps that day from repeating.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.stat.adv.AdvActiveService;
import app.stat.adv.AdvCallback;
import app.stat.adv.AdvOnlineService;
import app.stat.adv.AdvService;
import app.stat.adv.AppActiveManualTask;
import app.stat.adv.AppActiveRetainTask;
import app.stat.adv.AppActiveTask;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.Md5Util;
import com.qihoo.sdk.report.common.OaidHelper;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.executor.ExecutorFactory;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActiveManager {
    /**
     * Set by init from activeType; scheduleActive and uploadManualActive do nothing while it or
     * context is null.
     */
    public static AdvService service;

    /**
     * Static context assigned by init; most methods hand it to preference, network and identifier
     * helpers without their own null check.
     */
    public static Context context;
    /**
     * Sends the activation log at once with a wait count of 0, using the given string as the
     * target URL.
     */
    public static void uploadAppActive(String title) throws Exception {
        uploadActiveLog(0, title);
    }

    /**
     * Only non-manual types are scheduled here; type 3 goes through uploadManualActive, and the
     * two use opposite tests so at most one of them submits for a given type.
     */
    public static void scheduleActive() {
        if (context == null || service == null) {
            CommonUtil.logDebug("AppActiveManager", "adver is not init");

            return;
        }
        if (!QHConfig.advActiveEnabled) {
            CommonUtil.logDebug("AppActiveManager", "now is disable adver active");

            return;
        }
        if(QHConfig.activeType==3){
            CommonUtil.logDebug("AppActiveManager", "current active type is  manual mode");

            return;
        }
        ExecutorService executorService = getExecutor(context);

        executorService.submit(new AppActiveTask());
    }

    /**
     * Checks run in a fixed order and the first failing one logs and returns false; once
     * KEY_UPLOAD_SUCCESS_TIME is positive this stays false, since this class only ever writes that
     * key.
     */
    public static boolean canUploadActive() {
        // 1.1.是否是手动触发，
        if (QHConfig.isManualMode(context)) {
            CommonUtil.logDebug("AppActiveManager", "now is manual mode");

            return false;
        }
        // 1.3是否是安全模式没开启
        if (QHConfig.isSafeModel(context)) {
            CommonUtil.logDebug("AppActiveManager", "now is safe mode ");

            return false;
        }
        // 1.5是否已经上报成功激活, 之前是否上报过
        long uploadTime = SPUtils.getLong(null, context, "KEY_UPLOAD_SUCCESS_TIME", (long) 0);
        if (uploadTime > 0L) {
            CommonUtil.logDebug("AppActiveManager", "has upload success ");

            return false;
        }

        // 1.6是否有数据机会
        if (!CommonUtil.isNetworkAvailable(context)) {
            CommonUtil.logDebug("AppActiveManager", "network is not available");

            return false;
        }
        // 1.7 是否可以获取resolve id
        String resolveId = CommonUtil.getAndroidId();
        // The fixed sixteen-zero android id is treated as unavailable, the same way an empty
        // unique id is below.
        if (resolveId.equals("0000000000000000")) {
            CommonUtil.logDebug("AppActiveManager", "can not get aid");

            return false;
        }
        // 1.8 是否可以获取android od
        String uniqueId = CommonUtil.computeUniqueId(context);
        if (TextUtils.isEmpty(uniqueId)) {
            CommonUtil.logDebug("AppActiveManager", "can not get m2");

            return false;
        }
        return true;
    }

    /**
     * Writes the current time only when no positive value exists, so repeated calls keep the first
     * one; getRetainPeriod counts days from it and buildActiveJson sends it as atime.
     */
    public static void recordFirstCallTime() {
        long firstCallTime = SPUtils.getLong(null, context, "KEY_FIRST_CALL_TIME", (long) 0);
        if (firstCallTime > 0L) {
            CommonUtil.logDebug("AppActiveManager", "has write first call time ");

            return;
        }
        SPUtils.putValue(context, "KEY_FIRST_CALL_TIME", System.currentTimeMillis());
    }





    /**
     * 立即上报激活日志
     */
    public static void uploadActiveNow() {
        CommonUtil.logDebug("AppActiveManager", "app active upload ");
        ExecutorService executorService = getExecutor(context);
        executorService.submit(new AppActiveRetainTask());
    }


    /**
     * ttime is the wait in whole seconds, truncated: activeWaitTime 3500 gives 3, so presence is
     * checked at counts 0 to 3 with one-second sleeps between, the upload happens by count 3 at
     * the latest, and that count is sent as ttimes. A wait of 999 ms gives 0 and uploads at once;
     * -1000 ms or less gives a negative ttime, so the loop never runs and nothing is sent.
     */
    public static void waitForDeviceId() throws Exception {
        int ttime = QHConfig.activeWaitTime / 1000;
        int currentTime = 0;
        while (currentTime <= ttime) {
            // An OAID counts only from Android 10 (API 29) up; below that only a device id or the
            // last round triggers the upload.
            boolean oaidReady = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasOaid();
            // 如果没有已经 循环了指定之行次数 就算无OAID 和IMEI 也上传
            if (oaidReady || hasImei() || currentTime == ttime) {

                // Upload exceptions leave through the throws clause; only the sleep below is
                // guarded.
                uploadActiveLog(currentTime, GlobalConfig.appCheckUrl);
                break;
            }
            currentTime++;
            try {
                CommonUtil.logDebug("AppActiveManager", "not get deviceId sleep 1000ms");
                // An interrupted sleep is swallowed, so the loop goes on to its next count instead
                // of stopping.
                Thread.sleep(1000L);
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isImeiReady() {
        return hasImei();
    }

    /**
     * Returns the retention day due now, or 0 when nothing should be sent; 0 is never a retention
     * day, so it can serve as no.
     */
    public static long getRetainPeriod() {
        long uploadTime = 0;
        // 1.1.是否是手动触发，
        if (QHConfig.isManualMode(context)) {
            CommonUtil.logDebug("AppActiveManager", "checkRetainPeriod now is manual mode");

            return 0;
        }

        // 1.3是否是安全模式没开启
        if (QHConfig.isSafeModel(context)) {
            CommonUtil.logDebug("AppActiveManager", "checkRetainPeriod now is safe mode");

            return 0;
        }


        // 1.7 是否可以获取resolve id
        String resolveId = CommonUtil.getAndroidId();
        if (resolveId.equals("0000000000000000")) {
            CommonUtil.logDebug("AppActiveManager", "can not get aid");

            return 0;
        }
        // 1.8 是否可以获取android od
        String uniqueId = CommonUtil.computeUniqueId(context);
        if (TextUtils.isEmpty(uniqueId)) {
            CommonUtil.logDebug("AppActiveManager", "can not get m2");

            return 0;
        }

        // 1.6是否有数据机会
        if (!CommonUtil.isNetworkAvailable(context)) {
            CommonUtil.logDebug("AppActiveManager", "checkRetainPeriod network is not available ");

            return 0;
        }

        // 1.2.获取第一次启动时间
        long firstCallTime = SPUtils.getLong(null, context, "KEY_FIRST_CALL_TIME", (long) 0);

        TimeZone tz = TimeZone.getDefault();
        // Days split at local midnight using the raw zone offset, without daylight saving: a first
        // call at 23:00 and a check at 01:00 the next local day give diffDay 1 although only two
        // hours passed.
        long nowTime = System.currentTimeMillis() + tz.getRawOffset();
        long nowDay = (nowTime) / (1000 * 60 * 60 * 24);
        long firstDay = (firstCallTime + tz.getRawOffset()) / (1000 * 60 * 60 * 24);
        // 按本地时区计算距第一次调用的天数
        long diffDay = nowDay - firstDay;
        CommonUtil.logDebug("AppActiveManager", "diffDay: " + diffDay);
        // diffDay is boxed to a Long, so contains matches by value against the Long entries.
        if (!retainDays.contains(diffDay)) {
            return 0;
        }
        // Day 1 uses the key without a suffix and other days append the number, as in
        // KEY_UPLOAD_RETAIN_TIME6; uploadRetain writes these same keys, so both places must change
        // together.
        if (diffDay == 1) {
            uploadTime = SPUtils.getLong(null, context, "KEY_UPLOAD_RETAIN_TIME", (long) 0);
        } else {
            uploadTime = SPUtils.getLong(null, context, "KEY_UPLOAD_RETAIN_TIME" + diffDay, (long) 0);

        }
        if (uploadTime > 0) {
            CommonUtil.logDebug("AppActiveManager", "checkRetainPeriod has upload Retain log ");

            return 0;
        }
        return diffDay;
    }
    /**
     * Day differences that trigger a retention report: 1, 2, 6 and 13. uploadRetain names day 1
     * $retain1 and adds one for the others, giving $retain3, $retain7 and $retain14.
     */
    public static final List<Long> retainDays = new ArrayList<>();

    static {
        retainDays.add(1L);
        retainDays.add(2L);
        retainDays.add(6L);
        retainDays.add(13L);
    }

    /**
     * Same gate as canUploadActive but on the IMEI success time, which uploadActiveLog sets only
     * when the sent JSON carried imei_md5; here the network check comes last.
     */
    public static boolean canUploadWithImei() {
        // 1.1.是否是手动触发，
        if (QHConfig.isManualMode(context)) {
            CommonUtil.logDebug("AppActiveManager", "checkPeriodWithImei now is manual mode");

            return false;
        }
        // 1.3是否是安全模式没开启
        if (QHConfig.isSafeModel(context)) {
            CommonUtil.logDebug("AppActiveManager", "checkPeriodWithImei now is safe mode");

            return false;
        }
        // 1.5是否已经上报成功激活, 之前是否上报过
        long uploadTime = SPUtils.getLong(null, context, "KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME", (long) 0);
        if (uploadTime > 0L) {
            CommonUtil.logDebug("AppActiveManager", "checkPeriodWithImei has upload success with imei ");

            return false;
        }
        // 1.7 是否可以获取resolve id
        String resolveId = CommonUtil.getAndroidId();
        if (resolveId.equals("0000000000000000")) {
            CommonUtil.logDebug("AppActiveManager", "checkPeriodWithImei can not get aid");

            return false;
        }
        // 1.8 是否可以获取android od
        String uniqueId = CommonUtil.computeUniqueId(context);
        if (TextUtils.isEmpty(uniqueId)) {
            CommonUtil.logDebug("AppActiveManager", "checkPeriodWithImei can not get m2");

            return false;
        }

        // 1.6是否有数据机会
        if (!CommonUtil.isNetworkAvailable(context)) {
            CommonUtil.logDebug("AppActiveManager", "checkPeriodWithImei network is not available ");
            return false;
        }
        return true;
    }

    public static boolean hasOaid() {
        String oaid = OaidHelper.getOaid();
        return !TextUtils.isEmpty(oaid);
    }

    public static boolean hasImei() {
        String deviceId = CommonUtil.getDeviceId();

        return !TextUtils.isEmpty(deviceId);
    }


    /**
     * Any activeType other than 1, 2 or 3 leaves service unchanged; if it is still null, register
     * throws and the catch only logs it, so context is set while service stays null.
     */
    public static void init(Context context) {
        try {

            AppActiveManager.context = context;
            if (QHConfig.activeType == 1) {
                service = new AdvOnlineService();
            } else if (QHConfig.activeType == 2) {
                service = new AdvActiveService();
            } else if (QHConfig.activeType == 3) {
                service = new AdvServiceManualImpl();
            }
            // Each service gets a fresh AdvCallback, which the cast in AdvServiceManualImpl.resume
            // depends on.
            service.register(AppActiveManager.context, new AdvCallback());
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("AppActiveManager", "init", e);
        }

    }


    public static volatile ExecutorService executor;

    /**
     * Unlike the double-checked getters, this one takes the class lock on every call; the pool
     * runs tasks one at a time and its single thread ends when idle.
     */
    public static ExecutorService getExecutor(Context context) {
        synchronized (AppActiveManager.class) {
            if (executor == null) {
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1,
                        0, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>());
                ExecutorFactory.init(context);
                executor = ExecutorFactory.wrap(threadPoolExecutor);
            }
        }

        return executor;
    }

    /**
     * Mirror of scheduleActive that runs only for activeType 3.
     */
    public static void uploadManualActive() {
        if (context == null || service == null) {
            CommonUtil.logDebug("AppActiveManager", "adver is not init");

            return;
        }

        if (!QHConfig.advActiveEnabled) {
            CommonUtil.logDebug("AppActiveManager", "now is disable adver active");

            return;
        }

        if(QHConfig.activeType!=3){
            CommonUtil.logDebug("AppActiveManager", "current active type is not manual mode");

            return;

        }
        ExecutorService executorService = getExecutor(context);
        executorService.submit(new AppActiveManualTask());

    }

    /**
     * The decoded bytes serve as both the AES key and the CBC IV, so they must be exactly 16 bytes
     * for init to accept the IV; the result is Base64 text as bytes, and any failure is logged and
     * yields null.
     */
    public static byte[] encrypt(String value) {
        try {
            byte[] skey = Base64.decode("AES_KEY_BASE64_PLACEHOLDER".getBytes("UTF-8"), Base64.NO_WRAP);

            IvParameterSpec iv = new IvParameterSpec(skey);
            SecretKeySpec skeySpec = new SecretKeySpec(skey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            return Base64.encode(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            CommonUtil.logErrorWithThrowable("AppActiveManager", "encrypt", e);
        }
        return null;
    }


    /**
     * Builds the JSON, encrypts it and posts k, c, t=a, r and rt to defaultUrl; success times are
     * stored only after postRequest returns, because it throws on any failure.
     */
    public static void uploadActiveLog(int ttime, String defaultUrl) throws Exception {
        JSONObject activeJsonObject = buildActiveJson(ttime);
        // Read from the JSON being sent, so the IMEI success time reflects what this request
        // carried.
        boolean hasImei = !TextUtils.isEmpty(activeJsonObject.optString("imei_md5", null));
        String appkey = CommonUtil.loadAppKey(context);
        // 加密内容c
        String body = new String(encrypt(activeJsonObject.toString()), "UTF-8");

        CRC32 crc32 = new CRC32();

        // The CRC covers the Base64 text, which is ASCII, so the platform charset used by getBytes
        // does not change the value.
        crc32.update(body.getBytes());

        long value = crc32.getValue();
        String postBody = "k=" + appkey + "&c=" + body + "&t=a" + "&r=" + value + "&rt=" + System.currentTimeMillis();
        postRequest(postBody, defaultUrl);
        if (hasImei) {
            SPUtils.putValue(context, "KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME", System.currentTimeMillis());
        }
        SPUtils.putValue(context, "KEY_UPLOAD_SUCCESS_TIME", System.currentTimeMillis());
        CommonUtil.logDebug("AppActiveManager", "upload app active log success");

    }

    /**
     * Any exception or non-200 status is logged and rethrown wrapped, which keeps callers from
     * recording success.
     */
    public static void postRequest(String body, String defaultUrl) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = CommonUtil.openConnection(defaultUrl, "POST", body, "UTF-8");
            int sc = conn.getResponseCode();
            if (sc != HttpURLConnection.HTTP_OK) {
                throw new Exception("upload failed");
            }

        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("AppActiveManager", "readFromPath", e);
            throw new Exception(e);
        } finally {
            // close the inputStream of the connect
            if (conn != null) {
                CommonUtil.closeQuietly(conn.getInputStream());
            }

            // disconnection process
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Gaps are filled or skipped: an empty channel becomes DEFAULT_CHANNEL, unreadable package
     * info leaves itime and utime at 0, oaid, oaid_md5 and imei_md5 are omitted when empty, and
     * screen is omitted when there is no WindowManager.
     */
    public static JSONObject buildActiveJson(int ttime) throws JSONException {
        JSONObject noEncodeBody = new JSONObject();
        String channel = CommonUtil.getChannel(context);

        noEncodeBody.put("channel", TextUtils.isEmpty(channel) ? "DEFAULT_CHANNEL" : channel);
        String oaid = OaidHelper.getOaid();

        if (!TextUtils.isEmpty(oaid)) {
            noEncodeBody.put("oaid", oaid);
            noEncodeBody.put("oaid_md5", Md5Util.md5(oaid));
        }

        noEncodeBody.put("appkey", CommonUtil.loadAppKey(context));
        String deviceId = CommonUtil.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            noEncodeBody.put("imei_md5", Md5Util.md5(deviceId));
        }

        // A 收集设备常用标识

        String aid = CommonUtil.getAndroidId();
        noEncodeBody.put("androidid", aid);
        String ldid = CommonUtil.getLdId();
        noEncodeBody.put("ldid", ldid);
        // A 收集设备常用标识


        // B 收集版本号信息
        String vname = CommonUtil.getVersionName(context);
        noEncodeBody.put("versionName", vname);
        String finger = Build.FINGERPRINT;
        noEncodeBody.put("fingerprint", finger);
        noEncodeBody.put("brand", Build.BRAND);
        noEncodeBody.put("model", Build.MODEL);
        noEncodeBody.put("mf", Build.MANUFACTURER);
        // B 收集版本号信息

        // C 收集系统属性参数
        String osVer = CommonUtil.getOsVersion();
        noEncodeBody.put("osVersion", osVer);
        // Wait count from waitForDeviceId, or 0 for an immediate upload.
        noEncodeBody.put("ttimes", ttime);
        noEncodeBody.put("lang", Locale.getDefault().getLanguage());
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            noEncodeBody.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        }
        noEncodeBody.put("pkg", context.getPackageName());
        // 收集升级安装时间
        Long firstCallTime = SPUtils.getLong(null, context, "KEY_FIRST_CALL_TIME"
                , System.currentTimeMillis());
        noEncodeBody.put("atime", firstCallTime);
        long firstTime = 0;
        long updateTime = 0;
        try {
            Context appContext = context.getApplicationContext();
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            firstTime = packageInfo.firstInstallTime;
            updateTime = packageInfo.lastUpdateTime;
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("AppActiveManager", "app time", e);
        }
        noEncodeBody.put("itime", firstTime);
        noEncodeBody.put("utime", updateTime);


        // 统一os
        noEncodeBody.put("os", "android");
        // 统一设备id
        noEncodeBody.put("m2", CommonUtil.computeUniqueId(context));
        // C 收集系统属性参数

        return noEncodeBody;
    }

    /**
     * 留存日志上报，最多等待5次OAID后上报
     *
     * @param retainDay 距第一次调用的天数
     */
    public static void uploadRetain(long retainDay) {
        String oaid = null;
        int currentTime = 0;
        // Each empty OAID costs a one-second sleep, and a thrown error also uses up a try, so the
        // wait is at most about five seconds. The loop ends early when a device id exists and an
        // IMEI-bearing activation was recorded. The event is posted after the loop whether or not
        // an OAID appeared.
        while (currentTime < 5) {
            try {
                CommonUtil.logDebug("AppActiveManager", "currentTime: " + currentTime);
                // 有imei且已带imei上报成功过
                boolean imeiReady = false;
                if (!TextUtils.isEmpty(CommonUtil.getDeviceId())) {
                    long uploadTime = SPUtils.getLong(null, context, "KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME", (long) 0);
                    if (uploadTime > 0L) {
                        CommonUtil.logDebug("AppActiveManager", "checkPeriodWithImei has upload success with imei ");
                        imeiReady = true;
                    }
                }

                if (imeiReady) {
                    CommonUtil.logDebug("AppActiveManager", "imei is not null  break");
                    break;
                }
                oaid = OaidHelper.getOaid();

                if (TextUtils.isEmpty(oaid)) {
                    CommonUtil.logDebug("AppActiveManager", "oaid is null sleep 1000 毫秒");
                    Thread.sleep(1000);
                    currentTime++;
                } else {
                    CommonUtil.logDebug("AppActiveManager", "oaid   is not null  break");
                    break;
                }
            } catch (Throwable e) {
                CommonUtil.logErrorWithThrowable("AppActiveManager", "uploadReatin.getOAID()", e);
                currentTime++;
            }
        }

        try {
            // 此处上报一次日志
            String eventId;
            // Day 1 keeps its number and later days add one: retainDay 6 becomes $retain7.
            if (retainDay == 1) {
                eventId = "$retain" + retainDay;
            } else {
                eventId = "$retain" + (1 + retainDay);
            }


            // Reuses the event body from AdvEventManager, with the retention name as event_name.
            String body = AdvEventManager.buildPostBody(context, eventId);
            postRequest(body, GlobalConfig.sdkUrl);
            // Written only after postRequest returns, under the key getRetainPeriod reads, so the
            // same day is not sent twice.
            if (retainDay == 1L) {
                SPUtils.putValue(context, "KEY_UPLOAD_RETAIN_TIME", System.currentTimeMillis());
            } else {
                SPUtils.putValue(context, "KEY_UPLOAD_RETAIN_TIME" + retainDay, System.currentTimeMillis());
            }
            CommonUtil.logDebug("AppActiveManager", "upload Reatin  log success");

            // After a successful post the same event id is also recorded through
            // QHStatAgent.onEvent at level L9 with no sampling.
            QHStatAgent.onEvent(context, eventId, "", 1, QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.NONE);

        } catch (Throwable e) {
            // Failures are only logged and no time is stored, so a later getRetainPeriod call on
            // the same local day returns that day again.
            CommonUtil.logErrorWithThrowable("AppActiveManager", "uploadReatin", e);
        }
    }


}
