/*
 * Sends tagged Android log lines, but only while the static debug switch is on, so every call is a
 * no-op by default.
 */
package com.qihoo.sdk.report.abtest;

import android.util.Log;

import java.util.Locale;

public final class ABTestLog {
    public static boolean debug = false;

    public static void error(String msg) {
        if (debug) {
            Log.e("ABTest", msg);
        }
    }

    public static void warn(String msg) {
        if (debug) {
            Log.w("ABTest", msg);
        }
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d("ABTest", msg);
        }
    }

    public static void error(String msg, Throwable e) {
        if (debug) {
            Log.e("ABTest", msg, e);
        }
    }

    /**
     * ABTest 调试信息打印
     *
     * @param throwable Throwable
     * @param msg String，支持"%s","%d"等格式,如："init,context:%s,appKey:%s,abTestConfig:%s"
     * @param args msg参数
     */
    public static void debugFormatted(Throwable throwable, String msg, Object... args) {
        // Messages with no args skip String.format, so a literal '%' in them is logged as is
        // instead of raising an exception. Passing a throwable adds a pid/tid line and its stack
        // trace, which is how ABTestManager.init records where it was called from.
        if (!debug) {
            return;
        }

        if (args.length > 0) {
            msg = String.format(Locale.getDefault(), msg, args);
        }

        if (throwable == null) {
            Log.d("ABTest", msg);
        }else{
            Log.d("ABTest", String.format(Locale.getDefault(), "pid:%s,tid:%d",
                    android.os.Process.myPid(), Thread.currentThread().getId()));
            Log.d("ABTest", msg, throwable);
        }
    }
}
