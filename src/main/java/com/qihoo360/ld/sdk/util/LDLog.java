package com.qihoo360.ld.sdk.util;

import android.util.Log;

/**
 * The LD SDK's logger. Debug and warning lines are written only while enabled; errors always.
 */
public final class LDLog {
    public static final String TAG = "LDSdk";
    public static boolean enabled;

    public static void debug(String msg, Object... args) {
        if (enabled) {
            // The message is formatted only when args are given, so a message holding a lone % and
            // no args is written unchanged.
            Log.d(TAG, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
