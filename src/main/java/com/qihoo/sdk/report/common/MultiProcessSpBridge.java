/*
 * Reads and writes preference files from any process by packing a file name, key and value into a
 * Bundle and passing it through ContentResolver.call to the authority URI that
 * MultiprocessSharedPreferences initialises, with separate method names for get, put and clear.
 * Every remote method first appends the app key from CommonUtil to the file name, so callers pass
 * the bare name. Any failure, including a null reply bundle, ends in that method's default: false,
 * 0 or null. commitAll instead writes straight into this process's SharedPrefsImpl, using the name
 * exactly as given.
 */
package com.qihoo.sdk.report.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** SharedPreferences 的多进程间接读写工具类 **/
@SuppressLint("CommitPrefEdits")
public final class MultiProcessSpBridge {
    
    /**
     * context 待操作sp文件所在的context
     * mFileName 待操作的sp文件名
     * mKey 待操作的键
     * mValue 待写入的值
     */
    @SuppressWarnings({ "rawtypes","unchecked" })
    public static boolean putObjectRemote(Context context, String mFileName, String mKey, Object mValue) {
        // 单个键值对也以批量写入的方式提交
        HashMap editEntities = new HashMap();
        // A single key is sent as a one-entry map, so the provider sees the same put request that
        // putAllRemote sends.
        editEntities.put(mKey, mValue);
        return putAllRemote(context, mFileName, editEntities);
    }
    
  
    
    /**
     * 获取一个指定类型 long 数值的sp文件内容
     * mCxt 待操作sp文件所在的context
     * mFileName 待操作的sp文件名
     * mKey 待操作的键
     */
    public static long getLongRemote(Context mCxt, String mFileName, String mKey) {
        try {
            // The stored file name is the bare name plus the app key, so the same name gives a
            // separate file for each app key.
            mFileName = mFileName + CommonUtil.loadAppKey(mCxt);
            Bundle bundle = new Bundle();
            bundle.putString("K_SP_FILE_NAME", mFileName);
            bundle.putString("K_SP_KEY", mKey);
            bundle.putLong("K_DEF_VALUE", 0L);
            // The provider receives the default in K_DEF_VALUE and the type code 2;
            // getStringRemote sends 1 instead.
            bundle.putInt("K_SP_VALUE_TYPE", 2);
            ContentResolver resolver = mCxt.getContentResolver();
            // The authority URI must be set before the call reads it, so it is initialised again
            // on every call.
            MultiprocessSharedPreferences.initAuthorityUri(mCxt);
            Bundle result = resolver.call(MultiprocessSharedPreferences.authorityUri, "SP_GET_M", null, bundle);
            // A null reply makes this line throw, and the catch turns that into 0, the same result
            // as a missing key.
            return result.getLong("K_RETURN_VALUE", 0L);
        } catch (Exception e) {

        }
        return 0L;
    }
    
    /**
     * 获取一次性批量写入sp文件接口
     * context 待操作sp文件所在的context
     * mFileName 待操作的sp文件名
     * keyValueMap 键值对匹配的HashMap
     */
    public static boolean putAllRemote(Context context, String mFileName, HashMap<String,Object> keyValueMap) {
    
        try {
            mFileName = mFileName + CommonUtil.loadAppKey(context);
            Bundle bundle = new Bundle();
        
            bundle.putString("K_SP_FILE_NAME", mFileName);
            // The whole map travels as one Serializable extra, so every value in it must be
            // serializable for the Bundle to cross processes.
            bundle.putSerializable("K_SP_VALUE", keyValueMap);
            ContentResolver localContentResolver = context.getContentResolver();
            MultiprocessSharedPreferences.initAuthorityUri(context);
            Bundle result = localContentResolver.call(MultiprocessSharedPreferences.authorityUri, "SP_PUT_M", null, bundle);
        
            // false covers both a refused write and a reply that has no result key.
            return result.getBoolean("K_RETURN_VALUE", false);
        } catch (Exception t) {
        
        }
        
        return false;
    }
    
    
    public static String getStringRemote(Context context, String filename, String key) {
        
        try {
            filename = filename + CommonUtil.loadAppKey(context);
            Bundle bundle = new Bundle();
        
            bundle.putString("K_SP_FILE_NAME", filename);
            bundle.putString("K_SP_KEY", key);
            bundle.putString("K_DEF_VALUE", null);
            // This is the same request as getLongRemote, but with a null default and the type code
            // 1.
            bundle.putInt("K_SP_VALUE_TYPE", 1);
            ContentResolver localContentResolver = context.getContentResolver();
            MultiprocessSharedPreferences.initAuthorityUri(context);
            Bundle result = localContentResolver.call(MultiprocessSharedPreferences.authorityUri, "SP_GET_M", null, bundle);
            return result.getString("K_RETURN_VALUE", null);
        } catch (Exception t) {
        
        }
        return null;
    }
    
    /**
     * 一次性批量写入本进程sp文件接口
     * context 待操作sp文件所在的context
     * filename 待操作的sp文件名
     * map 键值对匹配的Map
     */
    public static boolean commitAll(Context context,String filename,  Map<String,Object> map) {
        // The name is used as given, with no app-key suffix, and the editor's commit writes the
        // file synchronously in this process.
        SharedPreferences.Editor editor = SharedPrefsImpl.getInstance(context,filename).edit();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A null value is passed as a null string, which the editor's commit treats as
            // removing the key.
            if (value == null) {
                editor.putString(key,null);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                // Any other type is stored as its toString; for example, a Double 1.5 becomes the
                // string "1.5" and must be read back with getString.
                editor.putString(key, value.toString());
            }
        }
        return editor.commit();
    }
    
    public static boolean clearRemote(Context context, String mFileName) {
        try {
            mFileName = mFileName + CommonUtil.loadAppKey(context);
            Bundle bundle = new Bundle();
            bundle.putString("K_SP_FILE_NAME", mFileName);
            ContentResolver localContentResolver = context.getContentResolver();
            MultiprocessSharedPreferences.initAuthorityUri(context);
            Bundle localBundle = localContentResolver.call(MultiprocessSharedPreferences.authorityUri, "SP_CLEAR_M", null,
                    bundle);
            return localBundle.getBoolean("K_RETURN_VALUE", false);
        } catch (Throwable localThrowable) {
            // Unlike the other remote methods, this one catches any Throwable and logs it before
            // returning false.
            CommonUtil.logErrorWithThrowable("QHSPUtil", "clear", localThrowable);
        }
        return false;
    }
    
    
}
