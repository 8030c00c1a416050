/*
 * Writes messages to the Android log under the tag "holmes", filtered by the shared static
 * logLevel. debug, info, warn and error pass levels 1 to 4 to logAtLevel, which drops levels below
 * logLevel, formats the pattern with its arguments and calls the matching Log method, attaching
 * the throwable when given. logLong writes only when logLevel is exactly 1, always at error
 * priority, splitting long text into pieces. Each method first asks PatchProxy and returns early
 * when it reports the call as supported.
 */
package com.qihoo.antispam.util;

import android.util.Log;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;

public class HolmesLogger {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Lowest level logAtLevel writes; the default 1 lets all four levels through, and volatile
     * makes a change on one thread visible to logging calls on others.
     */
    public static volatile int logLevel = 1;

    public static void debug(Throwable th, String pattern, Object... args) {
        if (PatchProxy.proxy(new Object[]{th, pattern, args}, null, changeQuickRedirect, true, 334, new Class[]{Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported) {
            return;
        }
        logAtLevel(1, th, pattern, args);
    }

    public static void info(Throwable th, String pattern, Object... args) {
        if (PatchProxy.proxy(new Object[]{th, pattern, args}, null, changeQuickRedirect, true, 335, new Class[]{Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported) {
            return;
        }
        logAtLevel(2, th, pattern, args);
    }

    public static void warn(Throwable th, String pattern, Object... args) {
        if (PatchProxy.proxy(new Object[]{th, pattern, args}, null, changeQuickRedirect, true, 336, new Class[]{Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported) {
            return;
        }
        logAtLevel(3, th, pattern, args);
    }

    public static void error(Throwable th, String pattern, Object... args) {
        if (PatchProxy.proxy(new Object[]{th, pattern, args}, null, changeQuickRedirect, true, 337, new Class[]{Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported) {
            return;
        }
        logAtLevel(4, th, pattern, args);
    }

    public static void logLong(Throwable th, String message) {
        if (PatchProxy.proxy(new Object[]{th, message}, null, changeQuickRedirect, true, 338, new Class[]{Throwable.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // This checks logLevel for equality, so any level of 2 or more silences it completely,
        // unlike the threshold used by logAtLevel.
        if (message == null || message.length() == 0 || 1 != logLevel) {
            return;
        }
        // A 7000-character message logs as chunks of 3072, 3072 and 856.
        if (message.length() <= 3072) {
            Log.e("holmes", message);
            return;
        }
        // Log in chunks of 3072 characters.
        while (true) {
            // The loop exits only once the remainder fits, so the final chunk is never empty: a
            // 6144-character message logs exactly two chunks of 3072.
            if (message.length() > 3072) {
                String chunk = message.substring(0, 3072);
                message = message.substring(3072);
                Log.e("holmes", chunk);
            } else {
                Log.e("holmes", message);
                return;
            }
        }
    }

    public static void logAtLevel(int level, Throwable th, String pattern, Object... args) {
        String format;
        // The level is boxed because PatchProxy receives the arguments as an Object array.
        Object[] proxyArgs = {new Integer(level), th, pattern, args};
        // Filtered calls return before String.format runs; with logLevel 3, debug and info are
        // dropped while warn and error are written.
        if (PatchProxy.proxy(proxyArgs, null, changeQuickRedirect, true, 333, new Class[]{Integer.TYPE, Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported || level < logLevel) {
            return;
        }
        // A null pattern logs an empty message, still with any throwable attached.
        if (pattern == null) {
            format = "";
        } else {
            // A pattern that does not match its arguments makes String.format throw, and nothing
            // here catches it.
            format = String.format(pattern, args);
        }
        if (level == 1) {
            if (th == null) {
                Log.d("holmes", format);
            } else {
                Log.d("holmes", format, th);
            }
        } else if (level == 2) {
            if (th == null) {
                Log.i("holmes", format);
            } else {
                Log.i("holmes", format, th);
            }
        } else if (level == 3) {
            if (th == null) {
                Log.w("holmes", format);
            } else {
                Log.w("holmes", format, th);
            }
        } else if (level == 4) {
            if (th == null) {
                Log.e("holmes", format);
            } else {
                Log.e("holmes", format, th);
            }
        }
    }
}
