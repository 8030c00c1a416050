/*
 * Counts failed GET and POST requests and keeps, for each kind, the time and code of the latest
 * failure. The values are mirrored in the "netexp" SharedPreferences so the counts survive
 * restarts. init loads the stored values and must come first, because the preferences are opened
 * lazily from the context it stores. A time of 0 means no failure is on record; the reset methods
 * and JSON getters rely on that.
 */
package com.qihoo.antispam.holmes.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetExpStats {
    public static Context appContext;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    public static long getTime;
    public static long getCode;
    public static long getErrorIndex;

    public static long postTime;
    public static long postCode;
    public static long postErrorIndex;  // post fail count

    public static void init(Context context) {
        appContext = context;  // 存储全局Context
        postTime = loadLong("post_time");
        postCode = loadLong("post_code");
        postErrorIndex = loadLong("post_errorindex");

        getTime = loadLong("get_time");
        getCode = loadLong("get_code");
        getErrorIndex = loadLong("get_errorindex");

    }

    /**
     * Opened once and cached.
     */
    public static SharedPreferences getPrefs() {
        if (prefs != null) return prefs;

        prefs = appContext.getSharedPreferences("netexp", Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * One editor is created and reused for every save.
     */
    public static SharedPreferences.Editor getEditor() {
        if (editor != null) {
            return editor;
        }

        SharedPreferences p = getPrefs();
        if (p != null) {
            editor = p.edit();
        }
        return editor;
    }

    public static void saveGetStats() {
        saveLong("get_time", getTime);
        saveLong("get_code", getCode);
        saveLong("get_errorindex", getErrorIndex);
    }

    public static long loadLong(String key) {
        SharedPreferences p = getPrefs();
        if (p == null) return 0;

        return p.getLong(key, 0);
    }

    public static void saveLong(String key, long value) {
        SharedPreferences.Editor e = getEditor();
        if (e == null) return;
        e.putLong(key, value);
        // apply writes asynchronously, and each key is applied separately.
        e.apply();
    }

    /**
     * Each failure updates all three values and writes them at once; two failures with code 500
     * give get_code 500 and get_errorindex 2.
     */
    public static void recordGetFailure(long code) {
        getTime = System.currentTimeMillis();
        getCode = code;
        getErrorIndex += 1;

        saveGetStats();
    }

    public static void recordPostFailure(long code) {
        postTime = System.currentTimeMillis();
        postCode = code;
        postErrorIndex += 1;
        savePostStats();
    }


    public static void resetGetStats() {
        // Skips the write when no failure is recorded.
        if (getTime == 0) return;

        getErrorIndex = 0;
        getCode = 0;
        getTime = 0;

        saveGetStats();
    }

    public static void resetPostStats()
        {
            if (postTime == 0) {
                return;
            }

            postCode = 0;
            postTime = 0;
            postErrorIndex = 0;

            savePostStats();
        }
    public static void savePostStats()
        {
            saveLong("post_time", postTime);
            saveLong("post_code", postCode);
            saveLong("post_errorindex", postErrorIndex);
        }

    

    /** 获取 post 失败统计的 JSON 表示 */
    public static String getPostStatsJson() {
        // Yields "{}" when no failure is recorded.
        final Map map = new HashMap();
        if (postTime != 0) {
            map.put("post_time", postTime);
            map.put("post_code",postCode);
            map.put("post_errorindex", postErrorIndex);
        }

        return new JSONObject(map).toString();
    }

    /** 获取 get 失败统计的 JSON 表示 */
    public static String getGetStatsJson() {
        // Yields "{}" when no failure is recorded.
        final Map map = new HashMap();
        if (getTime != 0) {
            map.put("get_time", getTime);
            map.put("get_code", getCode);
            map.put("get_errorindex", getErrorIndex);
        }

        return new JSONObject(map).toString();
    }
}
