package com.qihoo.antispam.util;

import android.util.Log;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;

public class HolmesLogger {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Levels run 1 debug to 4 error; messages below this level are dropped, so the default 1 logs
     * everything.
     */
    public static volatile int logLevel = 1;

    public static void debug(Throwable th, String str, Object... objArr) {
        if (PatchProxy.proxy(new Object[]{th, str, objArr}, null, changeQuickRedirect, true, 334, new Class[]{Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported) {
            return;
        }
        logAtLevel(1, th, str, objArr);
    }

    public static void info(Throwable th, String str, Object... objArr) {
        if (PatchProxy.proxy(new Object[]{th, str, objArr}, null, changeQuickRedirect, true, 335, new Class[]{Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported) {
            return;
        }
        logAtLevel(2, th, str, objArr);
    }

    public static void warn(Throwable th, String str, Object... objArr) {
        if (PatchProxy.proxy(new Object[]{th, str, objArr}, null, changeQuickRedirect, true, 336, new Class[]{Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported) {
            return;
        }
        logAtLevel(3, th, str, objArr);
    }

    public static void error(Throwable th, String str, Object... objArr) {
        if (PatchProxy.proxy(new Object[]{th, str, objArr}, null, changeQuickRedirect, true, 337, new Class[]{Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported) {
            return;
        }
        logAtLevel(4, th, str, objArr);
    }

    public static void logLong(Throwable th, String str) {
        if (PatchProxy.proxy(new Object[]{th, str}, null, changeQuickRedirect, true, 338, new Class[]{Throwable.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // Long messages are written only when the level is exactly 1, and always at error
        // priority.
        if (str == null || str.length() == 0 || 1 != logLevel) {
            return;
        }
        // A 7000-character message logs as chunks of 3072, 3072 and 856.
        if (str.length() <= 3072) {
            Log.e("holmes", str);
            return;
        }
        // Log in chunks of 3072 characters.
        while (true) {
            if (str.length() > 3072) {
                String substring = str.substring(0, 3072);
                str = str.substring(3072);
                Log.e("holmes", substring);
            } else {
                Log.e("holmes", str);
                return;
            }
        }
    }

    public static void logAtLevel(int i, Throwable th, String str, Object... objArr) {
        String format;
        Object[] objArr2 = {new Integer(i), th, str, objArr};
        // The level check comes after the patch proxy, so a patched call runs whatever the level.
        if (PatchProxy.proxy(objArr2, null, changeQuickRedirect, true, 333, new Class[]{Integer.TYPE, Throwable.class, String.class, Object[].class}, Void.TYPE).isSupported || i < logLevel) {
            return;
        }
        // A null format logs an empty message, still with any throwable attached.
        if (str == null) {
            format = "";
        } else {
            // Arguments are applied with String.format, so a stray '%' in the message throws
            // IllegalFormatException.
            format = String.format(str, objArr);
        }
        if (i == 1) {
            if (th == null) {
                Log.d("holmes", format);
            } else {
                Log.d("holmes", format, th);
            }
        } else if (i == 2) {
            if (th == null) {
                Log.i("holmes", format);
            } else {
                Log.i("holmes", format, th);
            }
        } else if (i == 3) {
            if (th == null) {
                Log.w("holmes", format);
            } else {
                Log.w("holmes", format, th);
            }
        } else if (i == 4) {
            if (th == null) {
                Log.e("holmes", format);
            } else {
                Log.e("holmes", format, th);
            }
        }
    }
}
