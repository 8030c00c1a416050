/*
 * Stores and reads small settings through MultiprocessSharedPreferences objects. By default a
 * file's name is a base name combined with the app key. Each access builds a fresh preferences
 * object through getSharedPreferences, and writes commit synchronously through one editor. Most
 * accessors catch any Throwable, report it through QHStatAgent when feedback flag 3 is set, and
 * fall back to the default or to false. The upload-immediately flag is a string under a fixed key,
 * and its three methods are synchronized on the class. upgradeSharedPreferences copies three older
 * files without the app key into the default app-key file, marking each source as done.
 */
package com.qihoo.sdk.report.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qihoo.sdk.report.QHStatAgent;
import internal.util.text.builder.PathUtil;

import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences工具类
 * <p>
 * 说明：SharedPreferences中的数据不加密
 */
public final class SPUtils {

    //记录当前SP是否已经迁移到多进程模式的标志
    private static final String KEY_SP_UPDATE_TAG = "KEY_SP_UPDATE_TAG";
    //需要立即上传的标志
    private static final String KEY_SP_NEED_UPLOAD_IMMEDIATELY = "KEY_SP_NEED_UPLOAD_IMMEDIATELY";


    /**
     * Any non-empty string marks the flag as set; hasUploadImmediately only tests for emptiness,
     * so the stored text itself is never read back.
     */
    public static synchronized void setUploadImmediately(Context context, String flag) {
        putValue(context, KEY_SP_NEED_UPLOAD_IMMEDIATELY, flag);
    }

    public static synchronized boolean hasUploadImmediately(Context context) {
        String flag = getString(context, KEY_SP_NEED_UPLOAD_IMMEDIATELY, "");
        return !TextUtils.isEmpty(flag);
    }

    /**
     * removeValue returns false when the key is absent, and its result is dropped here.
     */
    public static synchronized void clearUploadImmediately(Context context) {
        removeValue(context, KEY_SP_NEED_UPLOAD_IMMEDIATELY);
    }

    /**
     * 根据参数名和AppKey计算SharedPreferences文件的真实名称
     *
     * @param context 上下文
     * @param name    SP文件名
     */
    public static String getSpFileName(Context context, String name) {
        // A null name falls back to the default user-data file, so getSpFileName(ctx, null) names
        // the same file that putValue and getString use.
        name = (name == null) ? "QH_SDK_UserData" : name;
        // The base name is combined with the app key loaded by CommonUtil, so the resulting file
        // depends on that key.
        return PathUtil.newBuilder(name).append(CommonUtil.loadAppKey(context)).toString();
    }

