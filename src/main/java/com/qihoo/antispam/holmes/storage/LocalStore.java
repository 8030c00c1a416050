package com.qihoo.antispam.holmes.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last behaviour event of each kind (as JSON text, under its report key) across runs,
 * for the report: nq119 account exit, nq120 login, nq121 logout, nq122 registration, nq123
 * order, nq124 page resume, nq125 page pause, nq126 ad click. "" while there is none.
 */
public class LocalStore {
    /**
     * Null until init. Until then save drops events and every getter returns "".
     */
    public static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("holmes_events", Context.MODE_PRIVATE);
    }

    public static void save(String key, String event) {
        if (prefs != null) {
            // apply writes in the background, but a get in this process sees the new value at
            // once. Each key holds only its latest event.
            prefs.edit().putString(key, event).apply();
        }
    }

    private static String get(String key) {
        return prefs == null ? "" : prefs.getString(key, "");
    }

    /**
     * The Context is not used; the value comes from the prefs set by init.
     */
    public static String getLastAccountExit(Context context) {
        return get("nq119");
    }

    public static String getLastLogin() {
        return get("nq120");
    }

    public static String getLastLogout() {
        return get("nq121");
    }

    public static String getLastRegistration() {
        return get("nq122");
    }

    public static String getLastOrder() {
        return get("nq123");
    }

    public static String getLastPageResume(Context context) {
        return get("nq124");
    }

    public static String getLastPagePause(Context context) {
        return get("nq125");
    }

    public static String getLastAdClick() {
        return get("nq126");
    }
}
