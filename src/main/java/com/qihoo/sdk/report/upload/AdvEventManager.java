/*
 * Sends named advertising events to the SDK endpoint as form-style POST bodies, either at once
 * through upload or by queueing an AdvEventTask on a lazily created executor. buildPostBody
 * gathers the app key, device identifiers, device fields gated by control flags, channel, OS
 * version, package and stored uid into one key=value string. AppActiveManager also reuses
 * buildPostBody for retention events, so a field change affects both callers.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.stat.adv.AdvEventTask;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.Md5Util;
import com.qihoo.sdk.report.common.OaidHelper;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.executor.ExecutorFactory;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AdvEventManager {
    /**
     * Created once by getExecutor; volatile so the unlocked first read in the double-checked
     * pattern sees a fully built executor.
     */
    public static volatile ExecutorService executor;

    public static ExecutorService getExecutor(Context context) {
        if (executor == null) {
            // The lock is the TaskExecutor class object, the same monitor TaskExecutor.getExecutor
            // takes, so the two lazy setups never run at the same time.
            synchronized (TaskExecutor.class) {
                if (executor == null) {
                    // Zero core threads, at most one thread and an unbounded queue: tasks run one
                    // at a time in submission order, and with zero keep-alive the thread ends as
                    // soon as the queue is empty.
                    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1,
                            0, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>());
                    // ExecutorFactory is initialised with the context before it wraps the pool,
                    // and only on the first call.
                    ExecutorFactory.init(context);
                    executor = ExecutorFactory.wrap(threadPoolExecutor);
                }
            }

        }
        return executor;
    }

    /**
     * 添加upload task到线程池
     */
    public static void enqueueUpload(Context context, String title) {
        // The task is built on the caller's thread and runs later on the shared executor, so its
        // failures do not reach this caller.
        AdvEventTask task = new AdvEventTask(context, title);
        ExecutorService executor = getExecutor(context);
        executor.execute(task);
    }

    public static void upload(Context context, String title) throws Exception {
        HttpURLConnection conn = null;
        // The body is built before the try, so an exception from buildPostBody escapes directly
        // instead of being logged and wrapped below.
        String body = buildPostBody(context, title);
        try {
            conn = CommonUtil.openConnection(GlobalConfig.sdkUrl, "POST", body, "UTF-8");
            int sc = conn.getResponseCode();
            // Any status other than 200 counts as failure; this exception is caught just below and
            // wrapped again, so a failed request reaches callers as an Exception whose cause is
            // the real error.
            if (sc != HttpURLConnection.HTTP_OK) {
                throw new Exception("upload failed");
            }
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("AdvEventManager", "readFromPath", e);
            throw new Exception(e);
        } finally {
            // close the inputStream of the connect
            if (conn != null) {
                // The input stream is closed before disconnect, and each step is guarded
                // separately because conn stays null when opening fails. getInputStream throws
                // on an error status; that is ignored so disconnect still runs.
                try {
                    CommonUtil.closeQuietly(conn.getInputStream());
                } catch (Throwable ignored) {
                }
            }

            // disconnection process
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Values are concatenated as given, without escaping; an empty OAID, ldid or device id drops
     * its pair, while a null android id or uid is written as the text null. Example: with an OAID
     * and no device id the body runs appkey, oaid, oaid_md5, androidid, ldid if any, then os=0.
     */
    public static String buildPostBody(Context context, String title) {
        ControlFlag flag = GlobalConfig.getControlFlag(context);
        // => '(key)=(value)&(key1)=(value1)&......&(keyn)=(valuen)'
        StringBuilder builder = new StringBuilder();
        String appKey = CommonUtil.loadAppKey(context);
        builder.append("appkey=" + appKey);

        String oaid = OaidHelper.getOaid();

        if (!TextUtils.isEmpty(oaid)) {
            builder.append("&oaid=" + oaid);
            builder.append("&oaid_md5=" + Md5Util.md5(oaid));
        }

        String androidId = CommonUtil.getAndroidId();
        builder.append("&androidid=" + androidId);
        if (!TextUtils.isEmpty(CommonUtil.getLdId())) {
            builder.append("&ldid=" + CommonUtil.getLdId());
        }
        String deviceId = CommonUtil.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            builder.append("&imei_md5=" + Md5Util.md5(deviceId));
        }
        builder.append("&os=0");
        builder.append("&vc=2.17.7_dd3fbd2b");
        // OPT: 判断ControlFlag
        if (flag.isEnabled(0)) {
            String model = Build.MODEL;
            // A value longer than 20 characters is dropped, not truncated: a 21-character model
            // sends no model pair at all.
            if (model.length() <= 20) {
                builder.append("&model=" + model);
            }
        }
        // OPT: 判断ControlFlag
        if (flag.isEnabled(5)) {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer.length() <= 20) {
                builder.append("&mf=" + manufacturer);
            }
        }
        // OPT: 判断ControlFlag
        if (flag.isEnabled(4)) {
            String brand = Build.BRAND;
            if (brand.length() <= 20) {
                builder.append("&br=" + brand);
            }
        }
        builder.append("&ch=" + CommonUtil.getChannel(context));
        builder.append("&osVersion=" + CommonUtil.getOsVersion());
        builder.append("&pkg=" + context.getPackageName());
        // The default is null, so before a uid is stored the pair reads u=null.
        String uid = SPUtils.getString(context, "uid", null);
        builder.append("&u=" + uid);
        builder.append("&event_name=" + title);
        return builder.toString();
    }
}