    /**
     * 获取SharedPreferences对象
     *
     * @param spName       sharedPreferences名称
     * @param withFilename 是否在文件名后追加AppKey
     */
    @SuppressLint("InlinedApi")
    public static SharedPreferences getSharedPreferences(Context context, String spName,
                                                         boolean withFilename) {
        // A null name is defaulted here as well as in getSpFileName, so the withFilename false
        // path also gets a real file name.
        spName = (spName == null) ? "QH_SDK_UserData" : spName;
        final String fileName;
        if (withFilename) {
            fileName = getSpFileName(context, spName);
        } else {
            fileName = spName;
        }
        // A new MultiprocessSharedPreferences is created on each call rather than cached, so every
        // read or edit goes through its own object.
        SharedPreferences sharedPreferences = new MultiprocessSharedPreferences(context, fileName,
                Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * SharedPreferences 升级为多进程模式
     * <p>
     * 如果首次进入，将原来的SharedPreferences里面的数据拷贝到多进程模式的SharedPreferences中
     *
     * @param context 上下文
     */
    public static void upgradeSharedPreferences(Context context) {
        try {
            // These three names are opened without the app key (withFilename false) and copied
            // into the default app-key file.
            String[] spFiles = { "QH_SDK_UserData", "QH_SDK_ReportPolicy",
                    "QH_SDK_TIMES" };

            for (String spName : spFiles) {
                // The done-marker key is per source file, e.g. KEY_SP_UPDATE_TAGQH_SDK_TIMES. It
                // is read from, and written to, the same app-key file that receives the copied
                // data.
                final String KEY = KEY_SP_UPDATE_TAG + spName;
                //多进程模式标志
                String flag = getString(context, KEY, null);

                //SharedPreferences实例
                SharedPreferences originSp = getSharedPreferences(context, spName, false);
                // The target is the default user-data file with the app key, whichever source file
                // is being copied.
                SharedPreferences multiProcessSp = getSharedPreferences(context, null, true);
                SharedPreferences.Editor editor = multiProcessSp.edit();

                // A non-null marker means this source was copied before, so it is skipped.
                if (flag == null) {
                    //获取源数据
                    Map<String, ?> map = originSp.getAll();

                    //写入多进程模式的SP
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        Object value = entry.getValue();
                        String k = entry.getKey();
                        //根据value的类型决定put的方式
                        if (value instanceof String) {
                            editor.putString(k, (String) value);
                        } else if (value instanceof Set) {
                            // Set类型不拷贝
                        } else if (value instanceof Integer) {
                            editor.putInt(k, (Integer) value);
                        } else if (value instanceof Long) {
                            editor.putLong(k, (Long) value);
                        } else if (value instanceof Float) {
                            editor.putFloat(k, (Float) value);
                        } else if (value instanceof Boolean) {
                            editor.putBoolean(k, (Boolean) value);
                        }

                        //记录本次已经完成调整
                        editor.putString(KEY, "Y");
                    }

                    // The marker is put inside the entry loop, so a source with no entries gets no
                    // marker and is examined again on the next upgrade. A false commit is reported
                    // and logged, and the loop still goes on to the remaining files.
                    if (!editor.commit()) {
                        // 反馈升级SharedPreferences失败的错误
                        if (CommonUtil.isFlagSet(GlobalConfig.feedback, 3)) {
                            QHStatAgent.onError(context, "升级SharedPreferences失败", "dcsdk");
                        }
                        CommonUtil.logError("SPUtils", "升级SharedPreferences失败");
                    }
                }
            }
        } catch (Throwable th) {
            // Any Throwable, even one raised for a single file, ends the whole loop and is only
            // logged.
            CommonUtil.logErrorWithThrowable("SPUtils", "", th);
        }
    }


    /**
     * 存储数据
     * <p>
     * 请注意：数据没有加密
     *
     * @param key           key值
     * @param valueObj      值
     */
    public static void putValue(Context context, String key, Object valueObj) {
        // Writes to the default user-data file with the app key; the commit result is discarded.
        putValueWithAppKey(context, null, key, valueObj, true);
    }

    public static void putValueInFile(String fileName, Context context, String key, Object valueObj, boolean withAppKey) {
        putValueWithAppKey(context, fileName, key, valueObj, withAppKey);
    }

    /**
     * Values are stored by runtime type. null is stored as a null string, and any other type as
     * its toString text, e.g. a Double 1.5 becomes the string 1.5 and must be read back with
     * getString.
     */
    public static boolean putValueWithAppKey(Context context, String fileName, String key, Object valueObj, boolean withAppKey) {
        CommonUtil.logDebug("SPUtils", "putValue: fileName: " + fileName + " key: " + key + " value: " + valueObj + " withAppKey: "
                + withAppKey);
        try {
            //获取SharedPreferences对象
            SharedPreferences sharedPreferences = getSharedPreferences(context, fileName, withAppKey);
            //存储数据
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (valueObj == null) {
                editor.putString(key, null);
            } else if (valueObj instanceof String) {
                editor.putString(key, (String) valueObj);
            } else if (valueObj instanceof Integer) {
                editor.putInt(key, (Integer) valueObj);
            } else if (valueObj instanceof Boolean) {
                editor.putBoolean(key, (Boolean) valueObj);
            } else if (valueObj instanceof Float) {
                editor.putFloat(key, (Float) valueObj);
            } else if (valueObj instanceof Long) {
                editor.putLong(key, (Long) valueObj);
            } else {
                editor.putString(key, valueObj.toString());
            }
            // commit writes synchronously and returns its success; any exception goes to the
            // catch, which ends in a false return.
            return editor.commit();
        } catch (Throwable th) {
            // 异常反馈
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 3)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(th), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("SPUtils", "", th);
        }
        return false;
    }

