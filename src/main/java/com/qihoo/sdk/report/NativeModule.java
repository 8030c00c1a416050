/*
 * Sets up native crash capture and uploads the crash dump file. initNativeCrash loads the native
 * library, starts the native collector through reflection, queues an upload task and registers a
 * network listener, and it stops at the first step that fails. uploadNativeCrash sends only when
 * the SDK is in neither manual nor safe mode, the dump file exists and today's native-exception
 * count is under the configured cap. It gzips the file into memory up to a size limit,
 * Base64-encodes it and wraps it in a JSON payload with the shared header under the current
 * session id. After a successful send it deletes the file. flushNativeCrash and scheduleNativeTask
 * queue a NativeCrashUploadTask on the SDK executor.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.util.Base64;

import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.ReportJsonFactory;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.CountingBufferedOutputStream;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.upload.TaskExecutor;

import app.stat2.NativeCrashUploadTask;
import app.stat2.NativeNetworkListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeModule {

    private static final String TAG = "NativeModule";

    /**
     * 初始化native 崩溃收集
     *
     * @param ctx 上下文
     */
    public static void initNativeCrash(Context ctx) {
        // When collection is switched off, the library is never loaded and no task or listener is
        // set up.
        if (!QHConfig.isAutoCollectNativeCrash) {
            CommonUtil.logDebug(TAG, "isAutoCollectNativeCrash is false ");
            return;
        }
        try {
            // A missing library throws an Error rather than an Exception, so Throwable is caught,
            // and the method returns before any reflection runs.
            System.loadLibrary("qhsdk-crash");
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable(TAG, "load library error.", e);
            return;
        }
        try {
            // The loader is found by name at runtime, so a build without that class fails here and
            // skips scheduling and listener registration.
            Class<?> nativeClazz = Class.forName("com.qh.sdk.report.crash.NativeLoader");
            Method m = nativeClazz.getMethod("initNativeCrashCollect", String.class);
            // The static method is called with a null receiver; the argument is the package name
            // plus "/files", e.g. "com.example.app/files".
            m.invoke(null,ctx.getPackageName() + "/files");
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable(TAG, "Native 崩溃捕获需要集成相关的jar包,如有问题请联系数据平台部", e);
            return;
        }
        try {
            // Crash data left by an earlier run is queued before the listener is registered.
            scheduleNativeTask(ctx);

            BroadcastManager.addListener(ctx, new NativeNetworkListener(ctx));
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable(TAG, "load library error.", e);
            return;
        }
    }

    /**
     * 处理缓存的native 崩溃数据
     *
     * @param ctx 上下文
     */
    public static void flushNativeCrash(Context ctx) {
        scheduleNativeTask(ctx);
    }

    /**
     * 上报native 异常
     *
     * @param ctx 上下文
     */
    public static void uploadNativeCrash(Context ctx) throws Exception {
        /* ------------------文件读取开始------------ */
        //文件路径
        File file = new File(ctx.getFilesDir().getPath(), "_ccrash.dmp");
        // Only the last branch can set this; every earlier branch leaves it false so the method
        // returns without reading the file.
        boolean needSend = false;
        if (QHConfig.isManualMode(ctx)) {
            CommonUtil.logDebug(TAG, "now is manual mode");
        } else if (QHConfig.isSafeModel(ctx)) {
            CommonUtil.logDebug(TAG, "now is safe mode ");
        } else if (!file.exists()) {
            CommonUtil.logDebug(TAG, "native crash file is not exits ");
        } else {
            // The per-day counter is kept in SPUtils and is reset when the stored date is not
            // today.
            boolean isSameDay = TimeCache.isSameDay(ctx, TimeCache.TimeKey.TodayNativeExceptionDate.name());
            long count = 0;
            if (isSameDay) {
                count = SPUtils.getLong(null, ctx, "TodayNativeException", 0L);
            } else {
                // On a new day the counter is reset and today's date is stored, so later calls on
                // the same day read the saved count.
                SPUtils.putValue(ctx, "TodayNativeException", 0L);
                TimeCache.setCurrentDate(ctx, TimeCache.TimeKey.TodayNativeExceptionDate.name());
            }

            // Example: with a cap of 3, a stored count of 2 becomes 3 and the send goes ahead; a
            // count of 3 skips the send and keeps the file. The count is raised before the upload,
            // so a failed send still uses up one of the day's slots.
            if (count < GlobalConfig.getMaxNativeExceptionCount(ctx)) {
                count += 1;
                SPUtils.putValue(ctx, "TodayNativeException", count);
                needSend = true;
            }
        }
        if (!needSend) {
            return;
        }
        ByteArrayOutputStream stream = null;
        FileInputStream in = null;
        CountingBufferedOutputStream bos = null;
        GZIPOutputStream gzipOutputStream = null;
        byte[] bytes = null;
        String nativeCrash = null;
        // 文件完整写入时为 true，超出大小限制时为 false
        boolean isWholeLog = true;
        try {
            stream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(stream);
            bos = new CountingBufferedOutputStream(gzipOutputStream, GlobalConfig.getMaxNativeCrashFileSize(ctx));
            in = new FileInputStream(file);
            //读取文件内容
            int count = 0;
            // Each 2048-byte chunk goes to bos.target only while bos.writtenBytes does not exceed
            // bos.maxBytes; otherwise reading stops and the log is marked partial.
            byte[] buffer = new byte[2048];
            // read returns -1 at end of file, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                boolean written;
                if (bos.writtenBytes > bos.maxBytes) {
                    written = false;
                } else {
                    bos.target.write(buffer, 0, count);
                    written = true;
                }
                if (!written) {
                    isWholeLog = false;
                    break;
                } else {
                    // This is reset after each chunk, so it stays true only if no chunk was
                    // refused.
                    isWholeLog = true;
                }
            }
            // Closing bos flushes its buffer into the gzip stream and finishes it, so the bytes
            // read next hold the whole compressed text with the gzip trailer.
            bos.close();
            bytes = stream.toByteArray();
        } catch (IOException e) {
            CommonUtil.logErrorWithThrowable(TAG, "uploadToServer", e);
            // The IOException is rethrown wrapped, so the caller sees the failure and the dump
            // file is kept.
            throw new Exception(e);
        } finally {
            CommonUtil.closeQuietly(stream);
            CommonUtil.closeQuietly(in);
            CommonUtil.closeQuietly(bos);
            CommonUtil.closeQuietly(gzipOutputStream);
        }
        /* ------------------文件读取结束------------ */
        if (bytes == null) {
            CommonUtil.logWarn(TAG, "native file data is null", null);
            return;
        }
        // NO_WRAP yields a single line with no line breaks, which is embedded as a JSON string
        // value.
        nativeCrash = CommonUtil.bytesToString(Base64.encode(bytes,Base64.NO_WRAP));
        /* ------------------组装header开始------------ */
        String activity = CommonUtil.getTopActivityName(ctx);
        long currentTime = System.currentTimeMillis();
        String sessionId = SessionManager.getSessionId(ctx);
        JSONObject result = new JSONObject();
        JSONArray back = new JSONArray();
        JSONObject backObj = new JSONObject();
        JSONObject header = HeaderBuilder.getOrCreateHeader(ctx, CommonUtil.loadAppKey(ctx));
        // isWholeLog tells the receiver whether the dump was cut off at the size limit.
        back.put(ReportJsonFactory.buildNativeLogJson(nativeCrash, "fatal", activity, currentTime, GlobalConfig.getAppVersion(), isWholeLog));
        backObj.put(sessionId, back);
        // The final shape is {"header": {...}, "exception": {"<sessionId>": [log]}}.
        result.put("header", header);
        result.put("exception", backObj);
        /* ------------------组装header结束------------ */
        boolean uploadState = NetworkSender.sendNow(ctx, result);
        // 文件上传成功后删除文件
        if (uploadState) {
            CommonUtil.logDebug(TAG, "upload native log success ,delete native crash file");
            // When the send fails, the file stays for a later attempt; the return value of delete
            // is ignored.
            file.delete();
        }
    }

    /**
     * 提交native 崩溃处理任务
     *
     * @param ctx 上下文
     */
    public static void scheduleNativeTask(Context ctx) {
        // The application context is handed to the task, so it does not keep a reference to the
        // caller's context, such as an activity.
        Context c = ctx.getApplicationContext();
        NativeCrashUploadTask task = new NativeCrashUploadTask(c);
        TaskExecutor.getExecutor(c).execute(task);
    }
}
