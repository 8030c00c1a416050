/*
 * Bridges to the native library. The static block loads it once per class load, trying the patched
 * copy from PatchManager first and the bundled library otherwise. buildEncryptData, the
 * EncryptDataBuilder hook, performs one-time crash handler setup and native init before passing
 * the JSON objects to native device collection. The static flags and mEnv are shared by every
 * instance and by HolmesSdk.getqcid.
 */
package com.qihoo.antispam.holmes;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.holmes.interfaces.EncryptDataBuilder;
import com.qihoo.antispam.holmes.patch.PatchManager;
import com.qihoo.antispam.util.HttpUtil;

import java.util.Map;

import org.json.JSONObject;

public class NativeModuleImpl   implements EncryptDataBuilder {
    public static  boolean sLoadSuccess = false;
    public static  boolean isInitCrash = false;
    public static boolean isInit = false;
    /**
     * Static, so each constructor call replaces the config seen by all callers of
     * buildEncryptData.
     */
    public static DetectConfig mEnv;

    // Prefer the patched library; fall back to the bundled one
    static {
        try {
            try {
                sLoadSuccess = PatchManager.getInstance().loadSoPatch();
            } catch (Exception e) {
                Log.e("holmes","Patch so load library error:" + e.toString());
            } finally {
                // The finally block runs even when the patch loader throws, so the bundled library
                // is tried whenever sLoadSuccess is still false. Only a failure of that load
                // reaches the outer catch.
                if(!sLoadSuccess){
                    System.loadLibrary("Holmes-545efde-1.3.7.0");
                    sLoadSuccess = true;
                    Log.e("holmes","load library Success.");
                }
            }
        } catch (Throwable t) {
            Log.e("holmes","load library error:" + t.toString());

            String osModel = Build.MODEL;//机型
            String osRelease = Build.VERSION.RELEASE;//系统版本号
            String loadError = t.toString();//加载库so crash 错误信息
            String date = "loadLibrary" + "error"+":" + "sdkver" + ":"+SdkConstants.sdkVersion  + ":" + "Devicemodel:" + osModel + ":" + "OsVersion:" + osRelease +":"+"error:"+loadError;//需要上传的日志内容

            if(mEnv != null && !mEnv.offlineMode){
                HttpUtil.doHttpRequest("POST", SdkConstants.errorReportUrl,date.getBytes());
            }
        }

    }

    public NativeModuleImpl(DetectConfig env){
        mEnv = env;
    }

    public native static void init(Context context, String proxyid);

    public native static void initXCrash(int version, String packageName);

    public native static void collectDeviceInfo(Context context, JSONObject deviceInfo,JSONObject env);

    public native static void SaveID(String qcid,String key);

    public native static String ReadID(String md5);

    public native static String GetQid();

    public native static String get_version();



      /**
       * Calls native init at most once per class load. The flag is set only after init returns, so
       * an init that throws is attempted again on the next call.
       */
      public static void initnative(Context applicationContext,String productId){
        if(!isInit){
            init(applicationContext, productId);
            isInit = true;
        }
    }


    /**
     * Does nothing when no library loaded. The crash handler is set up once, and only when
     * mEnv.crashEnabled equals 1; native init then uses mEnv.productId, so a constructor must have
     * run first.
     */
    @Override
    public void buildEncryptData(Context context, JSONObject deviceInfo, JSONObject out) {
        if(!sLoadSuccess){
            return ;
        }
        if(!isInitCrash &&  1 == mEnv.crashEnabled){
            initXCrash(Build.VERSION.SDK_INT, context.getPackageName());
            isInitCrash = true;
        }
        initnative(context, mEnv.productId);
        collectDeviceInfo(context,deviceInfo,out);

    }


    /**
     * Lines are formatted as four spaces, "at " and the frame. With isMain the thread named
     * exactly "main" is used; otherwise it is the first thread whose name contains threadName, in
     * the map's unspecified order. Returns null when nothing matches or the snapshot throws.
     */
    public static String getStacktraceByThreadName(boolean isMain,String threadName) {
        try {
            Map<Thread, StackTraceElement[]> threadLocalThreadMap = Thread.getAllStackTraces();

            for (Map.Entry<Thread, StackTraceElement[]> entry : threadLocalThreadMap.entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stackTrace = entry.getValue();
                StringBuilder stackInfo = new StringBuilder();
                if (isMain && thread.getName().equals("main")) {
                    for (StackTraceElement element : stackTrace) {
                        stackInfo.append("    at ").append(element.toString()).append("\n");
                    }
                    return stackInfo.toString();
                }

                if (!isMain && thread.getName().contains(threadName)) {
                    for (StackTraceElement element : stackTrace) {
                        stackInfo.append("    at ").append(element.toString()).append("\n");
                    }
                    return stackInfo.toString();
                }
            }
        } catch (Exception e) {


        }
        return null;
    }


}