    /**
     * 获取某个字符串值
     *
     * @param key          key值
     * @param defaultValue 默认值
     */
    public static String getString(Context context, String key, String defaultValue) {
        // Reads from the default app-key file; a missing key or any failure yields defaultValue.
        return getStringInFile(null, context, key, defaultValue, true);
    }

    /**
     * 获取某个字符串值
     *
     * @param key key值
     * @param defaultValue 默认值
     */
    public static String getStringInFile(String fileName, Context context, String key, String defaultValue, boolean withAppKey) {
        CommonUtil.logDebug("SPUtils", "getString fileName: " + fileName + " context: " + context + " key: " + key
                + " default: " + defaultValue + " useAppKey:" + withAppKey);

        try {
            //获取SharedPreferences对象
            SharedPreferences sharedPreferences = getSharedPreferences(context, fileName, withAppKey);
            // Any Throwable from building or reading the preferences is reported when flag 3 is
            // set, but is not logged, and defaultValue is returned.
            return sharedPreferences.getString(key, defaultValue);
        } catch (Throwable th) {
            // 异常反馈
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 3)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(th), "dcsdk");
            }
        }
        return defaultValue;
    }

    /**
     * 获取某个long值
     *
     * @param key key值
     * @param defaultValue 默认值
     */
    public static Long getLong(String fileName, Context context, String key, Long defaultValue) {
        CommonUtil.logDebug("SPUtils", "getString fileName: " + fileName + " context: " + context + " key: " + key
                + " default: " + defaultValue + " useAppKey:" + true);

        try {
            //获取SharedPreferences对象
            SharedPreferences sharedPreferences = getSharedPreferences(context, fileName, true);
            // getLong takes a primitive default, so a null defaultValue throws
            // NullPointerException on unboxing. The catch then returns that null. fileName is
            // used, but the app key is always appended.
            return sharedPreferences.getLong(key, defaultValue);
        } catch (Throwable th) {
            // 异常反馈
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 3)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(th), "dcsdk");
            }
        }
        return defaultValue;
    }

    /**
     * 获取某个boolean值
     *
     * @param key           key值
     * @param defaultObject 默认值
     */
    public static Boolean getBoolean(Context context, String key, Boolean defaultObject) {
        CommonUtil.logDebug("SPUtils", "getBoolean fileName: " + null + "key: " + key + " defaultObject: " + defaultObject
                + " useAppKey： " + true);

        try {
            //获取SharedPreferences对象
            SharedPreferences sharedPreferences = getSharedPreferences(context, null, true);
            // As with getLong, a null defaultObject fails on unboxing and comes back as null
            // through the catch.
            return sharedPreferences.getBoolean(key, defaultObject);
        } catch (Throwable th) {
            // 异常反馈
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 3)) {
                QHStatAgent.onError(context, CommonUtil.getStackTraceString(th), "dcsdk");
            }
        }
        return defaultObject;
    }

    /**
     * 移除数据
     */
    public static boolean removeValue(Context context, String key) {
        CommonUtil.logDebug("SPUtils", "removeValue: fileName: " + null + " key: " + key + " useAppKey: " + true);

        // There is no try/catch here, so failures in opening or editing the preferences reach the
        // caller.
        final SharedPreferences sharedPreferences = getSharedPreferences(context, null, true);
        // An absent key returns false without opening an editor, so false means either nothing to
        // remove or a failed commit.
        if (sharedPreferences.contains(key)) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key);
            return editor.commit();
        }

        return false;
    }
}
